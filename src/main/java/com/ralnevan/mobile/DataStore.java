/*
 * Implemented by BaseStorage, which writes through ApmProvider; query takes a where clause as a
 * string.
 */
package com.ralnevan.mobile;

import android.net.Uri;

import com.ralnevan.mobile.core.IInfo;

import java.util.List;

/**
 * Where a module's records are written and read back.
 */
public interface DataStore {
    public Uri insert(IInfo info);

    public List<IInfo> query(String selection);
}
