/*
 * Sends HTTP GET and POST requests with 30-second connect and read timeouts, routing them through
 * a fixed port-80 proxy when the active mobile network's extra info names a listed APN marker.
 * Each response body is buffered before the client's connection manager is shut down, so callers
 * can still read it afterwards. queryJson builds on doPost, optionally DES-encrypting the request
 * and decrypting the reply, with Base64 around each. postFileToUrl sends text fields and files as
 * a multipart upload, and on a zero errno with the upload_log preference set it deletes every file
 * in the log directory. Connectivity checks and a sysfs read of the wlan0 MAC address complete the
 * class.
 */
package com.qihoo.magic.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.ralnevan.mobile.core.job.net.i.QHC;
import com.qihoo.magic.Env;
import com.qihoo.magic.exception.HttpException;
import com.qihoo.magic.logcat.LogFileUtils;
import com.qihoo.magic.logcat.LogUtils;
import com.qihoo.safetravel.avtivity.feedback.FilePart;
import com.qihoo.safetravel.avtivity.feedback.MultipartEntity;
import com.qihoo.safetravel.avtivity.feedback.Part;
import com.qihoo.safetravel.avtivity.feedback.RetData;
import com.qihoo.safetravel.avtivity.feedback.StringPart;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.qihoo360.mobilesafe.utils.basic.ContextHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class contains some useful methods for network operations
 */
public final class NetUtils {
	private static final String TAG = NetUtils.class.getSimpleName();
	private static final boolean DEBUG_LOG = true;
	
	/**
	 * Milliseconds, so 30 seconds; doGet and doPost use it for both the connection timeout and the
	 * socket timeout.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * Returns null rather than a host when getApnProxy yields an empty string, so a null result
	 * means no proxy should be set.
	 */
	public static HttpHost getApnProxyHost(Context context) {
		final String proxy = getApnProxy(context);
		if (!TextUtils.isEmpty(proxy)) {
			return new HttpHost(proxy, 80);
		}
		return null;
	}

