package com.qihoo360.mobilesafe.authguidelib.entity;

import java.util.Map;

/**
 * Default statuses of auth codes on one ROM version (the adapters' report hit code): each entry
 * replaces that adapter's built-in default for the code.
 */
public class DefaultStatusEntity {
    private final int mRomId;
    private final Map<Integer, Integer> mStatusMap;

    public DefaultStatusEntity(int romId, Map<Integer, Integer> statusMap) {
        mRomId = romId;
        mStatusMap = statusMap;
    }

    public int getRomId() {
        return mRomId;
    }

    public Map<Integer, Integer> getStatusMap() {
        return mStatusMap;
    }
}
