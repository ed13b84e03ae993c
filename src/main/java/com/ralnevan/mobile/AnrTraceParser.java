/*
 * Reads an ANR trace file line by line and turns a block from a header line to the matching end
 * line into an AnrInfo. It gives up as soon as a "Cmd line" names a process that is neither the
 * app nor a configured filter. Pid/time pairs kept in shared preferences under
 * "sp_key_recent_pids" stop the same ANR from being returned twice: hasRecentPid is checked at
 * each header. saveRecentPid, called by the uploader after success, prunes old pairs and appends
 * the new one.
 */
package com.ralnevan.mobile;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.magic.utils.IoUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnrTraceParser {
    /**
     * Matches a whole header line: five dashes, "pid", digits, "at", a date of three
     * dash-separated numbers, a two-digit hh:mm:ss time, and five dashes, all separated by single
     * whitespace.
     */
    private Pattern anrHeaderPattern = Pattern.compile("-{5}\\spid\\s\\d+\\sat\\s\\d+-\\d+-\\d+\\s\\d{2}:\\d{2}:\\d{2}\\s-{5}");
    /**
     * Matches a whole end line: five dashes, "end", the pid digits, five dashes.
     */
    private Pattern anrEndPattern = Pattern.compile("-{5}\\send\\s\\d+\\s-{5}");
    /**
     * matches() must cover the whole line, so only "Cmd line:" followed by exactly one non-space
     * token is recognised.
     */
    private Pattern cmdLinePattern = Pattern.compile("Cmd\\sline:\\s(\\S+)");
    private Pattern threadPattern = Pattern.compile("\".+\"\\s(daemon\\s){0,1}prio=\\d+\\stid=\\d+\\s.*");

    private List<String> processFilters;
    private SimpleDateFormat dateFormat;
    private Context context;

    public AnrTraceParser(Context context,List<String> processFilters) {
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        this.processFilters = processFilters;
        this.context = context;
    }

    /**
     * Returns an AnrInfo only when an end line closes a block whose pid matches the last header.
     * Any other outcome gives null: end of file, a process mismatch, an end line with a different
     * pid, an already-recorded pid/time, or any exception while reading or parsing (it is
     * printed). The reader is closed in every case.
     */
    public AnrInfo parseTrace(String fileName) {
        String line = null;
        BufferedReader reader = null;
        AnrInfo anrInfo = null;
        StringBuffer cacheBuffer = null;

        long pid;
        long timestamp = 0;

        try {
            reader = new BufferedReader(new FileReader(fileName));
            while ((line = reader.readLine()) != null) {
                // Empty lines are skipped, so they never appear in the collected stack text.
                if (TextUtils.isEmpty(line))
                    continue;

                if (anrHeaderPattern.matcher(line).matches()) {
                    // Splitting "----- pid 1234 at D T -----" on single whitespace gives
                    // ["-----","pid","1234","at",D,T,"-----"]. So index 2 is the pid, and indexes
                    // 4 and 5 are the date and the time.
                    String[] tokens = line.split("\\s");
                    if (tokens != null && tokens.length > 0) {
                        String pidString = tokens[2].trim();
                        String timestampString = tokens[4].trim() + " " + tokens[5].trim();
                        pid = Long.valueOf(pidString);
                        // The date and time are parsed as local time with the pattern yyyy-MM-dd
                        // HH:mm:ss.
                        timestamp = dateFormat.parse(timestampString).getTime();
                        // An ANR whose pid and time were already saved is dropped at once, and
                        // nothing more of the file is read.
                        if (hasRecentPid(pid, timestamp)) {
                            return null;
                        }
                        anrInfo = new AnrInfo();
                        // A new header starts a fresh record and buffer. Lines before the first
                        // header are discarded, because appendLine ignores a null buffer.
                        cacheBuffer = new StringBuffer();
                        anrInfo.setTime(timestamp);
                        anrInfo.setPid(pid);
                        appendLine(cacheBuffer, line);

                    }

                } else if (anrEndPattern.matcher(line).matches()) {
                    String[] tokens = line.split("\\s");
                    long endPid = Long.valueOf(tokens[2].trim());
                    appendLine(cacheBuffer, line);
                    // The end line is appended before the check, so the returned trace runs from
                    // the header through the end line inclusive.
                    if (endPid == anrInfo.getPid()) {
                        anrInfo.setStackTrace(cacheBuffer.toString());
                        return anrInfo;
                    } else {
                        return null;
                    }
                } else if (cmdLinePattern.matcher(line).matches()) {
                    String process = extractCmdLine(line);
                    if (anrInfo != null) {
                        anrInfo.setProcess(process);
                    }

                    boolean match = false;

                    // The process matches when its command line contains the app's package name.
                    // For example, "com.example.app:remote" contains "com.example.app". Otherwise
                    // it matches when it contains any one configured filter.
                    if (process.contains(ApmCore.getContext().getPackageName()))
                        match = true;
                    else if (processFilters != null && !processFilters.isEmpty()) {
                        for (String filter : processFilters) {
                            match |= process.contains(filter);
                        }
                    }

                    // break leaves the loop, and the method then returns null.
                    if (!match)
                        break;
                    appendLine(cacheBuffer, line);
                } else {
                    appendLine(cacheBuffer, line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.close(reader);
        }
        return null;
    }

    private String extractCmdLine(String line) {
        String cmdLine = "";
        // indexOf returns -1 when there is no colon, so startIndex is then 0 and the whole trimmed
        // line is returned. For "Cmd line: com.x" the result is "com.x".
        int startIndex = line.indexOf(":") + 1;
        if (startIndex >= 0 && startIndex < line.length()) {
            cmdLine = line.substring(startIndex).trim();
        }
        return cmdLine;
    }
    /**
     * The stored "time" is the ANR header timestamp, not the time of upload. Any failure is
     * printed and nothing is written.
     */
    public static void saveRecentPid(long pid,long timestamp) {
        try {
            JSONArray jsonArray = loadRecentPids();
            if (jsonArray == null) {
                jsonArray = new JSONArray();
            } else {
                JSONArray filterJsonArray = new JSONArray();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = (JSONObject)jsonArray.get(i);
                    long pastTime = jsonObj.getLong("time");
                    long now = System.currentTimeMillis();
                    // An entry is kept only while it is younger than 2 * 60 * 60 * 24 * 1000 =
                    // 172,800,000 ms (two days). This matches the scanner's two-day file age
                    // limit, so files still being scanned keep their entries.
                    if (now - pastTime < 2 * 60 * 60 * 24 * 1000) {
                        filterJsonArray.put(jsonObj);
                    }
                }
                jsonArray = filterJsonArray;
            }
            JSONObject obj = new JSONObject();
            obj.put("time",timestamp);
            obj.put("pid",pid);
            jsonArray.put(obj);

            // The whole list is written back as one JSON string under the same key that
            // hasRecentPid and loadRecentPids read.
            SpHelper.putString(ApmCore.getContext(), "sp_key_recent_pids", jsonArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void appendLine(StringBuffer buffer,String line) {
        if (buffer != null)
            buffer.append(line).append("\n");
    }

    // true if this pid and time were already stored as uploaded
    private boolean hasRecentPid(long pid,long timestamp) {
        try {
            String recentPids = SpHelper.getString(context,"sp_key_recent_pids","");
            if (TextUtils.isEmpty(recentPids))
                return false;
            JSONArray jsonArray = new JSONArray(recentPids);
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObj = (JSONObject)jsonArray.get(i);
                    long p = jsonObj.getLong("pid");
                    long t = jsonObj.getLong("time");

                    if (pid == p && t == timestamp) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when nothing is stored or the stored text is not a JSON array. saveRecentPid
     * then starts a new list, so any old entries are replaced.
     */
    private static JSONArray loadRecentPids() {
        String recentPids = SpHelper.getString(ApmCore.getContext(),"sp_key_recent_pids","");
        if (!TextUtils.isEmpty(recentPids)) {
            try {
                return new JSONArray(recentPids);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return null;
    }
}
