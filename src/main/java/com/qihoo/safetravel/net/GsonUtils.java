/*
 * Converts between JSON text, JSON objects, arbitrary objects and typed beans, creating a new Gson
 * instance on every call. Each converter returns null for missing input. Because exceptions are
 * caught and only printed, a failed parse also returns null. The cast to T is unchecked, so a
 * mismatch between the requested class and the caller's variable shows up at the caller instead of
 * here.
 */
package com.qihoo.safetravel.net;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

import org.json.JSONObject;

public class GsonUtils {

	/**
	 * 从服务端返回的json串中获取对象
	 */
    public static <T> T getFromStr(Class<?> clazz, String serverData) {
		T ret = null;
		try {
			if (TextUtils.isEmpty(serverData) || clazz == null)
				return null;
			Gson gson = new Gson();
			ret = (T) gson.fromJson(serverData, clazz);
			if (ret == null) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
    
    public static <T> T getFromObj(Class<?> clazz, Object serverData) {
		T ret = null;
		try {
			if (serverData == null || serverData == null)
				return null;
			Gson gson = new Gson();
			// Serializing and then parsing reshapes a loosely typed object, such as a map, into
			// clazz by matching JSON field names.
			ret = (T) gson.fromJson(gson.toJson(serverData), clazz);
			if (ret == null) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
    
    /**
     * 从服务端返回的json串中获取对象
     */
    public static <T> T getFromJsonObj(Class<?> clazz, JSONObject serverData) {
        T ret = null;
        try {
            if(serverData!=null){
            	Gson gson = new Gson();
            	ret = (T) gson.fromJson(serverData.toString(), clazz);
            	if (ret == null) {
            		return null;
            	}
            }else{
            	return null;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    public static String objToStr(Object object) {
		String ret = null;
		try {
			if (object == null)
				return null;
			Gson gson = new Gson();
			ret = gson.toJson(object);
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
    
    /**
	 * 将HashMap类型转换成String
	 */
	public static <T, K> String convertHashMapToString(HashMap<T, K> hashMap) {
		// The anonymous subclass is how TypeToken records a generic type for Gson to use.
		Type type = new TypeToken<HashMap<T, K>>() {
		}.getType();
		return new Gson().toJson(hashMap, type);
	}
}
