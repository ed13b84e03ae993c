/*
 * Base for records: subclasses extend the id/tr JSON pair by calling super.toJson(), as NetMetric
 * does. parserJson and toContentValues do nothing here, so a subclass that keeps this
 * toContentValues stores a row holding only the tr stamp the provider adds.
 */
package com.ralnevan.mobile;

import android.content.ContentValues;

import com.ralnevan.mobile.core.IInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record with the two keys every table has: the row id (-1 until stored) and the record time
 * (tr), which the provider stamps when the row is written.
 */
public abstract class BaseInfo implements IInfo {
    protected int id = -1;
    protected int type;
    protected long recordTime;

    @Override
    public int getId() {
        return id;
    }

    public void setRecordTime(long recordTime) {
        this.recordTime = recordTime;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("tr", recordTime);
    }

    @Override
    public void parserJsonStr(String dataJsonStr) throws JSONException {
        // A malformed string throws JSONException from the JSONObject constructor before
        // parserJson runs.
        parserJson(new JSONObject(dataJsonStr));
    }

    @Override
    public void parserJson(JSONObject dataJson) throws JSONException {
    }

    @Override
    public ContentValues toContentValues() {
        return new ContentValues();
    }
}
