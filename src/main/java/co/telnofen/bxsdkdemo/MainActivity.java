/*
 * Hosts a Tencent X5 WebView that shows a web store, starting at the intent's "url" extra or the
 * default URL in Contants. onCreate binds the views and passes the start URL to initWebView, which
 * configures settings, installs a chrome client and a view client, and loads the page. The view
 * client drives a spinner and an error panel through the shared net_err flag: onPageStarted clears
 * it, onReceivedError sets it, and onPageFinished reads it after injecting javascript: URLs built
 * by the hide and replace helpers. The url field is updated on every page start, and onKeyDown
 * uses it to close the activity on top-level pages instead of going back.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

public class MainActivity extends Activity {

    private WebChromeClient webChromeClient;
    private WebView webView;
    private WebSettings webSettings;
    /**
     * Read from the "gotoqq" intent extra; when true, onResume removes the WebView's top and
     * bottom margins.
     */
    private boolean gotoqq = false;
    private RelativeLayout net_error;
    private SpinKitView spin_kit;
    /**
     * Set only by onReceivedError and cleared by onPageStarted, so onPageFinished sees whether the
     * current navigation failed.
     */
    private boolean net_err = false;

    /**
     * Last URL reported to onPageStarted. It starts empty, so a back press before any page starts
     * goes straight to the history check.
     */
    private String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // This local variable shadows the url field; the field changes only when a page starts
        // loading.
        String url = getIntent().hasExtra("url") ? getIntent().getStringExtra("url") : Contants.url;
        gotoqq = getIntent().getBooleanExtra("gotoqq", false);

        webView = findViewById(R.id.webview);
        net_error = findViewById(R.id.net_error);
        spin_kit = findViewById(R.id.spin_kit);
        initWebView(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (gotoqq) {
            try {
                ((RelativeLayout.LayoutParams)webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams)webView.getLayoutParams()).bottomMargin = 0;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public int dip2px(float dipValue) {
        float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 10dp at density 2.75
        // gives 27.5 + 0.5 = 28.
        return (int) (dipValue * scale + 0.5f);
    }


    private void initWebView(final String url_top) {

        webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {

                // A page title saying the page cannot be opened also shows the error panel, but it
                // does not set net_err.
                if ("网页无法打开".equals(title)) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                }

                super.onReceivedTitle(view, title);
            }
        };
        webView.setWebChromeClient(webChromeClient);

        webSettings = webView.getSettings();
        // Later calls overwrite earlier ones: overview mode ends up enabled by the call below, and
        // the repeated zoom, wide-viewport, DOM-storage and file-access calls set the same values
        // again.
        webSettings.setLoadWithOverviewMode(false);  //设置WebView是否使用预览模式加载界面
        webSettings.setSaveFormData(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true); //支持缩放，默认为true。是下面那个的前提
        webSettings.setBuiltInZoomControls(true);

        webSettings.setDisplayZoomControls(false);
        webView.requestFocus();
        webView.setFocusable(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true); //设置此属性，可任意比例缩放
        webSettings.setSupportZoom(true); //支持缩放，默认为true。是下面那个的前提
        webSettings.setBuiltInZoomControls(true); //设置内置的缩放控件。
        webSettings.setDomStorageEnabled(true); //设置dom storage可用
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        webView.getSettings().setUseWideViewPort(true);
        webView.setDrawingCacheEnabled(true);

        // Runs on every layout pass of the whole window, so a view added later whose text contains
        // "QQ浏览器" is still found; only the first match is hidden.
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {
                ArrayList<View> outView = new ArrayList<View>();
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器",
                        View.FIND_VIEWS_WITH_TEXT);
                if (outView.size() > 0) {
                    outView.get(0).setVisibility(View.GONE);
                }

            }

        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView, String url) {
                Log.e("ssssssss","shouldOverrideUrlLoading");
                    // Any URL not starting with "http" (this also covers "https") goes to the
                    // system. The start page is then reloaded, and history is cleared 500 ms
                    // later, once that reload has begun.
                    if (!url.startsWith("http") && !url.startsWith("https")) {
                        try {
                            Log.e("ssssssss","clearHistory");
                            // If no app handles the URI, the exception is caught here and the
                            // start page is not reloaded.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            webView.loadUrl(url_top);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    webView.clearHistory();
                                }
                            }, 500);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Both branches return true, so every http(s) navigation goes through this
                        // explicit loadUrl.
                        webView.loadUrl(url);
                    }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Records the page for onKeyDown's top-level check.
                MainActivity.this.url = url;
                Log.e("ssssssss",url);
                    spin_kit.setVisibility(View.VISIBLE);
                    net_error.setVisibility(View.GONE);
                    net_err = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("ssssssss","onReceivedError");
                super.onReceivedError(view, errorCode, description, failingUrl);

                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    // Failure is kept for onPageFinished, which then leaves the error panel up and
                    // arms a retry tap.
                    net_err = true;
            }



            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Matching requests receive an empty WebResourceResponse instead of the network
                // resource, so these images never load.
                if (url.contains("/ea86a534-2b26-4990-bcf1-c145f1ff8190.png") || url.contains("/2016/01/23/original/ea86a534-2b26-4990-bcf1-c145f1ff8190.png")) {
                    return new WebResourceResponse();
                }
                if (url.contains("/logo.png")) {
                    return new WebResourceResponse();
                }
                // All other requests go through the default loading path.
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(final WebView webView, final String url) {
                Log.e("ssssssss","onPageFinished");

                super.onPageFinished(webView, url);
                // The left column is hidden on the registration page and on the mall account page
                // below.
                if (url.equals("https://www.shop.example/member/register")){
                    webView.loadUrl(hideLeftColumnByJs());
                }
                webView.loadUrl(hideCopyrightByJs());
                webView.loadUrl(hideFooterByJs());
                if (url.equals("http://m.mall.example/m/account"))
                    webView.loadUrl(hideLeftColumnByJs());
                if (url.equals("https://m.store.example/customer/account/editinfoservice/") || url.equals("https://m.store.example/blog/cat/news/")) {
                    // On these two pages, every occurrence of the first string in the body HTML is
                    // replaced with the second.
                    webView.loadUrl(getReplaceAllInnerHTML("甲方平台", "乙方商城"));
                }
                webView.loadUrl(hideAppIconByJs());
                webView.loadUrl(hidePersonalCardLinkByJs());

                // On failure, the spinner is hidden and tapping the error panel reloads the URL
                // that failed.
                if (net_err) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // url is the finished page's URL, captured as a final parameter, so a
                            // retry reloads that page and not the start page.
                            webView.loadUrl(url);
                            Log.e("ssssssss","重新记载网页:"+url);
                        }
                    });
                } else {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }
            }
        });
        // Starts the first load after both clients are in place, so the first page start and any
        // first error are seen.
        webView.loadUrl(url_top);
    }

    public String hideCopyrightByJs() {
        // Uses display none, which removes the element from layout. The left-column and app-icon
        // helpers use visibility hidden, which keeps the element's space.
        return  "javascript:(function() { var lis = document.querySelector('.copyright');lis.style.display=\"none\";})()";
    }

    public String hideLeftColumnByJs() {
        return  "javascript:(function() { var lis = document.querySelector('.col-xs-6.text-left');lis.style.visibility=\"hidden\";})()";
    }

    public String hideFooterByJs() {
        return  "javascript:(function() { var temp = document.querySelector('.footer');temp.style.display=\"none\";})()";
    }

    public String hideAppIconByJs() {
        return  "javascript:(function() { var temp1 = document.querySelector('.app-icon');temp1.style.visibility=\"hidden\";})()";
    }

    public String hidePersonalCardLinkByJs() {
        // Targets the third anchor inside the third div of the first .personal-manage-card
        // element.
        return  "javascript:(function() { var temp = document.querySelector('.personal-manage-card').getElementsByTagName('div')[2].getElementsByTagName('a')[2];temp.style.display=\"none\";})()";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On these top-level pages, back closes the activity instead of stepping through
            // WebView history.
            if (url.equals("https://www.shop.example/product_category") || url.equals("https://www.shop.example/")
                    || url.equals("https://www.shop.example/cart/list") || url.equals("https://www.shop.example/member/index")
                    || url.equals("http://m.mall.example/m/4?type=2") || url.equals("http://m.mall.example/m/") ||
                    url.equals("http://m.mall.example/m/1?type=2")) {
                finish();
                return true;
            }

            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                finish();
                // With no history left, the activity finishes and false is returned, so the key
                // also falls through to default handling.
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /*替换页面中的指定文字*/
    public String getReplaceAllInnerHTML(String name, String replacement) {
        // name is used as a RegExp pattern, so regex metacharacters in it act as pattern syntax,
        // and the "gm" flags replace every match. Both values sit inside double-quoted script
        // strings, so neither may contain a double quote or a backslash.
        return "javascript:(function() { var nodeTemp = document.body;" +
                "nodeTemp.innerHTML = nodeTemp.innerHTML.replace(" +
                "new RegExp(\"" + name + "\",\"gm\")," +
                "\"" + replacement + "\");})()";
    }
}
