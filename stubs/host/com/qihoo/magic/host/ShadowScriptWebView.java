// Host part (test scope), stands for a device WebView's script engine: Robolectric's WebView runs
// no JavaScript, so this shadow runs pages with Rhino. loadUrl of a file:///android_asset/ page
// reads it through the view's AssetManager, runs its <script> blocks in a new global scope (also
// named "window") and then tells the WebViewClient onPageFinished; a "javascript:" URL runs in the
// current page. prompt() goes to the WebChromeClient's onJsPrompt as on a device and returns the
// value the JsPromptResult was first confirmed with (null when cancelled or not handled).
// Use with @Config(shadows = ShadowScriptWebView.class).
package com.qihoo.magic.host;

import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class ShadowScriptWebView extends ShadowWebView {
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static final Pattern SCRIPT = Pattern.compile("<script[^>]*>(.*?)</script>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    @RealObject
    private WebView realView;
    private ScriptableObject page;
    private String pageUrl;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (url.startsWith("javascript:")) {
            if (page != null) {
                run(Uri.decode(url.substring("javascript:".length())));
            }
        } else if (url.startsWith(ASSET_PREFIX)) {
            String html = readAsset(url.substring(ASSET_PREFIX.length()));
            pageUrl = url;
            page = newPage();
            WebViewClient client = getWebViewClient();
            if (client != null) {
                client.onPageStarted(realView, url, null);
            }
            // Only inline script bodies run, and the whole page loads, runs and reaches
            // onPageFinished before loadUrl returns; a device loads it asynchronously.
            Matcher m = SCRIPT.matcher(html);
            while (m.find()) {
                run(m.group(1));
            }
            if (client != null) {
                client.onPageFinished(realView, url);
            }
        }
    }

    private String readAsset(String path) {
        try (InputStream in = realView.getContext().getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("no asset " + path, e);
        }
    }

    private ScriptableObject newPage() {
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            ScriptableObject scope = cx.initStandardObjects();
            // Only window and prompt are defined, with no document, alert, confirm or
            // addJavascriptInterface objects, which a page on a device can reach.
            scope.put("window", scope, scope);
            scope.put("prompt", scope, new BaseFunction() {
                @Override
                public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
                    String message = args.length > 0 ? Context.toString(args[0]) : "";
                    String defaultValue = args.length > 1 ? Context.toString(args[1]) : "";
                    return prompt(message, defaultValue);
                }
            });
            return scope;
        } finally {
            Context.exit();
        }
    }

    private String prompt(String message, String defaultValue) {
        WebChromeClient chrome = getWebChromeClient();
        if (chrome == null) {
            return null;
        }
        final String[] answer = new String[1];
        final boolean[] done = new boolean[1];
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
                if (!done[0]) {
                    done[0] = true;
                    answer[0] = r.getResult() ? ((JsPromptResult) r).getStringResult() : null;
                }
            }
        });
        if (!chrome.onJsPrompt(realView, pageUrl, message, defaultValue, result)) {
            return null;
        }
        // A result confirmed after onJsPrompt returns gives null here; a device holds the script
        // until the result is confirmed or cancelled.
        return answer[0];
    }

    private Object run(String script) {
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            // A script error leaves loadUrl as a Rhino exception, whereas a device reports it to
            // the console and carries on.
            return cx.evaluateString(page, script, pageUrl, 1, null);
        } finally {
            Context.exit();
        }
    }
}
