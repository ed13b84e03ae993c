/*
 * Fetches and caches the live video points to show for a map viewport, and reports them to a
 * listener sorted by distance from the viewport centre. A request is served from the cache only
 * when the cache is fresh, at the same zoom and covers the viewport. Otherwise an AsyncTask
 * downloads JSON for an area three times the viewport's size. onHttpResult parses it, replaces the
 * cache when anything was parsed, and answers from the cache. Car DVR entries take part only while
 * enabled, and a viewport with one to three points is padded with the nearest ones outside it. The
 * response is handled on the main thread through onPostExecute.
 */
package com.norbelix.mobile.lbs.map;

import android.annotation.TargetApi;
import android.os.AsyncTask;

import com.norbelix.mobile.lbs.appfactory.QHAppFactory;
import com.norbelix.mobile.lbs.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoListRequest {
	public interface VideoListListener {
		void onVideoListResult(List<LiveVideoInfo> list);
	}
	
	/**
	 * Filled from one entry of an item's "direction" array, using the keys n, d, x, y, z, l and t.
	 */
	public class RoadDirectionInfo {
		public String roadName;
		public String direction;
		
		public double angleX;
		public double angleY;
		public double angleZ;
		
		public double left;
		public double top;
		
	}
	
	/**
	 * One point from the response. Street camera entries take coordinate and roadCoord from
	 * separate arrays, while car DVR entries use one location for both. Every entry parseResult
	 * keeps has a non-null roadCoord, which drives filtering and sorting.
	 */
	public class LiveVideoInfo {
		public LatLng coordinate;
		public LatLng roadCoord;	// 所处街道的标注
		public String sn;
		public String crossName;	// 交叉路口名称
		public String dirImgURL;
		public String floor;
		public int level;
		public int clickNum;
		public int liveStream;
		public String rtmp;

		public int zoomto;
		
		// car dvr
		public String videoUrl;
		public String nickName;
		public String thumbnail;
		public String userPhoto;
		public String address;
		public long timestamp; // 录像生成时间
		public long size;
		public String quality;

		public boolean isCarDVR;
		
		public long eventTime;
		
		
		public List<RoadDirectionInfo> dirList = new ArrayList<RoadDirectionInfo>();
		
		/**
		 * Sort key set by getFromCache: the distance of roadCoord from the current viewport
		 * centre.
		 */
		private double distance;
		
		public LiveVideoInfo() {
			super();
			this.level=0;
			this.clickNum=0;
			this.liveStream=0;
			// zoomto stays -1 when the response has no "zm" value.
			this.zoomto=-1;
			this.isCarDVR = false;
			this.distance = 0;
		}

		/*
		 * 计算所处街道的坐标到屏幕中心的距离
		 */
		private double calcDistanceToCenter(LatLng pt) {
			// Plain Euclidean distance in degrees, used only for ordering; offsets of 0.03 and
			// 0.04 give 0.05.
			return Math.sqrt(Math.pow(roadCoord.longitude - pt.longitude, 2) + Math.pow(roadCoord.latitude - pt.latitude, 2));
		}
		/*--------废弃-------*/
		@Deprecated
		public String type;
		@Deprecated
		public String title;
		@Deprecated
		public String poiId;
		@Deprecated
		public String poiName;
		
		@Deprecated
		public String url;
		@Deprecated
		public String fullscreenURL;
	}
	
	final class BoundingBox {
		public double minLng = 0;
		public double minLat = 0;
		public double maxLng = 0;
		public double maxLat = 0;
		
		public BoundingBox() {
		}
		
		public BoundingBox(double minLng, double minLat, double maxLng, double maxLat) {
			set(minLng, minLat, maxLng, maxLat);
		}
		
		public final void set(double minLng, double minLat, double maxLng, double maxLat) {
			this.minLng = minLng;
			this.minLat = minLat;
			this.maxLng = maxLng;
			this.maxLat = maxLat;
		}
		
		public final boolean contains(LatLng pt)
		{
			// Inclusive on all four edges.
			return (pt.longitude >= minLng && pt.latitude >= minLat &&
					pt.longitude <= maxLng && pt.latitude <= maxLat);
		}
		
		public final LatLng center()
		{
			return LatLng.make((minLat + maxLat) / 2, (minLng + maxLng) / 2);
		}
	}
	
	private VideoListListener listener = null;
	private RequestTask task = null;
	
	// cache
	private long lastUpdateTime = 0;
	private ArrayList<LiveVideoInfo> videoList = new ArrayList<LiveVideoInfo>();
	private BoundingBox cachedBounds = new BoundingBox(); 
	private int cachedLevel = 0;
	
	/**
	 * Set for each server request and read when its response arrives: the expanded area, the
	 * original viewport and the zoom.
	 */
	private BoundingBox requestBounds = new BoundingBox();
	private BoundingBox viewBounds = new BoundingBox();
	private int requestZoom = 0;
	
	private boolean carDvrEnabled = false;
	private boolean stale = false;
	
	
	public void setListener(VideoListListener listener) {
		this.listener = listener;
	}
	
	public void enableCarDVRVideo() {
		carDvrEnabled = true;
	}
	
	public void disableCarDVRVideo() {
		carDvrEnabled = false;
	}
	
	private boolean testService = false;
	public void setTestService(boolean testService) {
		this.testService = testService;
	}
	
	private String baseUrl = "http://maps.example/app/videomerge/merge?";
	private String testBaseUrl = "https://test-api.maps.example/maps/app/videomerge/merge?";

	/**
	 * On a cache hit the listener is called synchronously; on a miss it is called later from the
	 * download task's result.
	 */
	public void requestLiveVideoList(double leftTopLng, double leftTopLat, 
			double rightBottomLng, double rightBottomLat, int zoomLevel) {
		ArrayList<LiveVideoInfo> list = new ArrayList<LiveVideoInfo>();
		if (getFromCache(new BoundingBox(leftTopLng, leftTopLat, rightBottomLng, rightBottomLat),
				zoomLevel, list)) {
			if (listener != null) {
				listener.onVideoListResult(list);
			}
			
			return;
		}
		else {
			requestFromServer(leftTopLng, leftTopLat, rightBottomLng, rightBottomLat, zoomLevel);
		}
	}
	
	/**
	 * 从缓冲器获取列表
	 */
	private boolean getFromCache(BoundingBox bounds, int zoomLevel, ArrayList<LiveVideoInfo> list) {
		// A timed-out or re-levelled cache is rejected before its bounds are compared.
		if (isTimeOut() || isLevelChanged(bounds, zoomLevel)) {
			return false;
		}
		
		// The viewport must lie wholly inside the cached area.
		boolean boundsRet = (cachedBounds.minLng <= bounds.minLng 
				&& cachedBounds.minLat <= bounds.minLat 
				&& cachedBounds.maxLng >= bounds.maxLng
				&& cachedBounds.maxLat >= bounds.maxLat);
		if (!boundsRet) {
			return false;
		}
		
		for (int i = 0; i < this.videoList.size(); i++) {
			LiveVideoInfo info = this.videoList.get(i);
			// Each entry's distance is recomputed for this viewport before insertion.
			info.distance = info.calcDistanceToCenter(bounds.center());	// 计算距离屏幕中心的距离用来排序
			if (info.isCarDVR) {
				if (!carDvrEnabled) {
					continue;
				}
			}
			if (bounds.contains(info.roadCoord)) {
				int j;
				// Insertion sort by ascending distance; an entry with an equal distance goes after
				// those already there.
				for (j = 0; j < list.size(); j++) {
					LiveVideoInfo infoExisted = list.get(j);
					if (info.distance < infoExisted.distance) {
						break;
					}
				}
				
				list.add(j, info);
			}
		}
		
		// One to three points in view are topped up to four with the nearest outside points. With
		// none in view the list stays empty, yet the call still counts as a hit and no server
		// request is made.
		if (list.size() > 0 && list.size() < 4) {
			ArrayList<LiveVideoInfo> listBackup = new ArrayList<LiveVideoInfo>();
			for (int i = 0; i < this.videoList.size(); i++) {
				LiveVideoInfo info = this.videoList.get(i);
				info.distance = info.calcDistanceToCenter(bounds.center());	// 计算距离屏幕中心的距离用来排序
				if (!bounds.contains(info.roadCoord)) {
					int j;
					for (j = 0; j < listBackup.size(); j++) {
						LiveVideoInfo infoExisted = listBackup.get(j);
						if (info.distance < infoExisted.distance) {
							break;
						}
					}
					
					listBackup.add(j, info);
				}
			}
			
			for (int i = 0; i < listBackup.size() && list.size() < 4; i++) {
				LiveVideoInfo info = listBackup.get(i);
				if (info.isCarDVR) {
					if (!carDvrEnabled) {
						continue;
					}
				}
				if (!bounds.contains(info.roadCoord)) {
					list.add(info);
				}
			}
		}
		
		return true;
	}
	
	/*
	 * 从服务器上获取
	 */
	@TargetApi(11)
	private void requestFromServer(double leftTopLng, double leftTopLat, 
			double rightBottomLng, double rightBottomLat, int zoomLevel) {
		try {
			// A newer request cancels the previous task, and AsyncTask skips onPostExecute for a
			// cancelled task.
			if (task != null) {
				task.cancel(true);
			}

			String url, LTpt, RBpt;
			double marginLng, marginLat;

			// The requested area extends the viewport by its own width and height on every side,
			// making it three times as wide and tall; longitudes 116.00 to 116.10 become 115.90 to
			// 116.20.
			marginLng = rightBottomLng - leftTopLng;
			marginLat = rightBottomLat - leftTopLat;

			requestZoom = zoomLevel;
			viewBounds.set(leftTopLng, leftTopLat, rightBottomLng, rightBottomLat);
			requestBounds.set(leftTopLng - marginLng, leftTopLat - marginLat, rightBottomLng + marginLng,
					rightBottomLat + marginLat);
			
			url = baseUrl;
			if (testService) {
				url = testBaseUrl;
			}

			// Locale.US keeps a dot as the decimal separator; the region is sent as
			// "minLng,minLat;maxLng,maxLat" with six decimals.
			LTpt = String.format(Locale.US, "%.6f", requestBounds.minLng);
			LTpt += ",";
			LTpt += String.format(Locale.US, "%.6f", requestBounds.minLat);

			RBpt = String.format(Locale.US, "%.6f", requestBounds.maxLng);
			RBpt += ",";
			RBpt += String.format(Locale.US, "%.6f", requestBounds.maxLat);

			String region = LTpt;
			region += ";";
			region += RBpt;

			url += "region=";
			url += region;
			url += "&zoom=";
			url += zoomLevel;

			url += "&src=xiaoshuidi";
			url += "&mnum=4";

			task = new RequestTask();
			// executeOnExecutor exists from API 11; the thread pool executor lets downloads run in
			// parallel.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			} else {
				task.execute(url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final class RequestTask extends AsyncTask
	{
		private HttpGet request = null;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			// Runs on a background thread; onPostExecute then passes the text to onHttpResult on
			// the main thread.
			return download((String) params[0]);
		}

		@Override
		protected final void onPostExecute(Object result) {
			onHttpResult((String) result);
		}

		@Override
		protected final void onCancelled() {
			super.onCancelled();
		}
		
		/**
		 * Returns the body only for HTTP 200. Any other status or an exception gives an empty
		 * string, which parseResult turns into an empty list.
		 */
		private String download(String ...params) {
			String result = "";
			try {
				String url = params[0];

				int[] responseCode = new int[1];
				byte[] buf = QHAppFactory.readEntireBinary(
						responseCode, url, false);
				if (responseCode[0] == HttpStatus.SC_OK) {
					result = new String(buf);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}
	}
	
	private boolean isTimeOut() {
		// The limit is five minutes; while lastUpdateTime is still 0, every lookup misses.
		if (System.currentTimeMillis() > lastUpdateTime + 5 * 60 * 1000) {
			return true;
		}
		return false;
	}
	
	/*
	 * 判断街景等级是否已经发生变化
	 */
	private boolean isLevelChanged(BoundingBox bounds, int level) {
		boolean ret;
		double areaLng1 = bounds.maxLng - bounds.minLng;
		double areaLat1 = bounds.maxLat - bounds.minLat;
		
		double areaLng2 = cachedBounds.maxLng - cachedBounds.minLng;
		double areaLat2 = cachedBounds.maxLat - cachedBounds.minLat;
		// A cached area more than five times the requested one in both width and height counts as
		// changed. For example, a cached width of 0.3 against a request width of 0.05 exceeds
		// 0.25. A normal cache is three times its viewport, so an unchanged view does not trigger
		// this, and otherwise the zoom level decides.
		if (areaLng2 > areaLng1 * 5 && areaLat2 > areaLat1 * 5) {
			ret = true;
		}
		else {
			ret = (level != cachedLevel);
		}
		
		return ret;
	}
	
	private void onHttpResult(String strResult)
	{
		ArrayList<LiveVideoInfo> list;
		
		list = parseResult(strResult);
		// Only a non-empty result replaces the cache, so an empty or failed response keeps the
		// previous entries.
		if (list.size() > 0) {
			videoList = list;

			cachedBounds
					.set(requestBounds.minLng, requestBounds.minLat,
							requestBounds.maxLng, requestBounds.maxLat);
			cachedLevel = requestZoom;
			lastUpdateTime = System.currentTimeMillis();
		}
		
		list = new ArrayList<VideoListRequest.LiveVideoInfo>();
		// Answers for the original viewport, passing cachedLevel so the zoom test passes. The
		// listener is called every time, with an empty list when the cache has timed out or does
		// not cover the viewport.
		getFromCache(viewBounds, cachedLevel, list);
		if (listener != null) {
			listener.onVideoListResult(list);
		}
	}
	
	/**
	 * Forwards each drawn frame to callback with MapCtrl's current camera position; callback must
	 * be set before frames arrive.
	 */
	static class MapDrawFrameHelper {
		private MapCtrl mapCtrl;
		MapCtrl.OnMapDrawFrameCallback callback;

		MapDrawFrameHelper(MapCtrl mapCtrl) {
			super();

			this.mapCtrl = mapCtrl;
		}

		public final void onDrawFrame(GL10 gl) {
			callback.onMapDrawFrame(gl, mapCtrl.getCameraPosition());
		}
	}
	
	private ArrayList<LiveVideoInfo> parseResult(String strResult)
	{
		// JSON parsing obj -> array -> obj
		ArrayList<LiveVideoInfo> list = new ArrayList<LiveVideoInfo>();
		try {

			JSONObject json = new JSONObject(strResult);
			// Items are read only when totalcount is positive, and the loop is bounded by the
			// array length, not by that count.
			int count = json.optInt("totalcount");
			if (count > 0) {
				JSONArray arrays = json.getJSONArray("data");
				for (int ii = 0; ii < arrays.length(); ++ii) {
					JSONObject item = arrays.getJSONObject(ii);

					LiveVideoInfo info = new LiveVideoInfo();

					if (item.has("zm")) {
						info.zoomto = item.optInt("zm");
					} else {
						info.zoomto = -1;
					}

					// Items of type "video" become car DVR entries; every other type is read as a
					// street camera entry.
					if (item.optString("type").equalsIgnoreCase("video")) {
						info.isCarDVR = true;
						info.sn = item.optString("id");

						info.videoUrl = item.optString("video_url");
						info.thumbnail = item.optString("photo");
						info.nickName = item.optString("nickName");
						info.userPhoto = item.optString("imageUrl");
						info.address = item.optString("addr");
						info.timestamp = item.optLong("create_stamp");
						info.size = item.optLong("size");

						JSONArray locationArray = item.optJSONArray("loc");
						if (locationArray != null) {
							// Location arrays hold longitude first, then latitude.
							double lng = locationArray.getDouble(0);
							double lat = locationArray.getDouble(1);
							info.roadCoord = new LatLng(lat, lng);
							info.coordinate = new LatLng(lat, lng);
						}

						// Car DVR items without a "loc" array are dropped.
						if (info.roadCoord != null) {
							list.add(info);
						}
					}
					else {
						info.sn = item.optString("sn");
						info.crossName = item.optString("name");
						info.dirImgURL = item.optString("durl");
						info.floor = item.optString("floor");
						info.level = item.optInt("lev");
						info.clickNum = item.optInt("click");
						info.liveStream = item.optInt("zhibo");
						info.rtmp = item.optString("r");
						info.quality = item.optString("quality");

						JSONArray locationArray = item.optJSONArray("loc");
						if (locationArray != null) {
							double lng = locationArray.getDouble(0);
							double lat = locationArray.getDouble(1);
							info.coordinate = new LatLng(lat, lng);
						}
						
						JSONArray roadLocation = item.optJSONArray("road_loc");
						if (roadLocation != null) {
							double lng = roadLocation.getDouble(0);
							double lat = roadLocation.getDouble(1);
							info.roadCoord = new LatLng(lat, lng);
						}
						

						JSONArray dirArray = item.optJSONArray("direction");
						if (dirArray != null) {
							int len = dirArray.length();
							for (int jj = 0; jj < len; jj++) {
								JSONObject dirItem = dirArray.getJSONObject(jj);

								RoadDirectionInfo dir = new RoadDirectionInfo();

								dir.roadName = dirItem.optString("n");
								dir.direction = dirItem.optString("d");
								dir.angleX = dirItem.optDouble("x");
								dir.angleY = dirItem.optDouble("y");
								dir.angleZ = dirItem.optDouble("z");

								dir.left = dirItem.optDouble("l");
								dir.top = dirItem.optDouble("t");

								info.dirList.add(dir);
							}
						}

						JSONObject lubo = item.optJSONObject("lubo_info");
						if (lubo != null) {
							info.eventTime = lubo.optLong("eventTime");
						}

						info.type = item.optString("type");
						info.title = item.optString("title");
						info.poiId = item.optString("poi");
						info.poiName = item.optString("poi_name");
						info.thumbnail = item.optString("thumbnail");
						info.url = item.optString("v_url");
						info.fullscreenURL = item.optString("r_url");
						// Entries without "road_loc" are dropped, even when "loc" was present.
						if (info.roadCoord != null) {
							list.add(info);
						}
					}
				}
			}

		} catch (JSONException e) {
			// A JSON error stops parsing, but entries already added are kept.
			e.printStackTrace();
		}

		return list;	
	}

	/**
	 * Returns null when fewer than two comma-separated parts are found or when parsing throws.
	 */
	private LatLng parseCoord(String coord) {
		LatLng pt = null;
		try {

			// [lng,lat]
			String arg = coord.substring(1, coord.length()-2);
			String[] args = arg.split(",");
			if (args.length >= 2) {

				double lng = Double.parseDouble(args[0]);
				double lat = Double.parseDouble(args[1]);
				pt = new LatLng(lat, lng);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return pt;
	}
	

}
