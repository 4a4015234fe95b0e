/*
 * Robolectric tests for MainActivity, driven through the system WebView under the X5 view. Each
 * test calls start for a fresh activity and keeps its view, shadow and WebViewClient. It then
 * fires the client and chrome callbacks by hand and checks loaded URLs, view visibility, injected
 * scripts, blocked requests, back-key handling and margins. RecordingWebView is installed through
 * @Config, so every load is kept and scriptsAfter can check the exact order of the scripts
 * injected after a page finishes.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {

    /** Robolectric's WebView keeps only the last URL loaded: this one keeps them all. */
    @Implements(android.webkit.WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Grows across every load of the view; scriptsAfter empties it before each check so only
         * the loads from one callback remain.
         */
        final List<String> loads = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            // The URL is recorded before delegating, so the shadow's own last-URL bookkeeping
            // still runs and getLastLoadedUrl keeps working.
            loads.add(url);
            super.loadUrl(url, headers);
        }
    }

    /**
     * These four are replaced on every start call, so after a second start in one test they refer
     * to the new activity only.
     */
    private MainActivity activity;
    private android.webkit.WebView view;
    private RecordingWebView web;
    private WebViewClient client;

    /** Starts the app as a caller does, then takes the system WebView that the X5 SDK falls back to. */
    private void start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The cast holds only while getView returns a system WebView, which is the case here
        // because no X5 core is loaded.
        view = (android.webkit.WebView) ((WebView) activity.findViewById(R.id.webview)).getView();
        // This yields a RecordingWebView, not the plain shadow, because of the shadows entry in
        // @Config.
        web = Shadow.extract(view);
        // The client is read after setup because the activity installs it while starting; reading
        // it earlier would give a different or null client.
        client = web.getWebViewClient();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A main-frame GET with a user gesture where only the URL varies; the tests pass it to both
     * shouldOverrideUrlLoading and shouldInterceptRequest.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void launchLoadsTheShopOrTheGivenUrl() {
        start(new Intent());
        // With no "url" extra, the activity falls back to Contants.url.
        assertEquals(Contants.url, web.getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getDomStorageEnabled());

        start(new Intent().putExtra("url", "https://www.shop.example/cart/list"));
        assertEquals("https://www.shop.example/cart/list", web.getLastLoadedUrl());
    }

    @Test
    public void spinnerShowsWhileAPageLoads() {
        start(new Intent());
        // The error comes before the page starts, so the assertions show that starting a page
        // hides the error view again: spinner shown, error hidden, then both hidden once the page
        // finishes.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", Contants.url);
        client.onPageStarted(view, Contants.url, null);
        assertTrue(shown(R.id.spin_kit));
        assertFalse(shown(R.id.net_error));

        client.onPageFinished(view, Contants.url);
        assertFalse(shown(R.id.spin_kit));
        assertFalse(shown(R.id.net_error));
    }

    @Test
    public void networkErrorShowsAndRetries() {
        start(new Intent());
        String failing = "https://www.shop.example/product_category";
        client.onPageStarted(view, failing, null);
        // An error between start and finish leaves the error view up and the spinner down after
        // the finish; clicking the error view then reloads exactly the failing URL.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", failing);
        client.onPageFinished(view, failing);
        assertTrue(shown(R.id.net_error));
        assertFalse(shown(R.id.spin_kit));
        activity.findViewById(R.id.net_error).performClick();
        assertEquals(failing, web.getLastLoadedUrl());

        start(new Intent());
        // The title alone also drives the error view: an ordinary title leaves it hidden, while
        // the error-page title shows it and hides the spinner.
        web.getWebChromeClient().onReceivedTitle(view, "商城");
        assertFalse(shown(R.id.net_error));
        web.getWebChromeClient().onReceivedTitle(view, "网页无法打开");
        assertTrue(shown(R.id.net_error));
        assertFalse(shown(R.id.spin_kit));
    }

    @Test
    public void webLinksLoadInPlaceAndOtherSchemesOpenOutside() {
        start(new Intent().putExtra("url", "https://www.shop.example/member/index"));
        // An https link returns true and is loaded in the same view with loadUrl, with no activity
        // started.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://www.shop.example/cart/list")));
        assertEquals("https://www.shop.example/cart/list", web.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A non-web scheme becomes an ACTION_VIEW intent carrying the same URI while the current
        // page stays loaded.
        assertTrue(client.shouldOverrideUrlLoading(view, request("weixin://pay?id=1")));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("weixin://pay?id=1"), started.getData());
        assertEquals("https://www.shop.example/member/index", web.getLastLoadedUrl());
        // clearHistory comes from a main-looper task posted with a 500 ms delay: after 499 ms it
        // has not run, and one more millisecond runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertFalse(web.wasClearHistoryCalled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(web.wasClearHistoryCalled());
    }

    private List<String> scriptsAfter(String url) {
        // Clearing first and then finishing leaves only the loads caused by this one
        // onPageFinished, in the order they were made.
        web.loads.clear();
        client.onPageFinished(view, url);
        return web.loads;
    }

    @Test
    public void finishedPagesAreCleanedUp() {
        start(new Intent());
        // The expected scripts are built by the activity's own methods, so the test checks which
        // scripts run and in what order, not their text.
        String copyright = activity.hideCopyrightByJs(), footer = activity.hideFooterByJs();
        String leftColumn = activity.hideLeftColumnByJs(), appIcon = activity.hideAppIconByJs();
        String cardLink = activity.hidePersonalCardLinkByJs();
        String replace = activity.getReplaceAllInnerHTML("甲方平台", "乙方商城");

        // Lists compare in order. The default page gets four scripts; the register page adds the
        // left-column script first; the m.mall account page adds it after the footer; the m.store
        // pages add the replace script third.
        assertEquals(List.of(copyright, footer, appIcon, cardLink), scriptsAfter(Contants.url));
        assertEquals(List.of(leftColumn, copyright, footer, appIcon, cardLink), scriptsAfter("https://www.shop.example/member/register"));
        assertEquals(List.of(copyright, footer, leftColumn, appIcon, cardLink), scriptsAfter("http://m.mall.example/m/account"));
        assertEquals(List.of(copyright, footer, replace, appIcon, cardLink),
                scriptsAfter("https://m.store.example/customer/account/editinfoservice/"));
        assertEquals(List.of(copyright, footer, replace, appIcon, cardLink), scriptsAfter("https://m.store.example/blog/cat/news/"));
    }

    @Test
    public void logosAreBlocked() {
        start(new Intent());
        // A non-null response means the request is answered locally and the logo never loads; the
        // banner gets null and loads normally.
        assertNotNull(client.shouldInterceptRequest(view, request("https://www.shop.example/img/logo.png")));
        assertNotNull(client.shouldInterceptRequest(view,
                request("https://cdn.shop.example/2016/01/23/original/ea86a534-2b26-4990-bcf1-c145f1ff8190.png")));
        assertNull(client.shouldInterceptRequest(view, request("https://www.shop.example/img/banner.png")));
    }

    /**
     * Builds a fresh activity, marks the given page as current through onPageStarted, fixes
     * canGoBack, then returns what onKeyDown gives for a back press.
     */
    private boolean back(String page, boolean history) {
        start(new Intent());
        client.onPageStarted(view, page, null);
        web.setCanGoBack(history);
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyFinishesOnRootPagesAndGoesBackElsewhere() {
        // cart/list finishes the activity even with history; product/7 with history goes back once
        // and stays open; product/7 without history returns false and still finishes.
        assertTrue(back("https://www.shop.example/cart/list", true));
        assertTrue(activity.isFinishing());
        assertTrue(back("https://www.shop.example/product/7", true));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        assertFalse(back("https://www.shop.example/product/7", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void gotoqqDropsTheWebViewMargins() {
        start(new Intent());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.findViewById(R.id.webview).getLayoutParams();
        // xhdpi has a density of 2.0, so 48 dp is 96 px; both margins are 48 dp unless the gotoqq
        // extra is true, which sets them to 0.
        assertEquals(96, activity.dip2px(48));
        assertEquals(activity.dip2px(48), params.topMargin);
        assertEquals(activity.dip2px(48), params.bottomMargin);

        start(new Intent().putExtra("gotoqq", true));
        params = (RelativeLayout.LayoutParams) activity.findViewById(R.id.webview).getLayoutParams();
        assertEquals(0, params.topMargin);
        assertEquals(0, params.bottomMargin);
    }

    @Test
    public void browserBrandingIsHiddenAtTheNextLayout() {
        start(new Intent());
        TextView brand = new TextView(activity);
        brand.setText("QQ浏览器");
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(brand);
        // Idling the main looper runs the pending layout pass, during which the activity hides any
        // view carrying the branding text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, brand.getVisibility());
    }
}
