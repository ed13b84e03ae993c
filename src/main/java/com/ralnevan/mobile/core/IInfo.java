/*
 * Declares a serializable contract for objects that load themselves from a JSON object or string,
 * export to JSON or ContentValues, and expose an integer id.
 */
package com.ralnevan.mobile.core;

import android.content.ContentValues;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 目的：对自定义对象的解析支持
 */

public interface IInfo extends Serializable {
    public void parserJson(JSONObject dataJson) throws JSONException;

    public void parserJsonStr(String dataJsonStr) throws JSONException;

    public JSONObject toJson() throws JSONException;

    public ContentValues toContentValues();

    public int getId();
}
