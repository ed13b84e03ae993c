/*
 * Checks SafeWebView's JavaScript bridge under ShadowScriptWebView, with the page served from
 * assets through AssetContext. openPage sets up the two hooks the bridge needs: onPageFinished
 * calls injectJavascriptInterfaces, and onJsPrompt hands each prompt to handleJsInterface, whose
 * answer becomes the prompt's result. It then registers Bridge as "bridge" and loads the page. The
 * tests call page functions with javascript: URLs and read what the page passed to bridge.show.
 */
package com.qihoo.magic.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qihoo.magic.host.AssetContext;
import com.qihoo.magic.host.ShadowScriptWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScriptWebView.class)
public class SafeWebViewTest {
    /**
     * run() goes through the injected bridge object. call() builds the prompt message by hand, the
     * prefix followed by the JSON obj/func/args, so it can ask for any object and method and show
     * whatever the prompt returns.
     */
    private static final String PAGE = "<html><body><script>\n"
            + "var seen = [];\n"
            + "function run() {\n"
            + "  var sum = bridge.add(2, 3);\n"
            + "  bridge.show('sum=' + sum + ' ' + bridge.greet('Ann', true));\n"
            + "}\n"
            + "function call(obj, func) {\n"
            + "  bridge.show(obj + '.' + func + '=' + prompt('MyApp:' + JSON.stringify({obj: obj, func: func, args: []})));\n"
            + "}\n"
            + "</script></body></html>";

    /**
     * Its public methods are what the page can call. shown keeps every text passed to show in call
     * order, so a test can compare the whole list as one string.
     */
    public static class Bridge {
        final List<String> shown = new ArrayList<>();

        public int add(int a, int b) {
            return a + b;
        }

        public String greet(String name, boolean loud) {
            return "Hello " + (loud ? name.toUpperCase() : name);
        }

        public void show(String text) {
            shown.add(text);
        }
    }

    private SafeWebView web;
    private final Bridge bridge = new Bridge();

    @Before
    public void openPage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        web = new SafeWebView(new AssetContext(activity, "bridge.html", PAGE));
        // The clients and the interface are set before loadUrl, so injection at page finish
        // already includes bridge.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                web.injectJavascriptInterfaces(view);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // The prompt's handling is left wholly to SafeWebView; its return value tells the
                // WebView whether the prompt was answered.
                return web.handleJsInterface(view, url, message, defaultValue, result);
            }
        });
        web.addJavascriptInterface(bridge, "bridge");
        web.loadUrl("file:///android_asset/bridge.html");
    }

    @Test
    public void pageFromAssetsReachesTheJavaObjectThroughPromptAndGetsItsAnswers() {
        web.loadUrl("javascript:run()");
        // Worked: add(2, 3) gives 5 and greet("Ann", true) gives "Hello ANN", so exactly one text
        // is shown.
        assertEquals("[sum=5 Hello ANN]", bridge.shown.toString());
    }

    @Test
    public void objectMethodsAndUnknownInterfacesAnswerNothing() {
        // getClass and toString exist on every Java object, yet through the prompt each call shows
        // null. An unregistered name and an absent method show null too.
        web.loadUrl("javascript:call('bridge', 'getClass')");
        web.loadUrl("javascript:call('bridge', 'toString')");
        web.loadUrl("javascript:call('other', 'add')");
        web.loadUrl("javascript:call('bridge', 'missing')");
        assertEquals("[bridge.getClass=null, bridge.toString=null, other.add=null, bridge.missing=null]",
                bridge.shown.toString());
    }

    @Test
    public void aRemovedInterfaceNoLongerAnswers() {
        web.removeJsInterface("bridge");
        web.loadUrl("javascript:run()");
        // After removal, run() cannot reach bridge. Since show is itself reached through bridge,
        // nothing at all is recorded.
        assertEquals("[]", bridge.shown.toString());
    }
}
