/*
 * Builds URL query strings from parameter maps.
 */
package com.qihoo.safetravel.net.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class RequestUtils {

    /**
     * "k1=v1&k2=v2", keys and values URL-encoded as UTF-8; a null value gives an empty one.
     */
    public static String map2QueryString(Map<String, ?> map) {
        StringBuilder sb = new StringBuilder();
        try {
            // Pairs follow the map's iteration order, which for a HashMap is unspecified.
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
                if (entry.getValue() != null) {
                    // Values go through String.valueOf; URLEncoder turns a space into "+", so
                    // {"a": "x y"} gives "a=x+y".
                    sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this branch cannot run in practice.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
