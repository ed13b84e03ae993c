/*
 * Sends one HTTP request and returns the response body as a string, or null on any failure. post
 * opens the connection, writes an optional body (gzip-compressed from 8 bytes up) and then reads
 * either the success or the error stream through readStream. gzip builds the compressed body in
 * memory before anything is written, and post disconnects the connection in its finally block once
 * it has been opened.
 */
package com.norbelix.mobile.lbs.location;

import android.os.Build;

import com.norbelix.mobile.lbs.location.ap.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

final class HttpRequest2 {
	
	/**
	 * Shared by every call and applied separately to connecting and to reading, so changing it
	 * affects all later requests.
	 */
	static int timeoutMillis = 10000;
	
	/**
	 * 发送一个请求,params不为空时使用post,长度不小于8字节的数据以gzip压缩后发送
	 * @param url
	 * @param params 需要服务端自己对字节码进行解析的原始请求数据,如果是字符串请求,请传入字符串.getBytes()
	 * @param headers 未使用
	 * @return 请求成功时返回响应内容,否则返回null
	 */
	public static String post(String url, byte[] params, HashMap<String, String> headers) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			
			// The Connection: Close header is added only on API levels 14 through 18.
			if (Build.VERSION.SDK_INT > 13 && Build.VERSION.SDK_INT < 19) {
				con.setRequestProperty("Connection", "Close");
			}
			con.setConnectTimeout(timeoutMillis);
			con.setReadTimeout(timeoutMillis);
			// 写入post内容
			if (params != null) {
				// With a null body no method is set, so the connection's default GET is sent.
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setDoInput(true);
				
				OutputStream os = null;
				try{
					// Bodies under 8 bytes go out unchanged; for example, a 5-byte body is sent
					// raw while a 100-byte body is compressed.
					if (params.length < 8) {
						os = con.getOutputStream();
						os.write(params);
					}else {
						byte[] gzipData = gzip(params);
						// The encoding header must be set before getOutputStream, because opening
						// the output stream connects, and HttpURLConnection rejects new request
						// properties once connected.
						con.setRequestProperty("Content-Encoding", "gzip");
						os = con.getOutputStream();
						os.write(gzipData);
						if(Util.isDebug()){
							Util.d("gzip:"+gzipData.length+"/"+params.length);
						}
					}
				}catch(IOException e){
					// A failed write is only printed; execution still goes on to read the response
					// code.
					e.printStackTrace();
				}finally{
					if(os!=null){
						try {
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			// Only 200 counts as success; any other status, including other 2xx codes, yields null
			// after the error body is logged.
			int code = con.getResponseCode();
			if (code == 200) {
				// 读取正常的请求信息
				return readStream(con.getInputStream());
			} else {
				// 读取服务器返回的错误信息
				String error = readStream(con.getErrorStream());
				Util.e("request rejected:" + code +", " + error);
				return null;
			}
		} catch (Throwable e) {
			// Any throwable ends up here and the method returns null, including a failure inside
			// readStream when getErrorStream returns null.
			Util.e("net work request error:"+e.getMessage());
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return null;
	}
		
	/**
	 * 字节码转字符串
	 * @param is
	 * @return
	 */
	private static String readStream(InputStream is) {
		try {
			StringBuilder sb = new StringBuilder();
            InputStreamReader r = new InputStreamReader(is);
            BufferedReader b = new BufferedReader(r);
			String line = null;
	        // readLine drops line terminators, so a body of "a\nb" comes back as "ab"; decoding
	        // uses the platform default charset.
	        while ((line = b.readLine()) != null)  {
	            sb.append(line);
	        }
            return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// The stream is closed whether reading succeeded or not, so callers must not reuse
				// it.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	private static byte[] gzip(byte[] input) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream zout = null;
		try {
			zout = new GZIPOutputStream(bos);
			zout.write(input);
			// finish writes the gzip trailer into bos, so toByteArray must come after it to
			// capture complete data.
			zout.finish();
			return bos.toByteArray();
		} finally {
			bos.close();
			if (zout != null) {
				zout.close();
			}
		}
	}
}
