/*
 * Forwards app events to the QHStatAgent analytics SDK, always with the application context, so
 * callers need no Context.
 */
package com.qihoo.safetravel.report;

import com.qihoo.magic.DockerApplication;
import com.qihoo.sdk.report.QHStatAgent;

import java.util.HashMap;

/**
 * The app's event reports, handed on to the analytics SDK.
 */
public class QdasReport {

    /**
     * A page view.
     */
    public static void reportPV(String eventId) {
        QHStatAgent.onEvent(DockerApplication.getAppContext(), eventId);
    }

    /**
     * The same SDK call as reportPV; only the event id tells a click from a page view.
     */
    public static void reportClick(String eventId) {
        QHStatAgent.onEvent(DockerApplication.getAppContext(), eventId);
    }

    /**
     * An event with one property, e.g. ("10000043", "num", "3").
     */
    public static void reportProperties(String eventId, String key, String value) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put(key, value);
        QHStatAgent.onEvent(DockerApplication.getAppContext(), eventId, properties);
    }

    /**
     * A switch state: 1 for on and 0 for off.
     */
    public static void reportStatus(String eventId, int status) {
        // Sent as a status event rather than a plain event.
        QHStatAgent.onStatusEvent(DockerApplication.getAppContext(), eventId, status);
    }
}
