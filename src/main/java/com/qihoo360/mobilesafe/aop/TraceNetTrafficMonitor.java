/*
 * Singleton aspect that intercepts HttpClient execute calls and URL.openConnection calls and hands
 * each one to QHC or QURL instead. Each interception has three pieces. An empty method names the
 * pointcut and its parameters, a static helper forwards the same arguments through
 * ProceedCall.proceed as an Object array, and an instance around method returns the QHC or QURL
 * result. The one instance is built in the static initializer, aspectOf hands it out, and
 * hasAspect reports whether building it succeeded.
 */
package com.qihoo360.mobilesafe.aop;

import com.ralnevan.mobile.core.job.net.i.QHC;
import com.ralnevan.mobile.core.job.net.i.QURL;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

import trip.AspectBindException;
import trip.ProceedCall;

public class TraceNetTrafficMonitor
{
    /**
     * The one shared instance; it stays null if construction in the static initializer failed, and
     * then aspectOf throws.
     */
    public static TraceNetTrafficMonitor ajc$perSingletonInstance = null;
    /**
     * Holds whatever construction threw, so aspectOf can attach it as the cause of its
     * AspectBindException.
     */
    private static Throwable ajc$initFailureCause;

    static {
        // Any Throwable is caught so that loading the class does not fail; the failure is recorded
        // here and surfaces later from aspectOf.
        try {
            ajc$postClinit();
        } catch (Throwable e) {
            ajc$initFailureCause = e;
        }
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new TraceNetTrafficMonitor();
    }

