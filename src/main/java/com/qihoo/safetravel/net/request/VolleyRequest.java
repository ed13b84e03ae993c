/*
 * Sends HTTP requests through one shared Volley queue and reports each outcome to the caller's
 * callback as a VolleyResponse. The public get, getExtra and post methods first check connectivity
 * through RequestConfig. If that check fails, they report a network error at once and queue
 * nothing. Otherwise they build the URL or form fields and hand off to the private _get or _post,
 * which attach headers, the policy from getRetryPolicy and listeners that wrap the Volley result.
 * Every queued request uses the POST method, including those built by the _get variants.
 */
package com.qihoo.safetravel.net.request;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.qihoo.magic.logcat.LogUtils;
import com.qihoo.safetravel.encrypt.AesCBC;
import com.qihoo.safetravel.net.callbacks.LrCallback;
import com.qihoo.safetravel.net.callbacks.NetStatus;
import com.qihoo.safetravel.net.callbacks.VolleyRequestCallback;
import com.qihoo.safetravel.net.callbacks.VolleyResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class VolleyRequest {
	
	private String TAG = VolleyRequest.class.getSimpleName();
	private static VolleyRequest self;
	public static int RequestSuccess = 100000;
	private Context mContext;
	
	private RequestQueue mQueue;
	private VolleyRequest(Context context) {
		mContext = context;
		mQueue = Volley.newRequestQueue(mContext);
	}
	
	/**
	 * Returns null for a null context. Otherwise the first call creates the instance and its
	 * queue, and every later call returns that same instance whatever context it passes.
	 */
	public static VolleyRequest getInstance(Context context) {
		if (null == context) {
			return null;
		}
		if (null == self) {
			synchronized (VolleyRequest.class) {
				self = new VolleyRequest(context);
			}
		}
		return self;
	}
	
	/**
	 * Any query parameters must already be in url, because no form fields are attached. A success
	 * reports the tag, the status and the raw body. An error also carries the URL and the Volley
	 * error message.
	 */
	private void _get(final String url,final String tag, final LrCallback callback) {
		log(TAG, url);
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (null != callback) {
					VolleyResponse lrResponse = new VolleyResponse();
					lrResponse.tag = tag;
					lrResponse.status = NetStatus.NetworkSuccess;
					lrResponse.setData(response);
					callback.onFinish(lrResponse);
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (null != callback) {
					VolleyResponse lrResponse = new VolleyResponse();
					lrResponse.tag = tag;
					lrResponse.url = url;
					lrResponse.status = NetStatus.NetworkError;
					lrResponse.message = error.getMessage();
					callback.onFinish(lrResponse);
				}
			}
		};
		StringRequest request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
			@Override
			public Map<String, String> getHeaders() {
				return RequestConfig.getHeaders();
			}
		};
		request.setRetryPolicy(getRetryPolicy());
		mQueue.add(request);
	}
	
	/**
	 * Follows the same flow as the LrCallback variant but delivers through call(). Every response
	 * body is logged together with its URL, and errors also print their stack trace.
	 */
	private void _get(final String url, final String tag, final VolleyRequestCallback<VolleyResponse> callback) {
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.e(TAG, url + ":" + response);
				if (null != callback) {
					VolleyResponse lrResponse = new VolleyResponse();
					lrResponse.tag = tag;
					lrResponse.url = url;
					lrResponse.status = NetStatus.NetworkSuccess;
					lrResponse.setData(response);
					callback.call(lrResponse);
					
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				
				if (null != callback) {
					VolleyResponse lrResponse = new VolleyResponse();
					lrResponse.tag = tag;
					lrResponse.url = url;
					lrResponse.status = NetStatus.NetworkError;
					lrResponse.message = error.getMessage();
					callback.call(lrResponse);
				}
			}
		};
		StringRequest request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
			@Override
			public Map<String, String> getHeaders() {
				return RequestConfig.getHeaders();
			}
		};
		request.setRetryPolicy(getRetryPolicy());
		mQueue.add(request);
	}
	
	/**
	 * The sent map is echoed in dataSent on both success and error, so the callback can tell which
	 * payload a reply belongs to.
	 */
	private void _post(final String url,final String tag, final Map<String, Object> data,
                       final VolleyRequestCallback callback) {
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (null != callback) {
					VolleyResponse lrResponse = new VolleyResponse();
					lrResponse.tag = tag;
					lrResponse.url = url;
					lrResponse.dataSent = data;
					lrResponse.status = NetStatus.NetworkSuccess;
					lrResponse.setData(response);
					callback.call(lrResponse);
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (null != callback) {
					VolleyResponse lrResponse = new VolleyResponse();
					lrResponse.tag = tag;
					lrResponse.url = url;
					lrResponse.dataSent = data;
					lrResponse.status = NetStatus.NetworkError;
					lrResponse.message = error.getMessage();
					callback.call(lrResponse);
				}
			}
		};
		StringRequest request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
			@Override
			protected Map<String, String> getParams() {
				// form fields: strings as they are, "data" as JSON when it is the nested map
				Map<String, String> fields = new HashMap<>();
				// Volley calls this when it builds the body. A null value fails the instanceof
				// test and becomes Gson's "null" text, while an encrypted payload is a String and
				// passes through unchanged.
				for (Map.Entry<String, Object> e : data.entrySet())
					fields.put(e.getKey(), e.getValue() instanceof String ? (String) e.getValue() : new Gson().toJson(e.getValue()));
				return fields;
			}

			@Override
			public Map<String, String> getHeaders() {
				return RequestConfig.getDefaultParams();
			}
		};
		request.setRetryPolicy(getRetryPolicy());
		mQueue.add(request);
	}
	
	/**
	 * Invokes the callback synchronously on the caller's thread, with no message, because no
	 * request was ever queued.
	 */
	private void callNetworkError(String tag, String url, Map<String, Object> data, LrCallback callback) {
		VolleyResponse resp = new VolleyResponse();
		resp.tag = tag;
		resp.url = url;
		resp.dataSent = data;
		resp.status = NetStatus.NetworkError;
		callback.onFinish(resp);
	}

	private void callNetworkError(String tag, String url, Map<String, Object> data, VolleyRequestCallback<VolleyResponse> callback) {
		VolleyResponse resp = new VolleyResponse();
		resp.tag = tag;
		resp.url = url;
		resp.dataSent = data;
		resp.status = NetStatus.NetworkError;
		callback.call(resp);
	}
	
	public void get(String url, Map<String, Object> data, final String tag, final LrCallback callback) {
		if (!RequestConfig.isNetworkOkWithAlert(mContext)) {
			callNetworkError(tag, url, data, callback);
			return;
		}
		Map<String, String> fixedParams = RequestConfig.getInstance().getDefaultParams();
		if (null != fixedParams && fixedParams.size() > 0) {
			// Default params are written into the caller's own map, so the caller sees them
			// afterwards, and a default replaces any caller entry with the same key.
			data.putAll(fixedParams);
		}
		if (data != null && data.size() > 0) {
			// Assumes url has no query yet. For example, url "u" with data {a=1} becomes "u?"
			// followed by map2QueryString's text for that map.
			url = url + "?" + RequestUtils.map2QueryString(data);
		}
		_get(url, tag, callback);
	}

	public void get(String url, Map<String, Object> data, final String tag, final VolleyRequestCallback<VolleyResponse> callback) {
		if (!RequestConfig.isNetworkOkWithAlert(mContext)) {
			callNetworkError(tag, url, data, callback);
			return;
		}

		Map<String, String> fixedParams = RequestConfig.getInstance().getDefaultParams();
		if (null != fixedParams && fixedParams.size() > 0) {
			data.putAll(fixedParams);
		}
		if (data != null && data.size() > 0) {
			url = url + "?" + RequestUtils.map2QueryString(data);
		}
		_get(url, tag, callback);
	}

	/**
	 * Sends url exactly as given, with no default params or query string. Here data only feeds the
	 * error response.
	 */
	public void getExtra(String url, Map<String, Object> data, final String tag, final VolleyRequestCallback<VolleyResponse> callback) {
		if (!RequestConfig.isNetworkOkWithAlert(mContext)) {
			callNetworkError(tag, url, data, callback);
			return;
		}
		_get(url, tag, callback);
	}

    public void post(final String url, final Map<String, Object> data, final String tag, final VolleyRequestCallback callback) {
        post(url, data, tag, callback, null);
    }

    /**
     * Only an explicit Boolean false under "needSec" sends data as a plain nested map. A missing
     * key or true sends it as AES-CBC encrypted JSON. Either way it ends up under "data" in
     * confParams. Any exception is reported to the callback as a network error.
     */
    public void post(final String url, final Map<String, Object> data, final String tag, final VolleyRequestCallback callback, Map<String, String> header) {
		//判断是否有网络和网络类型
		try {
			if (!RequestConfig.isNetworkOkWithAlert(mContext)) {
				callNetworkError(tag, url, data, callback);
				return;
			}
			final Map<String, String> basicInfo = RequestConfig.getInstance().getDefaultInfo();
			// Every later entry is written into the map returned by getQidToken, and that map
			// becomes the full set of form fields.
			Map<String,Object> confParams = RequestConfig.getInstance().getQidToken();
			//判断 是否需要加密
			if (null!=data.get("needSec")&&!(boolean)data.get("needSec")) {
				if (basicInfo != null && basicInfo.size() > 0) {
					confParams.putAll(basicInfo);
				}
				// basicInfo was merged first, so "data" replaces any basicInfo entry of that name.
				// The nested map still holds its needSec entry.
				confParams.put("data", data);
				// This JSON is only logged. The body actually sent is built later by _post's
				// getParams, which uses a plain Gson.
				String dataJson = new GsonBuilder().enableComplexMapKeySerialization().create().toJson(confParams);
				LogUtils.p("dataJson",dataJson);
			}else {
				if (basicInfo != null && basicInfo.size() > 0) {
					confParams.putAll(basicInfo);
				}
				String dataJson = new GsonBuilder().enableComplexMapKeySerialization().create().toJson(data);
				try {
					// The JSON is logged URL-decoded for readability. A malformed percent sequence
					// makes decode throw IllegalArgumentException, and then the raw JSON is logged
					// instead.
					LogUtils.p("dataJson", URLDecoder.decode(dataJson,"UTF-8"));
				} catch (IllegalArgumentException decodeError) {
					LogUtils.p("dataJson", dataJson);
				}
				confParams.put("data", AesCBC.encrypt(dataJson));
			}
			// Header entries are merged last and become form fields, not HTTP headers. They
			// therefore override any token, basicInfo or "data" entry with the same key.
			if(header != null)
				confParams.putAll(header);
			_post(url, tag, confParams, callback);
		}catch (Exception e){
			e.printStackTrace();
			// Reports the caller's data rather than confParams, so dataSent shows what the caller
			// passed in.
			callNetworkError(tag, url, data, callback);
		}
	}
	
	private void log(String tag,String param){
	}
	
	/**
	 * Each call builds a fresh policy with a fixed 5000 ms timeout and a retry count of 0. retry
	 * rethrows, so the first timeout ends the request and the error reaches the error listener.
	 */
	public RetryPolicy getRetryPolicy(){
		RetryPolicy retryPolicy = new RetryPolicy() {
			
			@Override
			public int getCurrentTimeout() {
				return 5000;
			}
			
			@Override
			public int getCurrentRetryCount() {
				return 0;
			}
			
			@Override
			public void retry(VolleyError error) throws VolleyError {
				error.printStackTrace();
				throw error;
			}
		};
		return retryPolicy;
	}
}
