/*
 * Holds the shared ANR upload logic. start() builds an AnrTraceParser with the configured process
 * filters. uploadTrace parses one trace file and sends the result to ReportUploader under the
 * "anr" key. A successful upload stores the record's pid and time, so the parser skips that same
 * ANR on later scans. No local storage is created.
 */
package com.ralnevan.mobile;

import android.content.Context;
import android.text.TextUtils;

import com.ralnevan.mobile.core.IInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AnrModuleBase extends BaseModule {
    protected Context context;
    protected AnrTraceParser anrParser;

    public AnrModuleBase(Context context) {
        this.context = context;
    }

    @Override
    public void start() {
        super.start();
        List<String> processFilters = ConfigManager.getInstance().getConfig().anrProcessFilters;
        // The parser exists only after start(), so uploadTrace must not run before it.
        anrParser = new AnrTraceParser(context,processFilters);
    }

    protected void uploadTrace(String traceFile) {
        if (!TextUtils.isEmpty(traceFile)) {
            AnrInfo anrInfo = anrParser.parseTrace(traceFile);
            if (anrInfo != null) {
                Map<String, List<IInfo>> map = new HashMap<>();
                List<IInfo> list = new ArrayList<>();
                list.add(anrInfo);
                map.put("anr", list);
                // The pid and time are saved only when the upload succeeds. A failed upload is not
                // remembered, so the same file is parsed and sent again on the next scan.
                boolean isSuccess = ReportUploader.getInstance().upload(map);
                if (isSuccess) {
                    AnrTraceParser.saveRecentPid(anrInfo.getPid(),anrInfo.getTime());
                }
                ApmLog.log(String.format("anr.upload %s %s %s",
                        traceFile,
                        anrInfo.getProcess(),
                        isSuccess ? "1" : "0"));
            }
        }
    }

    @Override
    protected DataStore createStorage() {
        // ANR records are sent straight from the trace file and never buffered locally.
        return null;
    }

    @Override
    public String getTag() {
        return "anr";
    }
}
