/*
 * Holds the app identifier and the default start-page URL.
 */
package co.telnofen.bxsdkdemo;

public class Contants {
    public static final String ID = "YOUR_ID";

    public static final String url = "https://www.shop.example/";
}
