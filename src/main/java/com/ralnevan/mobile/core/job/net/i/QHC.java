/*
 * Stands in for the HttpClient.execute overloads at woven call sites. Each overload hands its
 * arguments unchanged to the matching HttpTracer.executeTraced and returns that result.
 * executeTraced declares IOException but these methods declare nothing, so each catch passes the
 * exception to rethrow. rethrow throws the same instance under an unchecked type, and the caller
 * receives exactly the IOException the client raised. The throw in front of each rethrow call only
 * lets the method end without a return value, because rethrow never returns normally.
 */
package com.ralnevan.mobile.core.job.net.i;

import com.ralnevan.mobile.HttpTracer;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * The HttpClient.execute calls that woven code makes, each run through HttpTracer. Woven code
 * declares nothing, so an IOException reaches the caller as it is, as from the original call.
 */
public class QHC {

    /**
     * The simplest overload. The others differ only in also passing a target host, a context or a
     * response handler through as given.
     */
    public static HttpResponse execute(HttpClient client, HttpUriRequest request) {
        try {
            return HttpTracer.executeTraced(client, request);
        } catch (IOException e) {
            throw QHC.<RuntimeException>rethrow(e);
        }
    }

    public static HttpResponse execute(HttpClient client, HttpUriRequest request, HttpContext context) {
        try {
            return HttpTracer.executeTraced(client, request, context);
        } catch (IOException e) {
            throw QHC.<RuntimeException>rethrow(e);
        }
    }

    public static HttpResponse execute(HttpClient client, HttpHost target, HttpRequest request) {
        try {
            return HttpTracer.executeTraced(client, target, request);
        } catch (IOException e) {
            throw QHC.<RuntimeException>rethrow(e);
        }
    }

    public static HttpResponse execute(HttpClient client, HttpHost target, HttpRequest request, HttpContext context) {
        try {
            return HttpTracer.executeTraced(client, target, request, context);
        } catch (IOException e) {
            throw QHC.<RuntimeException>rethrow(e);
        }
    }

    /**
     * T comes from the handler, so the traced path returns whatever the handler built from the
     * response.
     */
    public static <T> T execute(HttpClient client, HttpUriRequest request, ResponseHandler<? extends T> handler) {
        try {
            return HttpTracer.executeTraced(client, request, handler);
        } catch (IOException e) {
            throw QHC.<RuntimeException>rethrow(e);
        }
    }

    public static <T> T execute(HttpClient client, HttpUriRequest request, ResponseHandler<? extends T> handler, HttpContext context) {
        try {
            return HttpTracer.executeTraced(client, request, handler, context);
        } catch (IOException e) {
            throw QHC.<RuntimeException>rethrow(e);
        }
    }

    public static <T> T execute(HttpClient client, HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler) {
        try {
            return HttpTracer.executeTraced(client, target, request, handler);
        } catch (IOException e) {
            throw QHC.<RuntimeException>rethrow(e);
        }
    }

    public static <T> T execute(HttpClient client, HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler, HttpContext context) {
        try {
            return HttpTracer.executeTraced(client, target, request, handler, context);
        } catch (IOException e) {
            throw QHC.<RuntimeException>rethrow(e);
        }
    }

    /** Throws e, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E rethrow(Throwable e) throws E {
        // The cast to E is unchecked and erased, so nothing is checked at run time and e itself is
        // thrown. Because callers infer E as RuntimeException, they need no throws clause.
        throw (E) e;
    }
}
