/*
 * Turns a base host, a path and a parameter map into one GET URL, then fetches it on a new thread
 * per call and delivers a parsed SearchResult through a caller-supplied Handler. A fetch signs the
 * URL (when enabled), reads the whole body as UTF-8 and releases the stream. The background thread
 * retries once on an empty body, then chooses a result code: 1005 when cancelled, the HTTP status
 * or 1 on failure, or 0 with parsed JSON. The cancelled flag is set from outside and checked after
 * the fetch, so cancel never interrupts a request in progress but discards its body.
 */
package com.norbelix.mobile.lbs.search;

import android.os.Handler;
import android.text.TextUtils;

import com.norbelix.mobile.lbs.appfactory.QHSDKHelper;
import com.norbelix.mobile.lbs.location.SignatureUtil;
import com.norbelix.mobile.lbs.location.ap.Util;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class SearchClient
{
	interface ResultCallback {
		void onResult(SearchResult result);
	}

    /**
     * Static, so a change applies to every later request; it is passed to the HTTP stream as its
     * timeout.
     */
    public static int timeoutMillis = 10 * 1000;

    private static boolean signatureEnabled = true;

    private boolean cancelled = false;
    
    private String url;
    private QHSDKHelper.HTTPStream httpStream = null;
    
    public SearchClient(String host, String path, Map<String, String> params) {
    	StringBuilder urlstr = new StringBuilder(host);
    	urlstr.append(path);
    	boolean bfirst = true;
    	// If host or path already carries a query, parameters continue with "&" instead of opening
    	// a new "?".
    	if (path.contains("?") || host.contains("?")) {
    		bfirst = false;
    	} else {
    		urlstr.append("?");
    	}
		Iterator<Entry<String, String>> iterator = params.entrySet().iterator();
		while(iterator.hasNext()) {
			Entry<String, String> entry = iterator.next();
             // Null values are skipped so no key=null pair is written; keys are appended without
             // encoding.
             if(entry.getValue() == null) {
                 continue;
             }
             if(bfirst == false) {
            	 urlstr.append("&");
             }
            urlstr.append(entry.getKey()).append("=");
            urlstr.append(URLEncoder.encode(entry.getValue()));
            bfirst = false;
		}
		url = urlstr.toString();
	}

    public void cancel() {
        cancelled = true;
    }
    
    public boolean isCancel() {
    	return cancelled;
    }

    public void asyncGet(Handler handler , ResultCallback callback) {
    	asyncGet(handler, callback, 0);
    }
    
    public void asyncGet(final Handler handler, final ResultCallback callback, final int page) {
        try {
        	new Thread() {
        		@Override
        		public void run() {
        			try {
        				String result = getSearchResult();
        				// A null or empty body triggers exactly one more full request; the second
        				// answer is used whatever it is.
        				if( TextUtils.isEmpty(result)) {
        					result = getSearchResult();
        				}
                        final SearchResult searchResult = new SearchResult();
                        if(isCancel()) {
                            searchResult.parse(null, 1005, null, page);
                        } else if(statusCode >= 400 || result == null) {
                            searchResult.parse(null, result == null ? 1 : statusCode, null, page);
                        } else {
                            try {
                                JSONTokener localJSONTokener = new JSONTokener(result);
                                JSONObject content = (JSONObject) localJSONTokener.nextValue();
                                searchResult.parse(localJSONTokener, 0, content, page);
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Posting moves the callback onto the Handler's thread; any exception the
                        // callback throws is only printed, so the worker thread always finishes.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    callback.onResult(searchResult);
                                } catch(Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        });
        			} catch (Throwable e) {
        				e.printStackTrace();
        			}
        		}
        	}.start();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Updated only after connect succeeds, so it holds the status of the last connected attempt.
     */
    int statusCode = 200;
    public String getSearchResult() {
	    // each try signs the plain url: a retry must not sign the signed one again
	    String url = this.url;
	    if (signatureEnabled) {
	    	url = SignatureUtil.instance.signature(url);
	    }
	    if (Util.isDebug()) {
	    	System.out.println("req:"+url);
	    	Util.d("req:"+url);
	    }

		String ans = null;
		try {
			StringBuffer error = new StringBuffer();
			int[] code = new int[1];
			// Status code and error text come back through the array and buffer arguments.
			httpStream = QHSDKHelper.createHTTPStream(url, false, null, "", timeoutMillis, code, error, 3, "GET");
			if (httpStream == null) return null;
			if (!httpStream.connect()) return null;
			statusCode = code[0];
			
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
	        byte[] buffer = new byte[1024];
	        while (true) {
	            // Reads 1024-byte chunks until -1, collecting raw bytes so multi-byte UTF-8
	            // characters split across chunks decode correctly at the end.
	            int m = httpStream.read(buffer, buffer.length);
	            if (m == -1) {
					break;
				} else {
					ba.write(buffer, 0, m);
				}
			}
			ans = ba.toString("UTF-8");
			if (Util.isDebug()) {
				System.out.println("req:" + ans);
				Util.d("res:" + ans);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			Util.d(e.getMessage() + ": " + url);
		} finally {
			// Released on every path, including errors after connect.
			if (httpStream != null) {
				httpStream.release();
			}
		}
		// Checked after the read finishes, so a cancelled request still runs to completion but
		// returns null.
		if (cancelled) {
			ans = null;
		}
		return ans;
    }

    private String streamToString(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuffer buffer = new StringBuffer();
        String line = null;
        while ((line = reader.readLine()) != null) {
        	// Stops reading at the first line after cancel and returns null instead of partial
        	// text.
        	if (cancelled) return null;
            buffer.append(line);
        }
        return buffer.toString();
    }
    
}