    /**
     * Returns the shared instance, or throws AspectBindException carrying the recorded init
     * failure when the instance was never built.
     */
    public static TraceNetTrafficMonitor aspectOf() {
        if (ajc$perSingletonInstance == null) {
            throw new AspectBindException("com_qihoo360_mobilesafe_aop_TraceNetTrafficMonitor", ajc$initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    /**
     * Lets callers test for the instance without triggering the exception that aspectOf would
     * throw.
     */
    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    /**
     * Package-private, so the instance made by ajc$postClinit is the one handed out.
     */
    TraceNetTrafficMonitor() {}

    /**
     * Empty body; the method exists only to name a parameterless pointcut.
     */
    void ajc$pointcut$$baseCondition$2b6() {}

    /**
     * Empty marker naming the execute(client, request) pointcut; its parameter list matches the
     * advice below.
     */
    void ajc$pointcut$$httpClientExecuteOne$43b(HttpClient client, HttpUriRequest request) {}

    /**
     * Forwards the captured arguments as an Object array in the intercepted call's order and casts
     * the result to HttpResponse; an array in a different order would reach the wrong parameters.
     */
    static HttpResponse ajc$around$com_qihoo360_mobilesafe_aop_TraceNetTrafficMonitor$1$5358fcc5proceed(HttpClient client, HttpUriRequest request, ProceedCall proceedCall) {
        return (HttpResponse) proceedCall.proceed(new Object[]{client, request});
    }

    /**
     * Around advice for execute(client, request): the caller receives whatever QHC.execute
     * returns, and this method does not call proceedCall itself.
     */
    public HttpResponse ajc$around$com_qihoo360_mobilesafe_aop_TraceNetTrafficMonitor$1$5358fcc5(HttpClient client, HttpUriRequest request, ProceedCall proceedCall) {
        return QHC.execute(client, request);
    }

    void ajc$pointcut$$httpClientExecute2$5e8(HttpClient client, HttpUriRequest request, HttpContext context) {}

    static HttpResponse ajc$around$com_qihoo360_mobilesafe_aop_TraceNetTrafficMonitor$2$b9f7811eproceed(HttpClient client, HttpUriRequest request, HttpContext context, ProceedCall proceedCall) {
        return (HttpResponse) proceedCall.proceed(new Object[]{client, request, context});
    }

    /**
     * Same pattern with an HttpContext added, which is handed to QHC as given.
     */
    public HttpResponse ajc$around$com_qihoo360_mobilesafe_aop_TraceNetTrafficMonitor$2$b9f7811e(HttpClient client, HttpUriRequest request, HttpContext context, ProceedCall proceedCall) {
        return QHC.execute(client, request, context);
    }

    void ajc$pointcut$$httpClientExecuteThree$7e3(HttpClient client, HttpHost host, HttpRequest request) {}

    static HttpResponse ajc$around$com_qihoo360_mobilesafe_aop_TraceNetTrafficMonitor$3$196156d2proceed(HttpClient client, HttpHost host, HttpRequest request, ProceedCall proceedCall) {
        return (HttpResponse) proceedCall.proceed(new Object[]{client, host, request});
    }

    /**
     * Host-plus-request variant; the host comes first, matching the argument order of the
     * HttpClient overload.
     */
    public HttpResponse ajc$around$com_qihoo360_mobilesafe_aop_TraceNetTrafficMonitor$3$196156d2(HttpClient client, HttpHost host, HttpRequest request, ProceedCall proceedCall) {
        return QHC.execute(client, host, request);
    }

    void ajc$pointcut$$httpClientExecuteFour$9ee(HttpClient client, HttpHost host, HttpRequest request, HttpContext context) {}

    static HttpResponse ajc$around$com_qihoo360_mobilesafe_aop_TraceNetTrafficMonitor$4$62ff64d1proceed(HttpClient client, HttpHost host, HttpRequest request, HttpContext context, ProceedCall proceedCall) {
        return (HttpResponse) proceedCall.proceed(new Object[]{client, host, request, context});
    }

    public HttpResponse ajc$around$com_qihoo360_mobilesafe_aop_TraceNetTrafficMonitor$4$62ff64d1(HttpClient client, HttpHost host, HttpRequest request, HttpContext context, ProceedCall proceedCall) {
        return QHC.execute(client, host, request, context);
    }

    void ajc$pointcut$$httpClientExecuteFive$c58(HttpClient client, HttpUriRequest request, ResponseHandler response) {}

    /**
     * No cast here, because the ResponseHandler overloads return the handler's own result type, so
     * the value stays Object.
     */
    static Object ajc$around$com_qihoo360_mobilesafe_aop_TraceNetTrafficMonitor$5$7d481fa8proceed(HttpClient client, HttpUriRequest request, ResponseHandler response, ProceedCall proceedCall) {
        return proceedCall.proceed(new Object[]{client, request, response});
    }

    /**
     * ResponseHandler variant; QHC.execute receives the handler, and its return value is passed
     * back as is.
     */
    public Object ajc$around$com_qihoo360_mobilesafe_aop_TraceNetTrafficMonitor$5$7d481fa8(HttpClient client, HttpUriRequest request, ResponseHandler response, ProceedCall proceedCall) {
        return QHC.execute(client, request, response);
    }

    void ajc$pointcut$$httpClientExecuteSix$e7b(HttpClient client, HttpUriRequest request, ResponseHandler response, HttpContext context) {}

    static Object ajc$around$com_qihoo360_mobilesafe_aop_TraceNetTrafficMonitor$6$f7bb3b03proceed(HttpClient client, HttpUriRequest request, ResponseHandler response, HttpContext context, ProceedCall proceedCall) {
        return proceedCall.proceed(new Object[]{client, request, response, context});
    }

    public Object ajc$around$com_qihoo360_mobilesafe_aop_TraceNetTrafficMonitor$6$f7bb3b03(HttpClient client, HttpUriRequest request, ResponseHandler response, HttpContext context, ProceedCall proceedCall) {
        return QHC.execute(client, request, response, context);
    }

    void ajc$pointcut$$httpClientExecuteSeven$10ef(HttpClient client, HttpHost host, HttpRequest request, ResponseHandler response) {}

    static Object ajc$around$com_qihoo360_mobilesafe_aop_TraceNetTrafficMonitor$7$a6f9379aproceed(HttpClient client, HttpHost host, HttpRequest request, ResponseHandler response, ProceedCall proceedCall) {
        return proceedCall.proceed(new Object[]{client, host, request, response});
    }

    public Object ajc$around$com_qihoo360_mobilesafe_aop_TraceNetTrafficMonitor$7$a6f9379a(HttpClient client, HttpHost host, HttpRequest request, ResponseHandler response, ProceedCall proceedCall) {
        return QHC.execute(client, host, request, response);
    }

    void ajc$pointcut$$httpClientExecuteEight$1350(HttpClient client, HttpHost host, HttpRequest request, ResponseHandler response, HttpContext context) {}

    static Object ajc$around$com_qihoo360_mobilesafe_aop_TraceNetTrafficMonitor$8$44fc2ebbproceed(HttpClient client, HttpHost host, HttpRequest request, ResponseHandler response, HttpContext context, ProceedCall proceedCall) {
        return proceedCall.proceed(new Object[]{client, host, request, response, context});
    }

    /**
     * The widest HttpClient overload, with host, request, handler and context all handed to QHC in
     * call order.
     */
    public Object ajc$around$com_qihoo360_mobilesafe_aop_TraceNetTrafficMonitor$8$44fc2ebb(HttpClient client, HttpHost host, HttpRequest request, ResponseHandler response, HttpContext context, ProceedCall proceedCall) {
        return QHC.execute(client, host, request, response, context);
    }

    void ajc$pointcut$$URLOpenConnectionOne$1603(URL url) {}

    /**
     * Forwards the URL alone and casts the proceeded result to URLConnection.
     */
    static URLConnection ajc$around$com_qihoo360_mobilesafe_aop_TraceNetTrafficMonitor$9$61333f33proceed(URL url, ProceedCall proceedCall) {
        return (URLConnection) proceedCall.proceed(new Object[]{url});
    }

    /**
     * Replaces URL.openConnection(): the connection returned to the caller comes from QURL, and an
     * IOException from QURL reaches the caller.
     */
    public URLConnection ajc$around$com_qihoo360_mobilesafe_aop_TraceNetTrafficMonitor$9$61333f33(URL url, ProceedCall proceedCall) throws IOException {
        return QURL.openConnection(url);
    }

    void ajc$pointcut$$URLOpenConnectionTwo$170b(URL url, Proxy proxy) {}

    static URLConnection ajc$around$com_qihoo360_mobilesafe_aop_TraceNetTrafficMonitor$10$288bae8bproceed(URL url, Proxy proxy, ProceedCall proceedCall) {
        return (URLConnection) proceedCall.proceed(new Object[]{url, proxy});
    }

    /**
     * Proxy variant of openConnection; both the URL and the Proxy go to QURL, and IOException
     * propagates as in the single-argument form.
     */
    public URLConnection ajc$around$com_qihoo360_mobilesafe_aop_TraceNetTrafficMonitor$10$288bae8b(URL url, Proxy proxy, ProceedCall proceedCall) throws IOException {
        return QURL.openConnection(url, proxy);
    }
}
