/*
 * Sends scan data for a location lookup on a private background thread and hands the parsed answer
 * to a listener. locate() queues a task on the thread's Handler. The task encodes the rbdi value,
 * serializes each ScanRecord into a JSON body, posts it, and turns a code-1 reply into a
 * LocResult. notifyListener then reports that result, or empty defaults when nothing usable came
 * back. start() must run before the first locate(), since the Handler is built from the thread's
 * Looper.
 */
package com.qihoo.srautosdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import com.qihoo.activityrecog.QDetectedResult;
import com.norbelix.mobile.lbs.location.LocAddress;
import com.norbelix.mobile.lbs.location.QHLocation;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class QRequest {
    private static String apiUrl = "http://gateway.example/srauto";
    /**
     * When true, the request goes to the URL returned by UrlSigner.instance.buildSignedUrl instead
     * of the bare apiUrl.
     */
    private static boolean useMapping = true;

    /**
     * One worker thread per QRequest. Every lookup runs on it in posting order, so replies are
     * handled one at a time.
     */
    private HandlerThread handlerThread = new HandlerThread("request");
    private Handler handler;

    final void locate(final QDetectedResult detected, final List<ScanRecord> scanRecords, final String rbdi, final QReqLocListener listener) {
        // Built once on the first call and reused afterwards. getLooper() yields a Looper only
        // after the thread has started, so this depends on start() having been called.
        if (handler == null) {
            handler = new Handler(handlerThread.getLooper());
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    // fetchLocation catches its own exceptions and returns null, so a failed
                    // lookup still reaches the listener as empty defaults.
                    LocResult result = fetchLocation(scanRecords, rbdi);
                    notifyListener(detected, result, listener);
                }
                catch (Exception e) {
                    // An exception thrown from the listener lands here. It is printed and the
                    // thread goes on serving later tasks.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A Thread can be started only once, so a second start() on the same object throws
     * IllegalThreadStateException.
     */
    public final void start() {
        handlerThread.start();
    }

    /**
     * quit() stops the Looper. Tasks still queued are dropped, and tasks posted afterwards do not
     * run.
     */
    public final void stop() {
        handlerThread.quit();
    }

    // Base64, reversed, then the first five characters swapped with the next five
    private static String encodeRbdi(String rbdi) {
        String result = "";
        // Null or empty input yields the empty string rather than an encoded value.
        if (rbdi != null && !rbdi.isEmpty()) {
            StringBuilder sb = new StringBuilder(Base64.encodeToString(rbdi.getBytes(), Base64.NO_WRAP)).reverse();
            for (int i = 0; i < 5; i++) {
                int j = i + 5;
                // Only pairs where both positions exist are swapped. An 8-character encoding swaps
                // positions 0–2 with 5–7 and leaves 3 and 4 in place. A string of 5 or fewer
                // characters comes back only reversed.
                if (i < sb.length() && j < sb.length()) {
                    char c = sb.charAt(i);
                    sb.setCharAt(i, sb.charAt(j));
                    sb.setCharAt(j, c);
                }
            }
            result = sb.toString();
        }
        return result;
    }

    private LocResult fetchLocation(List<ScanRecord> scanRecords, String rbdi) {
        LocResult result = null;
        try {
            JSONObject requestJson = new JSONObject();
            // The body is {"rbdi": <encoded>, "list": [one object per ScanRecord]}. A null
            // scanRecords list throws inside this try, and the method returns null.
            requestJson.put("rbdi", encodeRbdi(rbdi));
            JSONArray scanArray = new JSONArray();
            for (ScanRecord r : scanRecords) {
                scanArray.put(r.toJson());
            }
            requestJson.put("list", scanArray);
            String url = apiUrl;
            if (useMapping) {
                url = UrlSigner.instance.buildSignedUrl(url);
            }
            String jsonStr = requestJson.toString();
            if (UrlSigner.debug) {
                System.out.println("srauto request: '" + jsonStr + "' '" + url);
            }
            // A null or empty response skips parsing and leaves result null.
            String response = HttpRequester.request(url, jsonStr.getBytes(), null, true);
            if (UrlSigner.debug) {
                System.out.println("srauto request result: '" + jsonStr + "' '" + url + "' => " + response);
            }
            if (response != null && !response.isEmpty()) {
                // nextValue() is cast to JSONObject. A reply that parses as an array or a bare
                // value throws ClassCastException, which the outer catch turns into a null result.
                JSONObject respjson = (JSONObject) new JSONTokener(response).nextValue();
                // optInt gives 0 for a missing code, so only an explicit code of 1 counts as
                // success. From here on result is non-null, even when no loc object follows.
                if (respjson.optInt("code") == 1) {
                    result = new LocResult();
                    JSONObject locjson = respjson.optJSONObject("loc");
                    if (locjson != null) {
                        QHLocation location = new QHLocation("network");
                        // The server's loc type maps to the QHLocation type as 1→4, 0→3, 2→2 and
                        // anything else→5. A missing type reads as 0 and becomes 3.
                        switch (locjson.optInt("type")) {
                        case 1:
                            location.setType(4);
                            break;
                        case 0:
                            location.setType(3);
                            break;
                        case 2:
                            location.setType(2);
                            break;
                        default:
                            location.setType(5);
                            break;
                        }
                        if (locjson.has("location")) {
                            // The array is ordered [latitude, longitude]. Fewer than two entries
                            // throws, and the whole result is discarded.
                            JSONArray locArray = locjson.getJSONArray("location");
                            location.setLongitude(locArray.getDouble(1));
                            location.setLatitude(locArray.getDouble(0));
                        }
                        if (locjson.has("radius")) {
                            location.setAccuracy((float) locjson.getDouble("radius"));
                        }
                        // An address is parsed from the same loc object, but only when it carries
                        // country or city.
                        if (locjson.has("country") || locjson.has("city")) {
                            LocAddress addr = LocAddress.parseJosn(locjson);
                            location.setAddress(addr);
                        }
                        // Defaults to GCJ02 when the server omits coor_type.
                        String coorTye = locjson.optString("coor_type", "GCJ02");
                        location.setCoorType(coorTye);
                        result.location = location;
                        // optInt yields 0 when aoi_typecode is absent.
                        result.aoiType = locjson.optInt("aoi_typecode");
                    }
                    int actType = respjson.optInt("type");
                    int action = respjson.optInt("action");
                    // optString yields "" for absent keys, so the indoor fields are never null on
                    // a successful reply.
                    String indoorLoc = respjson.optString("indoor_loc");
                    String indoorPoi = respjson.optString("indoor_poi");
                    result.indoorLoc = indoorLoc;
                    result.indoorPoi = indoorPoi;
                    long operatetime = System.currentTimeMillis();
                }
            }
            if (result == null) {
                // The log line shows the base apiUrl, not the signed URL that was actually
                // requested.
                System.out.println("srauto request error: '" + jsonStr + "' '" + apiUrl + "' => " + response);
            }
        }
        catch (Exception que) {
            que.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * One scan sample, serialized as one element of the request's list array.
     */
    static final class ScanRecord
    {
        String wifi;
        JSONArray bluetooth;
        int action;
        int type;
        long time;

        public ScanRecord()
        {
            // These defaults keep wifi and bluetooth present, as an empty string and an empty
            // array, when a caller sets neither.
            wifi = "";
            bluetooth = new JSONArray();
        }

        public final JSONObject toJson()
        {
            JSONObject obj = new JSONObject();

            try
            {
                obj.put("wifi", wifi);
                obj.put("action", action);
                obj.put("type", 0);
                // time is held in milliseconds and sent as whole seconds. For example, 1,699,999
                // ms becomes 1,699, because integer division truncates.
                obj.put("time", time/1000L);
                obj.put("bluetooth", bluetooth);
            }
            catch (JSONException ex)
            {
                // A JSONException leaves obj holding only the keys put before the failure, and the
                // object is still returned.
                ex.printStackTrace();
            }
            return obj;
        }
    }

    /**
     * Called on the request thread, not the caller's, once for each locate task that runs.
     */
    public static interface QReqLocListener {
        public void onLocationResponse(QDetectedResult detected, QHLocation location, int aoiType, String indoorLoc, String indoorPoi);
    }

    /**
     * With a null result the listener still fires, with location null, aoiType 0 and empty indoor
     * strings. A null listener means no call is made.
     */
    protected static void notifyListener(QDetectedResult detected, LocResult result, QReqLocListener listener) {
        if (listener != null) {
            if (result == null) {
                listener.onLocationResponse(detected, null, 0, "", "");
            } else {
                listener.onLocationResponse(detected, result.location, result.aoiType, result.indoorLoc, result.indoorPoi);
            }
        }
    }

    /**
     * Holds the parsed reply. location stays null when the reply had no loc object.
     */
    static final class LocResult {
        QHLocation location;
        int aoiType;
        String indoorLoc;
        String indoorPoi;
    }
}
