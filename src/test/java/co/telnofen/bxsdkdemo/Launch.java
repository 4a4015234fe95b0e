/*
 * Starts MainActivity from the package's launcher intent under Robolectric. It then hands the
 * page-started and page-finished callbacks to the client that the activity set on the fallback
 * system WebView. Finally it prints the loaded URL and whether the spinner and error views show,
 * asserting nothing.
 */
package co.telnofen.bxsdkdemo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The start command, `mvn -q test -Dtest=Launch`: opens the app as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("co.telnofen.bxsdkdemo");
        // setup() carries the activity through its start-up, so the URL read below is the one the
        // activity loaded while starting.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        // With no X5 core the SDK runs on the system WebView: play the engine's part for the one page.
        android.webkit.WebView view = (android.webkit.WebView) ((WebView) activity.findViewById(R.id.webview)).getView();
        ShadowWebView web = shadowOf(view);
        String url = web.getLastLoadedUrl();
        WebViewClient client = web.getWebViewClient();
        // Started comes before finished, in the order an engine sends them, so the visibilities
        // printed below are the state after the finish callback.
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);

        System.out.println("loaded: " + url);
        System.out.println("spinner shown: " + (activity.findViewById(R.id.spin_kit).getVisibility() == View.VISIBLE));
        System.out.println("error view shown: " + (activity.findViewById(R.id.net_error).getVisibility() == View.VISIBLE));
    }
}
