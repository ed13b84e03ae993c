/*
 * Runs requests through an HttpClient while recording one NetMetric per call. Every executeTraced
 * overload creates a new metric and records the request URL where it can. Any non-null body is
 * swapped for a CountingRequestEntity. The overload then either passes the returned response
 * through wrapResponse or passes the response handler, with the same metric, through
 * PrimitiveClientAPIDragon.wrap. The body swap changes the caller's request object in place, so it
 * still holds the counting entity after the call.
 */
package com.ralnevan.mobile;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

public class HttpTracer {
    /**
     * Overloads that return the response finish with wrapResponse, which records the status code
     * and the received size. If execute throws, nothing about the response is recorded.
     */
    public static HttpResponse executeTraced(HttpClient client, HttpUriRequest request) throws IOException {
        NetMetric metric = new NetMetric();
        HttpResponse response = client.execute(wrapUriRequest(request, metric));
        return wrapResponse(response, metric);
    }

    public static HttpResponse executeTraced(HttpClient client, HttpHost target, HttpRequest request, HttpContext context) throws IOException {
        NetMetric metric = new NetMetric();
        HttpResponse response = client.execute(target, wrapRequest(target, request, metric), context);
        return wrapResponse(response, metric);
    }

    public static <T> T executeTraced(HttpClient client, HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException {
        NetMetric metric = new NetMetric();
        // Overloads that take a handler never call wrapResponse, so the response reaches the
        // metric only through the wrapped handler. The result is cast to T without a check.
        return (T) client.execute(target, wrapRequest(target, request, metric), PrimitiveClientAPIDragon.wrap(responseHandler, metric), context);
    }

    public static <T> T executeTraced(HttpClient client, HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler) throws IOException {
        NetMetric metric = new NetMetric();
        return (T) client.execute(target, wrapRequest(target, request, metric), PrimitiveClientAPIDragon.wrap(responseHandler, metric));
    }

    public static HttpResponse executeTraced(HttpClient client, HttpHost target, HttpRequest request) throws IOException {
        NetMetric metric = new NetMetric();
        HttpResponse response = client.execute(target, wrapRequest(target, request, metric));
        return wrapResponse(response, metric);
    }

    public static HttpResponse executeTraced(HttpClient client, HttpUriRequest request, HttpContext context) throws IOException {
        NetMetric metric = new NetMetric();
        HttpResponse response = client.execute(wrapUriRequest(request, metric), context);
        return wrapResponse(response, metric);
    }

    public static <T> T executeTraced(HttpClient client, HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException {
        NetMetric metric = new NetMetric();
        return (T) client.execute(wrapUriRequest(request, metric), PrimitiveClientAPIDragon.wrap(responseHandler, metric), context);
    }

    public static <T> T executeTraced(HttpClient client, HttpUriRequest request,
                                      ResponseHandler<? extends T> responseHandler) throws IOException {
        NetMetric metric = new NetMetric();
        return (T) client.execute(wrapUriRequest(request, metric), PrimitiveClientAPIDragon.wrap(responseHandler, metric));
    }

    private static HttpUriRequest wrapUriRequest(HttpUriRequest request, NetMetric metric) {
        // The URI is stored as given, with no host resolution, unlike wrapRequest.
        metric.setUrl(request.getURI().toString());

        // Only entity-enclosing requests with a non-null body get a CountingRequestEntity; other
        // requests record no sent bytes here.
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest enclosingRequest = ((HttpEntityEnclosingRequest) request);
            if (enclosingRequest.getEntity() != null) {
                enclosingRequest.setEntity(new CountingRequestEntity(enclosingRequest.getEntity(), metric));
            }
        }
        return request;
    }

    private static HttpRequest wrapRequest(HttpHost target, HttpRequest request, NetMetric metric) {
        RequestLine reqLine = request.getRequestLine();
        // If the request line is missing, or the URI is a bare path and no target is given, the
        // metric URL stays unset.
        if (reqLine != null) {
            String pathOrUrl = reqLine.getUri();
            boolean isFullUrl = false;
            if (pathOrUrl != null && pathOrUrl.length() >= 10) {
                String toComp = pathOrUrl.substring(0, 10);
                isFullUrl = toComp.indexOf("://") >= 0;
            }
            // A bare path is resolved against the target host
            if (!isFullUrl && pathOrUrl != null && target != null) {
                String url = target.toURI().toString();
                if (!url.endsWith("/") && !pathOrUrl.startsWith("/")) {
                    url = url + "/";
                }
                metric.setUrl(url + pathOrUrl);
            } else if (isFullUrl) {
                metric.setUrl(pathOrUrl);
            }
        }

        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest enclosingRequest = ((HttpEntityEnclosingRequest) request);
            if (enclosingRequest.getEntity() != null) {
                enclosingRequest.setEntity(new CountingRequestEntity(enclosingRequest.getEntity(), metric));
            }
        }

        return request;
    }

    private static HttpResponse wrapResponse(HttpResponse response, NetMetric metric) {
        metric.setStatusCode(response.getStatusLine().getStatusCode());
        // When a Content-Length header is present, its first value is taken as the received size.
        // The metric is finished at once, and the entity is left unwrapped.
        Header[] contentLengthHeaders = response.getHeaders("Content-Length");
        boolean contentLengthHeaderFound = contentLengthHeaders != null && contentLengthHeaders.length > 0;
        if (contentLengthHeaderFound) {
            // A value that does not parse as a long is skipped. The metric then gets no received
            // size and no finish from this method, and the entity stays unwrapped.
            try {
                metric.setReceivedBytes(Long.parseLong(contentLengthHeaders[0].getValue()));
                metric.finish();
            } catch (NumberFormatException ignored) {
            }
        } else {
            // Without the header, the size is counted as the body is consumed through
            // CountingResponseEntity. A response with no entity is recorded as zero bytes and
            // finished immediately.
            if (response.getEntity() != null) {
                response.setEntity(new CountingResponseEntity(response.getEntity(), metric));
            } else {
                metric.setReceivedBytes(0L);
                metric.finish();
            }
        }
        return response;
    }
}
