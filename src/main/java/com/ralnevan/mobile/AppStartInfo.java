/*
 * Holds one app-start record: a state code plus the id and record time from the base class. It
 * converts to JSON and ContentValues and is read back from JSON. The same "st" key is used as the
 * JSON key and as the database column name.
 */
package com.ralnevan.mobile;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStartInfo extends BaseInfo {

    /**
     * This key is also the column name used by AppStartTable and AppStartStorage, so changing it
     * changes the table schema and the stored rows.
     */
    public static String stateKey = "st";
    private int state;

    public AppStartInfo(int state) {
        // A new record has id -1 and record time 0.
        this(-1, state);
    }

    public AppStartInfo(int id, int state) {
        this(id, 0, state);
    }

    public AppStartInfo(int id, long tr, int state) {
        this.id = id;
        this.state = state;
        recordTime = tr;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson().put(stateKey, state);
    }

    public int getState() {
        return state;
    }

    @Override
    public void parserJsonStr(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        parserJson(jsonObject);
    }

    @Override
    public void parserJson(JSONObject jsonObject) throws JSONException {
        // Only the state is read back; id and record time keep their current values.
        state = jsonObject.getInt(stateKey);
    }

    @Override
    public ContentValues toContentValues() {
        // Only the state column is written. The id and "tr" columns are not set here.
        ContentValues values = new ContentValues();
        values.put(stateKey, state);
        return values;
    }

    @Override
    public String toString() {
        // If JSON building fails, it falls back to the default Object string.
        try {
            return toJson().toString();
        } catch (Exception e) {
            return super.toString();
        }
    }
}
