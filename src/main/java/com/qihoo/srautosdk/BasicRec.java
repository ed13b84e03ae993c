/*
 * Static helpers only; the private constructor prevents instances. favoritePlaces expects exactly
 * the filtered, time-ordered list that placeRecords returns. Every distance test goes through
 * getDistance, whose null rule makes any null location count as far away. request stands apart and
 * hands back an HttpResponse2 that the caller must close.
 */
package com.qihoo.srautosdk;

import android.location.Location;

import com.qihoo.activityrecog.QDetectedResult;
import com.qihoo.activityrecog.QFavoritePlace;
import com.qihoo.activityrecog.QMotionActivity;
import com.qihoo.activityrecog.QUserPlace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Basic recognition helpers: distances and place tests, the place types of the server's AOI
 * codes, the clustering of stays into favorite places, and a blocking HTTP request.
 */
final class BasicRec {
    /** Stays whose locations lie this close (m) belong to one place. */
    private static final double PLACE_RADIUS = 100.0;
    /** A place the user stays at this many times is a favorite. */
    private static final int MIN_FAVORITE_STAYS = 2;

    private BasicRec() {
    }

    /**
     * Metres between two locations; Double.MAX_VALUE when either is null.
     */
    static double getDistance(Location from, Location to) {
        if (from == null || to == null) {
            return Double.MAX_VALUE;
        }
        // distanceBetween writes the distance in metres to results[0]; a one-element array asks
        // for no bearings.
        float[] results = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), results);
        return results[0];
    }

    static double distance(Location from, Location to) {
        return getDistance(from, to);
    }

    static boolean isWithinDistance(Location center, double radius, Location location) {
        // Inclusive, so a distance of exactly radius counts. A null location never counts, because
        // Double.MAX_VALUE exceeds any radius.
        return getDistance(center, location) <= radius;
    }

    static boolean isNear(Location location, double threshold, Location other) {
        return isWithinDistance(location, threshold, other);
    }

    /**
     * Whether the activity is still at the place (entered or left there): within 90 m of it.
     */
    static boolean isInPlace(QUserPlace place, QMotionActivity activity) {
        return place != null && activity != null && isWithinDistance(place.getLocation(), 90.0, activity.getLocation());
    }

    /**
     * Two places of one known type: the same place when that type is home or office (one of each
     * per user), else when they lie within 200 m.
     */
    static boolean isSamePlace(QUserPlace place, QUserPlace other) {
        // Different types, a null, or an unknown or parked-car type never match, so two unknown
        // places are never the same place.
        if (place == null || other == null || place.getType() != other.getType() || !isKnownPlace(place)) {
            return false;
        }
        return place.getType() == QUserPlace.kPlaceHome || place.getType() == QUserPlace.kPlaceOffice
                || isWithinDistance(place.getLocation(), 200.0, other.getLocation());
    }

    /**
     * Whether a favorite can name the place of the activity: it has a known type.
     */
    static boolean matchesPlace(QMotionActivity activity, QUserPlace place) {
        // Only the place's type is tested; the activity's location is not compared.
        return activity != null && isKnownPlace(place);
    }

    private static boolean isKnownPlace(QUserPlace place) {
        return place != null && place.getType() != QUserPlace.kPlaceUnknown && place.getType() != QUserPlace.kPlaceParkedCar;
    }

    /**
     * The place type of the server's AOI code: 1 residence (home), 2 company (office), 3 school, 4
     * mall, 5 hospital, 6 railway station, 7 airport, 8 hotel, 9 parking lot, 10 sports, 11
     * attraction; any other code is unknown.
     */
    static int getPlaceType(int aoiType) {
        if (aoiType >= 1 && aoiType <= 11) {
            // Codes 1 to 11 map onto consecutive constants from kPlaceHome, so code 3 gives
            // kPlaceHome + 2, while 0 or 12 give kPlaceUnknown.
            return QUserPlace.kPlaceHome - 1 + aoiType;
        }
        return QUserPlace.kPlaceUnknown;
    }

    /**
     * The place records of the results that can make favorites (a location, not a parked car),
     * oldest first.
     */
    static List<QDetectedResult> placeRecords(List<QDetectedResult> results) {
        List<QDetectedResult> places = new ArrayList<QDetectedResult>();
        for (QDetectedResult r : results) {
            // Only category 1 results are kept (StatusManager treats category 0 as motion
            // activities), and only those with a location.
            if (r != null && r.getCategory() == 1 && r.getLocation() != null && r.getType() != QUserPlace.kPlaceParkedCar) {
                places.add(r);
            }
        }
        // Collections.sort is stable, so records with equal times keep their input order.
        Collections.sort(places, new Comparator<QDetectedResult>() {
            @Override
            public int compare(QDetectedResult a, QDetectedResult b) {
                // Compared without subtraction, so large time differences cannot overflow an int.
                return a.getTime() < b.getTime() ? -1 : (a.getTime() == b.getTime() ? 0 : 1);
            }
        });
        return places;
    }

    /**
     * Clusters the stays of the place records (oldest first, as placeRecords gives them) into favorite
     * places. A stay runs from an enter record to the next record (its exit, or else the next
     * enter); the last one open runs until now. Stays within 100 m of a place's mean location
     * join it; a place with at least two stays is a favorite, with the type most of its stays
     * had, a confidence that grows with the stays (60 for two, at most 95), and the time, address
     * and indoor details of its latest stay.
     */
    static List<QFavoritePlace> favoritePlaces(List<QDetectedResult> places) {
        List<List<QUserPlace>> clusters = new ArrayList<List<QUserPlace>>();
        List<List<QFavoritePlace.QTimeRange>> clusterStays = new ArrayList<List<QFavoritePlace.QTimeRange>>();
        List<Location> centers = new ArrayList<Location>();
        for (int i = 0; i < places.size(); i++) {
            QDetectedResult enter = places.get(i);
            // Only enter records open stays; other records serve only as the end of the stay
            // before them.
            if (enter.getStatus() != QUserPlace.kStatusEnter) {
                continue;
            }
            // For example, an enter at 1000 with the next record at 4600 gives a stay of 3600 ms.
            long end = i + 1 < places.size() ? places.get(i + 1).getTime() : System.currentTimeMillis();
            // Clamped at 0 when the next record's time, or now, is earlier than the enter time.
            QFavoritePlace.QTimeRange stay = new QFavoritePlace.QTimeRange(enter.getTime(), Math.max(0, end - enter.getTime()));
            int index = -1;
            // First match wins: a stay joins the earliest-created cluster whose center is within
            // 100 m, not the nearest one.
            for (int c = 0; c < centers.size() && index < 0; c++) {
                if (isNear(centers.get(c), PLACE_RADIUS, enter.getLocation())) {
                    index = c;
                }
            }
            if (index < 0) {
                clusters.add(new ArrayList<QUserPlace>());
                clusterStays.add(new ArrayList<QFavoritePlace.QTimeRange>());
                // A copy, so moving the center never changes the record's own location.
                centers.add(new Location(enter.getLocation()));
                index = clusters.size() - 1;
            }
            List<QUserPlace> cluster = clusters.get(index);
            // Every enter record must be a QUserPlace, or this cast throws ClassCastException.
            cluster.add((QUserPlace) enter);
            clusterStays.get(index).add(stay);
            Location center = centers.get(index);
            // A running mean, center += (new - center) / n. For example, latitudes 0 then 0.002
            // give a center of 0.001 after the second stay. Latitude and longitude are averaged as
            // plain numbers.
            center.setLatitude(center.getLatitude() + (enter.getLocation().getLatitude() - center.getLatitude()) / cluster.size());
            center.setLongitude(center.getLongitude() + (enter.getLocation().getLongitude() - center.getLongitude()) / cluster.size());
        }
        List<QFavoritePlace> favorites = new ArrayList<QFavoritePlace>();
        for (int c = 0; c < clusters.size(); c++) {
            List<QUserPlace> cluster = clusters.get(c);
            // Clusters with a single stay produce no favorite.
            if (cluster.size() < MIN_FAVORITE_STAYS) {
                continue;
            }
            Map<Integer, Integer> typeCounts = new HashMap<Integer, Integer>();
            int type = QUserPlace.kPlaceUnknown;
            for (QUserPlace p : cluster) {
                if (p.getType() != QUserPlace.kPlaceUnknown) {
                    Integer count = typeCounts.get(p.getType());
                    typeCounts.put(p.getType(), count == null ? 1 : count + 1);
                    // A tie keeps the type that reached the count first, so the types A, B, A, B
                    // give A. Unknown types are never counted, so a cluster of only unknown stays
                    // stays unknown.
                    if (type == QUserPlace.kPlaceUnknown || typeCounts.get(p.getType()) > typeCounts.get(type)) {
                        type = p.getType();
                    }
                }
            }
            QUserPlace latest = cluster.get(cluster.size() - 1);
            // 40 plus 10 per stay, capped at 95: two stays give 60, five give 90, and six or more
            // give 95.
            int confidence = Math.min(95, 40 + 10 * cluster.size());
            Location center = centers.get(c);
            // The mean center has no accuracy of its own, so it takes that of the latest stay.
            center.setAccuracy(latest.getLocation().getAccuracy());
            QUserPlace place = new QUserPlace(type, confidence, latest.getTime(), center, latest.getAddrJSONString(), latest.getIndoorLocation(), latest.getIndoorPOI());
            favorites.add(new QFavoritePlace(place, clusterStays.get(c)));
        }
        return favorites;
    }

    /**
     * A blocking HTTP request, tried up to retries times while it fails to connect. A non-empty
     * body is sent (gzipped when gzip is set) with the given headers. On 200 the open response is
     * returned; otherwise null, with the last status code in status[0] (0 when no answer came) and
     * its message (or the error) in responseMsg.
     */
    static HttpResponse2 request(String url, boolean gzip, Map<String, String> headers, String body, int timeoutMillis,
                                 int[] status, StringBuffer responseMsg, int retries, String method) {
        // There is always at least one attempt, even when retries is 0 or negative.
        for (int attempt = 0; attempt < Math.max(1, retries); attempt++) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(timeoutMillis);
                conn.setReadTimeout(timeoutMillis);
                conn.setRequestMethod(method);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                // A null or empty body opens no output stream.
                if (body != null && !body.isEmpty()) {
                    byte[] data = body.getBytes("UTF-8");
                    if (gzip) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        GZIPOutputStream zip = new GZIPOutputStream(bytes);
                        zip.write(data);
                        // close writes the gzip trailer, so the bytes must be taken after it, not
                        // before.
                        zip.close();
                        data = bytes.toByteArray();
                        conn.setRequestProperty("Content-Encoding", "gzip");
                    }
                    conn.setDoOutput(true);
                    OutputStream os = conn.getOutputStream();
                    os.write(data);
                    os.close();
                }
                // This sends the request and waits for the status; an IOException from here on
                // also goes to the catch block and the next attempt.
                status[0] = conn.getResponseCode();
                responseMsg.setLength(0);
                responseMsg.append(conn.getResponseMessage());
                if (status[0] == HttpURLConnection.HTTP_OK) {
                    InputStream stream = conn.getInputStream();
                    // The connection stays open for the caller to read from; HttpResponse2.close
                    // disconnects it.
                    return new HttpResponse2(conn, stream);
                }
                conn.disconnect();
                // A non-200 answer returns at once, without any retry.
                return null;
            } catch (IOException e) {
                // Only an IOException leads to another attempt; the last one's text stays in
                // responseMsg.
                status[0] = 0;
                responseMsg.setLength(0);
                responseMsg.append(e.toString());
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return null;
    }
}
