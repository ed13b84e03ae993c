/*
 * Fetches a device's frequently visited places from a remote service and returns them as
 * QLocRec.Loc objects. A constructor first sets up the shared UrlSigner from the manifest, a key,
 * or a key and secret. requestLocations hashes the device ID on the caller's thread, then makes
 * the signed GET on a new thread, parses the JSON list and posts the result to the caller's
 * Handler. The callback gets whatever was parsed before any failure, which may be an empty list.
 */
package com.qihoo.srautosdk;

import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class QOftenLoc {
	public interface Callback {
		void onComplete(List<QLocRec.Loc> list);
	}
	
	/**
	 * The request URL is this prefix followed by the hashed device ID.
	 */
	String baseUrl = "https://api.map.example/oftenloc?key=";
	/**
	 * Ten seconds, passed to BasicRec.request.
	 */
	private static int timeoutMillis = 10000;
    /**
     * When true, the URL goes through UrlSigner.buildSignedUrl before being sent.
     */
    private static boolean useEncoding = true;
    
	private Context appContext;
	private String deviceId;

	public QOftenLoc(Context context) {
		this.appContext = context.getApplicationContext();
		UrlSigner.initFromManifest(context);
	}
	
	public QOftenLoc(Context context,String key) {
		this.appContext = context.getApplicationContext();
		UrlSigner.instance.initWithKey(context,key);
	}
	
	public QOftenLoc(Context context, String appKey, String privateKey) {
		this.appContext = context.getApplicationContext();
		UrlSigner.instance.initWithKeyAndSecret(context, appKey, privateKey);
	}
	
	/**
	 * The hash is cached after the first success; after a failure it stays null and is tried again
	 * on the next call.
	 */
	private String getHashedDeviceId(){
		if(deviceId==null)
		try{
			TelephonyManager tm = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);			
			deviceId = UrlSigner.md5(tm.getDeviceId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deviceId;
	}
	
	public final void requestLocations(final Handler handler,final Callback callback)
	{
		final String hashedDeviceId = getHashedDeviceId();
		new Thread(){
			@Override
			public void run() {
				try {
					String oftenUrl = baseUrl + hashedDeviceId;
					String content = request(oftenUrl);
					final List<QLocRec.Loc> locations = new ArrayList<QLocRec.Loc>();
					if(content!=null){
						try
						{
							JSONTokener jsonParser = new JSONTokener(content);
					        JSONObject jObject = (JSONObject) jsonParser.nextValue();
					        // A response without an "error" field reads as 0 and counts as
					        // success. A missing "list" throws inside the try, which leaves the
					        // result empty.
					        if(jObject.optInt("error")==0)
					        {
							JSONArray list = jObject.optJSONArray("list");
							for (int i = 0; i < list.length(); i++) {
								JSONObject obj = list.getJSONObject(i);
								// Entries parsed before a failing one stay in the result.
								QLocRec.Loc loc = QLocRec.Loc.parse(0,obj,0);
                                locations.add(loc);
							}	
					        }
						}catch (Exception e) {
                            e.printStackTrace();
						}
						
					}
					
					// The callback runs on the Handler's thread, not on the worker thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							try{
							callback.onComplete(locations);
							}catch (Throwable e) {
								e.printStackTrace();
							}
						}
					});
				}catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
    /**
     * Returns the whole response body as one string, or null when there is no response or the
     * request fails. The finally block closes the response on every path.
     */
    final String request(String req){
        String signedReq = null;
        String content = null;
        if (useEncoding) {
            signedReq = UrlSigner.instance.buildSignedUrl(req);
        } else {
            signedReq = req;
        }

        if (UrlSigner.debug) {
            System.out.println("oftenloc req:" + signedReq);
        }
    	HttpResponse2 response = null;
        try {
            StringBuffer responseMsg = new StringBuffer();
            // These are passed to BasicRec.request and not read afterwards.
            int[] status = new int[1];
            
            response = BasicRec.request(signedReq, false, null, "", timeoutMillis, status, responseMsg, 3,"GET");
            if(response!=null){
                InputStream inputStream = response.stream;
                content = readStream(inputStream);
                if (UrlSigner.debug) {
                    System.out.println("oftenloc res:" + content);
                }
                return content;
            }
            return null;
        } catch (Throwable e) {
            e.printStackTrace();
            Log.d("req",signedReq);
            return content;
        } finally {
            if(response!=null)response.close();
        }
    }
    
    /**
     * Reads UTF-8 line by line and joins the lines with no separator, so line breaks in the body
     * are dropped.
     */
    private static String readStream(InputStream is) throws IOException {
        String line;
        StringBuffer resp = new StringBuffer();
        BufferedReader in;
        in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        while ((line = in.readLine()) != null) {
            resp.append(line);
        }

        return resp.toString();
    }

	
}
