/*
 * A WebView that replaces the platform JavaScript bridge with a prompt-based one.
 * addJavascriptInterface records the object by name and loads a generated javascript: URL that
 * defines window.<name>, with one function per public method. Each function sends the interface
 * name, method name and arguments as JSON in a prompt() message. handleJsInterface decodes such a
 * message, finds the method by reflection and answers the prompt with its result. The script is
 * cached and rebuilt after each change to the map, and construction removes three built-in
 * interface names through reflection.
 */
package com.qihoo.magic.ui;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SafeWebView extends WebView {

    private static final boolean DEBUG = false;
    private static final String KEY_INTERFACE_NAME = "obj";
    private static final String KEY_FUNCTION_NAME = "func";
    private static final String KEY_ARG_ARRAY = "args";
    /**
     * Marks a prompt message as a bridge call; the generated script adds it and handleJsInterface
     * strips it before parsing.
     */
    private static final String MSG_PROMPT_HEADER = "MyApp:";
    private static final String VAR_ARG_PREFIX = "arg";

    /**
     * Maps an interface name to its exposed object and feeds both script generation and the lookup
     * at call time.
     */
    private final HashMap<String, Object> mJsInterfaceMap = new HashMap<String, Object>();
    /**
     * Generated script; set to null after any change to the map so the next injection rebuilds it.
     */
    private String mJsStringCache = null;

    public SafeWebView(Context context) {
        super(context);
        init(context);
    }

    public SafeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SafeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        removeUnsafeJsInterface();
    }

    /**
     * Each name is removed in its own try, so a failure on one does not skip the others.
     */
    private void removeUnsafeJsInterface() {
        try{
            invokeMethod("removeJavascriptInterface", "searchBoxJavaBridge_");
        }catch (Exception ignore){

        }
        try{
            invokeMethod("removeJavascriptInterface", "accessibility");
        }catch (Exception ignore){

        }
        try{
            invokeMethod("removeJavascriptInterface", "accessibilityTraversal");
        }catch (Exception ignore){

        }
    }

    /**
     * Looks the method up on WebView itself and calls it on this view; where it does not exist,
     * the NoSuchMethodException is only printed.
     */
    private void invokeMethod(String methodName, String arg) {
        try {
            Method method = WebView.class.getDeclaredMethod(methodName, String.class);
            method.setAccessible(true);
            method.invoke(this, arg);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Remove a javascript interface: prompt() calls to it are no longer answered. On API 17 and
     * later the platform's removeJavascriptInterface is called through reflection as well; below
     * that the interface is dropped from the injected script.
     */
    public void removeJsInterface(String interfaceName) {
        mJsInterfaceMap.remove(interfaceName);
        if (hasJellyBeanMR1()) {
            invokeMethod("removeJavascriptInterface", interfaceName);
        } else {
            mJsInterfaceMap.remove(interfaceName);
            mJsStringCache = null;
            injectJavascriptInterfaces();
        }
    }

    /**
     * The object is not handed to the platform bridge; instead a script is
     * injected whose methods call back through prompt().
     */
    @Override
    public void addJavascriptInterface(Object object, String name) {
        // An empty name is ignored, and a name already in use is remapped to the new object.
        if (!TextUtils.isEmpty(name)) {
            mJsInterfaceMap.put(name, object);
            mJsStringCache = null;
            injectJavascriptInterfaces();
        }
    }

    public boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public boolean hasJellyBeanMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Takes the arguments WebChromeClient.onJsPrompt receives. Messages without the prefix return
     * false untouched. For bridge messages, a missing obj, func or args key or any parse error
     * cancels the prompt. Returns true only when the method ran and the prompt was confirmed.
     */
    public boolean handleJsInterface(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        boolean handled = false;
        if (message.startsWith(MSG_PROMPT_HEADER)) {
            String jsonStr = message.substring(MSG_PROMPT_HEADER.length());

            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                String interfaceName = jsonObj.getString(KEY_INTERFACE_NAME);
                String methodName = jsonObj.getString(KEY_FUNCTION_NAME);
                JSONArray argsArray = jsonObj.getJSONArray(KEY_ARG_ARRAY);
                Object[] args = null;

                // An empty args array leaves args null, which getMethod and invoke treat as no
                // arguments.
                if (argsArray != null) {
                    int size = argsArray.length();
                    if (size > 0) {
                        args = new Object[size];
                        for (int i = 0; i < args.length; i++) {
                            args[i] = argsArray.get(i);
                        }
                    }
                }

                if (invokeJSInterfaceMethod(result, interfaceName, methodName, args)) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            result.cancel();
        }

        return handled;
    }

    private boolean invokeJSInterfaceMethod(JsPromptResult result, String interfaceName, String methodName, Object[] args) {
        boolean handled = false;
        final Object interfaceObj = mJsInterfaceMap.get(interfaceName);

        // Object's own methods are refused here too, because a prompt message can name any method,
        // not only those in the script.
        if (interfaceObj == null || TextUtils.isEmpty(methodName) || filterMethods(methodName)) {
            result.cancel();
        } else {
            Class<?>[] parameterTypes = null;
            int parameterLen = args == null ? 0 : args.length;

            if (parameterLen > 0) {
                parameterTypes = new Class[parameterLen];

                for (int j = 0; j < parameterLen; j++) {
                    // Parameter types are inferred from the JSON values, so only int, boolean and
                    // String parameters can match. A JSON 1.5 arrives as Double and is looked up
                    // as String.
                    parameterTypes[j] = getClassFromJsonObject(args[j]);
                }
            }

            try {
                Method method = interfaceObj.getClass().getMethod(methodName, parameterTypes);
                Object returnObj = method.invoke(interfaceObj, args);
                // A null result, which is what invoke returns for void methods, confirms with an
                // empty string; anything else goes to the page through toString().
                result.confirm(returnObj == null || returnObj.getClass() == void.class ? "" : returnObj.toString());
                handled = true;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!handled) {
                result.cancel();
            }
        }

        return handled;
    }

    private Class<?> getClassFromJsonObject(Object obj) {
        // Integer and Boolean map to their primitive types; every other value, including Long,
        // Double, JSONObject and JSONObject.NULL, maps to String.
        Class<?> cls = obj.getClass();

        if (cls == Integer.class) {
            cls = int.class;
        } else if (cls == Boolean.class) {
            cls = boolean.class;
        } else {
            cls = String.class;
        }
        return cls;
    }

    public void injectJavascriptInterfaces(WebView view) {
        injectJavascriptInterfaces();
    }

    public void injectJavascriptInterfaces() {
        // The cached script is reused while it is non-empty; after a change the cache is null and
        // the script is generated first.
        if (!TextUtils.isEmpty(mJsStringCache)) {
            loadJavascriptInterfaces();
        } else {
            mJsStringCache = genJavascriptInterfacesString();
            loadJavascriptInterfaces();
        }
    }

    private void loadJavascriptInterfaces() {
        try {
            if (!TextUtils.isEmpty(mJsStringCache)) {
                // Loading a javascript: URL runs the script in the current page only, so a page
                // loaded later lacks these objects until injection runs again.
                loadUrl(mJsStringCache);
            }
        } catch (Exception e) {
        }
    }

    private String genJavascriptInterfacesString() {
        String jsString = null;

        // With no interfaces the result is null and nothing gets loaded.
        if (mJsInterfaceMap.size() == 0) {
            mJsStringCache = null;
        } else {
            Iterator<Map.Entry<String, Object>> iterator = mJsInterfaceMap.entrySet().iterator();
            StringBuilder sb = new StringBuilder();
            // For interface x with a method f(String) returning String, the output is:
            // javascript:(function
            // JsAddJavascriptInterface_(){if(typeof(window.x)!='undefined'){}else { window.x={
            // f:function(arg0) { return
            // prompt('MyApp:'+JSON.stringify({obj:'x',func:'f',args:[arg0]})); }, };}})().
            sb.append("javascript:(function JsAddJavascriptInterface_(){");

            try {
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    createJsMethod(entry.getKey(), entry.getValue(), sb);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            sb.append("})()");
            jsString = sb.toString();
        }

        return jsString;
    }

    private void createJsMethod(String interfaceName, Object object, StringBuilder sb) {
        if (TextUtils.isEmpty(interfaceName) || object == null || sb == null) {
            return;
        }

        Class<?> objectClass = object.getClass();
        // A name already defined on window is left as it is, so re-injection adds only new
        // interfaces and never replaces or drops existing ones.
        sb.append("if(typeof(window.").append(interfaceName).append(")!='undefined'){");
        sb.append("}else {");
        sb.append("    window.").append(interfaceName).append("={");
        // getMethods returns public methods, inherited ones included; the ones from Object are
        // skipped through filterMethods.
        Method[] methods = objectClass.getMethods();

        for (Method method : methods) {
            String methodName = method.getName();

            if (filterMethods(methodName))
                continue;

            sb.append("        ").append(methodName).append(":function(");
            int arglen = method.getParameterTypes().length;

            if (arglen > 0) {
                for (int j = 0; j < arglen - 1; j++) {
                    sb.append(VAR_ARG_PREFIX).append(j).append(",");
                }

                sb.append(VAR_ARG_PREFIX).append(arglen - 1);
            }

            sb.append(") {");

            // Only non-void methods hand the prompt() value back to the page, as the string passed
            // to confirm.
            if (method.getReturnType() != void.class) {
                sb.append("            return ").append("prompt('").append(MSG_PROMPT_HEADER)
                        .append("'+");
            } else {
                sb.append("            prompt('").append(MSG_PROMPT_HEADER).append("'+");
            }

            sb.append("JSON.stringify({");
            sb.append(KEY_INTERFACE_NAME).append(":'").append(interfaceName).append("',");
            sb.append(KEY_FUNCTION_NAME).append(":'").append(methodName).append("',");

            sb.append(KEY_ARG_ARRAY).append(":[");

            // The same arg0..argN names are listed again as the JSON args array, so the arguments
            // reach Java in declaration order.
            if (arglen > 0) {
                int j = 0;

                for (j = 0; j < arglen - 1; j++) {
                    sb.append(VAR_ARG_PREFIX).append(j).append(",");
                }

                sb.append(VAR_ARG_PREFIX).append(j);
            }

            sb.append("]})");
            sb.append(");");
            sb.append("        }, ");
        }

        sb.append("    };");
        sb.append("}");
    }

    /**
     * Methods inherited from Object that are not exposed to javascript.
     */
    private static final String[] mFilterMethods = new String[]{
            "getClass",
            "hashCode",
            "notify",
            "notifyAll",
            "equals",
            "toString",
            "wait"
    };

    /**
     * Matches names exactly and case-sensitively; used both when building the script and when a
     * call arrives.
     */
    private boolean filterMethods(String methodName) {
        boolean ret = false;

        for (String filter : mFilterMethods) {
            if (filter.equals(methodName)) {
                ret = true;
                break;
            }
        }

        return ret;
    }
}
