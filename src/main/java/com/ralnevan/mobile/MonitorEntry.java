/*
 * Holds one monitor record (src, sign, args, stack) on top of BaseInfo and converts it to and from
 * JSON and ContentValues. In both forms args is kept as a JSON array, so MonitorStorage can
 * rebuild it with toArgArray.
 */
package com.ralnevan.mobile;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonitorEntry extends BaseInfo{
    public String src;
    public String sign;
    public Object[] args;
    public String stack;

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson()
                .put("src", src)
                .put("sign", sign)
                .put("args", toJsonArray(args))
                .put("stack", stack);
    }

    public MonitorEntry(int type){
        super();
        this.type = type;
    }

    public MonitorEntry(){
        this(-1);
    }

    @Override
    public void parserJsonStr(String str) throws JSONException {
        JSONObject jsonObject = new JSONObject(str);
        parserJson(jsonObject);
    }

    @Override
    public void parserJson(JSONObject object) throws JSONException {
        // getString and getJSONArray throw JSONException when a key is missing, so all four keys
        // are required. Fields assigned before the failing key keep their new values.
        this.src = object.getString("src");
        this.sign = object.getString("sign");
        JSONArray array = object.getJSONArray("args");
        this.args =  toArgArray(array);
        this.stack = object.getString("stack");
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("src", src);
        contentValues.put("sign", sign);
        // args is stored as the text of a JSON array, to match the args column of MonitorSchema.
        contentValues.put("args", toJsonArray(args).toString());
        contentValues.put("stack", stack);
        return contentValues;
    }
    static JSONArray toJsonArray(Object[] objects){
        JSONArray array = new JSONArray();
        // A null array becomes an empty JSON array, so after a round trip null args come back as a
        // zero-length array.
        if(objects != null) {
            for (Object object : objects) {
                array.put(object);
            }
        }

        return array;
    }

    static Object[] toArgArray(JSONArray array) throws JSONException {
        // An empty JSON array yields a zero-length result. Each element keeps the type org.json
        // gave it when parsing.
        Object[] objects = new Object[array.length()];
        for (int i = 0; i < array.length(); i++) {
            objects[i] = array.get(i);
        }
        return objects;
    }
}
