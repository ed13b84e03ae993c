/*
 * Subclasses give the table name and the query. insert is shared and goes through the content
 * resolver, so it needs ApmCore's context set and the table listed in ApmProvider.
 */
package com.ralnevan.mobile;

import android.net.Uri;

import com.ralnevan.mobile.core.IInfo;

import java.util.List;

/**
 * Reads and writes one table through the monitor's content provider.
 */
public abstract class BaseStorage implements DataStore {

    public abstract String getTableName();

    @Override
    public abstract List<IInfo> query(String whereString);

    public Uri getUri() {
        return ApmProvider.getContentUri(getTableName());
    }

    /**
     * Writes the record's values as a new row. A failure is logged and gives null, so that
     * monitoring never breaks the monitored call.
     */
    @Override
    public Uri insert(IInfo info) {
        try {
            // The catch also covers the IllegalArgumentException ApmProvider throws for an unknown
            // table and the NullPointerException that comes when ApmCore has no context yet.
            return ApmCore.getContext().getContentResolver().insert(getUri(), info.toContentValues());
        } catch (Exception e) {
            ApmLog.debug("apm_debug", "TableStorage", getTableName() + "; " + e.toString());
            return null;
        }
    }
}
