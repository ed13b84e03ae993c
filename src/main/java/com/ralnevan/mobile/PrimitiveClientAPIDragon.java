/*
 * Wraps Apache HttpClient response handlers so that the status and the body size end up in a
 * NetMetric, while the handler's result is returned unchanged.
 */
package com.ralnevan.mobile;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

/**
 * Response handlers traced into a NetMetric.
 */
public class PrimitiveClientAPIDragon {

    /**
     * Hands the response on to handler with its status and body counted into metric. The metric
     * finishes when the body is read to its end, or at the latest when handler returns.
     */
    public static <T> ResponseHandler<T> wrap(final ResponseHandler<T> handler, final NetMetric metric) {
        return new ResponseHandler<T>() {
            @Override
            public T handleResponse(HttpResponse response) throws IOException {
                metric.setStatusCode(response.getStatusLine().getStatusCode());
                // A response with no entity keeps none, and received bytes stay as they were.
                if (response.getEntity() != null) {
                    response.setEntity(new CountingResponseEntity(response.getEntity(), metric));
                }
                try {
                    return handler.handleResponse(response);
                } finally {
                    // Runs even when the handler throws. If the body was read to its end first,
                    // finish() has already stored the row and this call changes nothing.
                    metric.finish();
                }
            }
        };
    }
}