	/**
	 * Never returns null: the result is an empty string when there is no active network, the
	 * network is not mobile, or its extra info contains none of the markers, matched as
	 * case-insensitive substrings.
	 */
	public static String getApnProxy(Context context) {
	    
		ConnectivityManager cm = (ConnectivityManager) ContextHelper.getSystemService(context, Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		String proxyAddress = "";

		if (networkInfo == null) return proxyAddress;
		
		int type = networkInfo.getType();
		
		if (type == ConnectivityManager.TYPE_MOBILE) {
			String extraInfo = networkInfo.getExtraInfo();
			if (extraInfo != null) {
				// Lowercasing first means upper-case extra info such as "CMWAP" still matches the
				// markers below.
				extraInfo = extraInfo.toLowerCase();
				if (extraInfo.indexOf("cmwap") != -1
						|| extraInfo.indexOf("3gwap") != -1
						|| extraInfo.indexOf("uniwap") != -1) {
					return "10.0.0.172";
				}
				if (extraInfo.indexOf("ctwap") != -1) {
					return "10.0.0.200";
				}
			}
		}
		return proxyAddress;
	}

	/**
	 * Parameter values are URL-encoded in charset but keys are appended as given; returns null if
	 * anything throws before execute returns. The finally block shuts down the connection manager
	 * of any client, including one passed in, so that client cannot be reused after the call.
	 */
	public static HttpResponse doGet(Context context, String url, Map<String, String> params, String charset, HttpClient client) {
		Log.i(TAG, "doGet:" + url);

		HttpRequestBase request = null;
        HttpResponse values = null;
        if (null == client) {
            client = new DefaultHttpClient();
        }
        try {
			StringBuilder sb = new StringBuilder();
			// The '?' is always added, so null or empty params leave a trailing '?'; with params
			// {a:"1 2"} and UTF-8 the URL becomes url?a=1+2 once the last '&' is removed below.
			sb.append(url).append("?");
			if((null != params) && (0 != params.size())) {
				Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					sb.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), charset));
					sb.append("&");
				}
				sb.deleteCharAt(sb.length()-1);
			}
			request = new HttpGet(sb.toString());
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

			String proxy = getApnProxy(context);

			if (!TextUtils.isEmpty(proxy)) {
				HttpHost proxyHost = new HttpHost(proxy, 80);
				ConnRouteParams.setDefaultProxy(httpParams, proxyHost);
			}
		    request.setParams(httpParams);
			values = QHC.execute(client, request);
			// read the body now: the finally block below shuts the connection down
			if (null != values.getEntity())
				values.setEntity(new BufferedHttpEntity(values.getEntity()));
			return values;
		} catch (Exception e) {
            // Aborting releases the half-used connection before the finally block shuts the
            // manager down.
            if (null != request)
                request.abort();
			Log.e(TAG, "", e);
        } finally {
            if (null != client) {
                client.getConnectionManager().shutdown();
            }
        }
		// Reached only after an exception, returning whatever values held then: null if execute
		// never returned.
		return values;
	}

	/**
	 * The request JSON is sent as UTF-8 bytes, or as the Base64 (NO_WRAP) of their DES encryption
	 * when encrypt_pkey is non-null. Any JSON, IO or HTTP error yields null, as does a null result
	 * from decryption.
	 */
	public static JSONObject queryJson(Context context, String url, JSONObject request, byte[] encrypt_pkey, byte[] decrypt_pkey) {
        if (Env.DEBUG_LOG)
            Log.d(TAG, "query json request: " + request.toString());

		HttpResponse response = null;
        JSONObject reply = null;
		try {
			byte[] data = request.toString().getBytes("UTF-8");
            if (null != encrypt_pkey)
                data = Base64.encode(desEncrypt(data, encrypt_pkey), Base64.NO_WRAP);
			response = doPost(context, url, data, null);
			// A non-null result is thrown and caught below, so the method returns null for that
			// response.
			HttpException exception = HttpException.makeException(response);
            if (null != exception)
                throw exception;
            String content_charset = EntityUtils.getContentCharSet(response.getEntity());
            byte[] buffer = EntityUtils.toByteArray(response.getEntity());
            // Undoes the sender-side wrapping in reverse order, Base64-decoding first and then
            // DES-decrypting; desDecrypt returns null on failure, which the next check turns into
            // a null reply.
            if (null != decrypt_pkey)
                buffer = desDecrypt(Base64.decode(buffer, Base64.NO_WRAP), decrypt_pkey);
            if (null == buffer)
                return reply;
            // Falls back to UTF-8 when the response declares no charset.
            String result = new String(buffer, null == content_charset ? "UTF-8" : content_charset);
            if (Env.DEBUG_LOG)
                Log.d(TAG, "query json result: " + result);
			reply = new JSONObject(result);
		} catch (JSONException e) {
        } catch (IOException | HttpException e) {
        }
        return reply;
	}

	/**
	 * Uses the same timeouts, proxy choice, buffering and client shutdown as doGet; the body is
	 * sent as the raw bytes given.
	 */
	public static HttpResponse doPost(Context context, String url, byte[] data, HttpClient client) {
		Log.i(TAG, "doPost:" + url);

		HttpRequestBase request = null;
        HttpResponse values = null;
        if (null == client) {
            client = new DefaultHttpClient();
        }
        try {
			request = new HttpPost(url);

			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

			String proxy = getApnProxy(context);

			if (!TextUtils.isEmpty(proxy)) {
				HttpHost proxyHost = new HttpHost(proxy, 80);
				ConnRouteParams.setDefaultProxy(httpParams, proxyHost);
			}
			request.setParams(httpParams);
			((HttpPost) request).setEntity(new ByteArrayEntity(data));
			values = QHC.execute(client, request);
			// read the body now: the finally block below shuts the connection down
			if (null != values.getEntity())
				values.setEntity(new BufferedHttpEntity(values.getEntity()));
			return values;
		} catch (Exception e) {
            if (null != request)
                request.abort();
			Log.e(TAG, "", e);
		} finally {
            if (null != client) {
                client.getConnectionManager().shutdown();
            }
        }
		return values;
	}

	/**
	 * Checks every network that getAllNetworkInfo reports, not only the active one, so any
	 * connected interface returns true.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager conn =
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null != conn) {
			NetworkInfo[] netInfos = conn.getAllNetworkInfo();
			if (null != netInfos) {
				for (NetworkInfo info : netInfos) {
					if (info.isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * An exception from getNetworkInfo is treated as Wi-Fi not connected.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager conn =
				(ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = null;
		try{
		netInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}catch(Exception e){
		}
		return  netInfo != null && netInfo.isConnected();
	}
	
	/**
	 * Returns null when the sysfs file is missing, not a regular readable file, reports 64 KiB or
	 * more available, reads no bytes, or throws; trim removes the trailing newline.
	 */
	public static String getMacAddress() {
		String address = null;
		FileInputStream in = null;
		try {
			File file = new File("/sys/class/net/wlan0/address");
			if (file.exists() && file.isFile() && file.canRead()) {
				try {
					in = new FileInputStream(file);
					if(in.available() < 64*1024){
						byte[] bytes = new byte[in.available()];
						if (in.read(bytes) > 0){
							address = new String(bytes).trim();
						}
					}
				} catch (IOException e) {
					if (Env.DEBUG_LOG) {
						Log.e(TAG, "", e);
					}
				}
			}
		} finally{
			IoUtils.close(in);
		}
		return address;
	}

	/**
	 * DESKeySpec takes the first 8 bytes of key and throws on a shorter key; any exception,
	 * including that one, makes the method return null. Plain "DES" uses the provider's default
	 * mode and padding, so desDecrypt must resolve the same transformation to reverse it.
	 */
	public static byte[] desEncrypt(byte[] input, byte[] key) {
	    byte[] result = null;

	    try {
	        SecureRandom random = new SecureRandom();
	        DESKeySpec desKey = new DESKeySpec(key);
	        SecretKeyFactory key_factory = SecretKeyFactory.getInstance("DES");
	        SecretKey secure_key = key_factory.generateSecret(desKey);
	        Cipher cipher = Cipher.getInstance("DES");
	        cipher.init(Cipher.ENCRYPT_MODE, secure_key, random);

	        result = cipher.doFinal(input);
	    } catch (Exception e) {
	    }

	    return result;
	}

	/**
	 * Mirrors desEncrypt; a wrong key or bad padding surfaces as an exception and a null result.
	 */
	public static byte[] desDecrypt(byte[] input, byte[] key) {
	    byte[] result = null;

	    try {
	        SecureRandom random = new SecureRandom();
	        DESKeySpec desKey = new DESKeySpec(key);
	        SecretKeyFactory key_factory = SecretKeyFactory.getInstance("DES");
	        SecretKey secure_key = key_factory.generateSecret(desKey);
	        Cipher cipher = Cipher.getInstance("DES");
	        cipher.init(Cipher.DECRYPT_MODE, secure_key, random);

	        result = cipher.doFinal(input);
	    } catch (Exception e) {
	    }

	    return result;
	}

	/**
	 * Text params become UTF-8 string parts, log files are included only when isUploadLog is true,
	 * and image files are always included; entries that are not existing regular files are
	 * skipped. Each upload name is the current millisecond count, an underscore and the file name,
	 * such as 123_app.log. The returned RetData keeps its default fields unless a 200 response
	 * carries a JSON body.
	 */
	public static RetData postFileToUrl(Context context, String postUrl, HashMap<String, String> textParams,
	                                    HashMap<String, File> paramsFile, HashMap<String, File> imgFilePaths,boolean isUploadLog) {
	    List<Part> params = new ArrayList<Part>();
	    if (textParams != null) {
			for (String key : textParams.keySet()) {
				params.add(new StringPart(key, textParams.get(key), "UTF-8"));
			}
		}
	    if(paramsFile != null&&isUploadLog) {
	    	for (String fp : paramsFile.keySet()) {
				File file = paramsFile.get(fp);
				if(!file.exists() || !file.isFile()) {
					continue;
				}
				try {
					String name = String.format("%s_%s", System.currentTimeMillis(), file.getName());
					params.add(new FilePart(fp, name, file));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	    }
		if (imgFilePaths != null) {
			for (String fp : imgFilePaths.keySet()) {
				File file = imgFilePaths.get(fp);
				if(!file.exists() || !file.isFile()) {
					continue;
				}
				try {
					LogUtils.p(TAG,"imagepath name="+file.getName());
					String name = String.format("%s_%s", System.currentTimeMillis(), file.getName());
					params.add(new FilePart(fp, name, file));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		RetData data = new RetData();
		
		// The user agent comes from the http.agent system property; the client is closed in
		// finally on every path.
		AndroidHttpClient client = AndroidHttpClient.newInstance(System.getProperty("http.agent"), context);
		try{
			HttpPost postMethod = new HttpPost(postUrl);
            MultipartEntity entity = new MultipartEntity(params.toArray(new Part[params.size()])) {
                @Override
                protected byte[] getMultipartBoundary()
                {
                    // Prefixes "--" to the boundary bytes produced by the superclass.
                    return EncodingUtils.getAsciiBytes("--" + EncodingUtils.getAsciiString(super.getMultipartBoundary()));
                }
            };
            postMethod.setEntity(entity);
			HttpResponse response = QHC.execute(client, postMethod);
			int statusCode = response.getStatusLine().getStatusCode();
			if(statusCode == HttpStatus.SC_OK){
				if(response.getEntity() != null){
					String bodyJson = EntityUtils.toString(response.getEntity(),"UTF-8");
					try{
						JSONObject json = new JSONObject(bodyJson);
						data.errno = json.optInt("errno");
						data.errmsg = json.optString("errmsg");
						// optInt returns 0 when errno is absent, so a JSON body without errno also
						// counts as success here and can trigger log deletion.
						if (data.errno == 0){
							if (Pref.getBoolean("upload_log", false)){
								deleteLogsFile(context);
							}
						}
					}catch(JSONException e){
						//TODO JSON 解析错误
					}
				}
			}else{
				LogUtils.p(TAG, "statusCode = "+statusCode);
			}
		} catch (IOException e1) {
		}finally{
			client.close();
		}
	    return data;
	}
	/**
	 * 删除指定的日志
	 */
	private static void deleteLogsFile(Context context){
		// Deletes each entry of the log directory without recursing; delete results are ignored,
		// so a non-empty subdirectory stays.
		File logsDir = new File(LogFileUtils.getLogFileDir());
		if (logsDir!=null&&logsDir.exists()&&logsDir.isDirectory()){
			File[] files = logsDir.listFiles();

			if (files!=null&&files.length!=0){

				for (int i = 0;i<files.length ;i++) {
						files[i].delete();
				}

			}
		}
	}
}
