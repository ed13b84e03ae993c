/*
 * Builds location search requests (keyword, nearby, rectangle region, suggestions, POI details,
 * bus lines, map POI and map events) as parameter maps and hands each to a fresh SearchClient,
 * which fetches on a background thread. Results come back through the Handler made at construction
 * and go to the matching SearchListener method, tagged with the request's keyword, page or id.
 * Static settings (test server, hosts, poiShow) are shared by all instances, while city, location,
 * source and the city-limit flag are per instance and are read when each request is built. Each
 * request kind keeps its latest client in a field so a matching cancel method can stop it.
 */
package com.norbelix.mobile.lbs.search;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norbelix.mobile.lbs.location.SignatureUtil;
import com.norbelix.mobile.lbs.location.ap.Util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 搜索类
 */
public class Search 
{
	/**
	 * Static, so switching to the test server affects every instance; getServerHost reads it on
	 * each request.
	 */
	private static boolean testServer = false;
	private static String defaultSrc = "map_app";
	private String searchSrc = defaultSrc;
	public static String Comm_Official_Host = "http://api.lbs-service.example/route";
	public static String Comm_Test_Host = "http://test.lbs-service.example/route";
	public static String MAP2_Official_Host = "http://api.lbs-service.example/offline";
	public static String MAP2_Test_Host = "http://test.lbs-service.example/offline";
	
	/**
	 * Sent as api__show by search, searchNearby and searchRegin only; setting it to null leaves
	 * that parameter out.
	 */
	public static String poiShow = "status,busline,citysuggestion,totalcount,pagesize,startcount,startkey,"
			+ "starttype,startpoi,endcount,endkey,endtype,endpoi,type,firstCity,is_rich,cond,fold,business,"
			+ "content,poi.pguid,poi.name,poi.x,poi.y,poi.address,poi.adcode,poi.citycode,poi.tel,poi.type,"
			+ "poi.rank,poi.district,poi.distance,poi.province,poi.city,poi.area,poi.typeChildren,poi.child,"
			+ "poi.busline,poi.cityid,poi.avg_rating,poi.avg_price,poi.cat_new,poi.b_area_name,poi.cat_new_path,"
			+ "poi.category,poi.bounds,poi.cat_new_name,poi.ext,poi.suspend,poi.merger_icon,poi.merger_icon_hover,"
			+ "poi.detail.id,poi.detail.has_deal,poi.detail.photo_url,poi.detail.card_offers,poi.detail.review_count,"
			+ "poi.detail.reviews,poi.detail.category,poi.detail.has_nowait,poi.detail.level,poi.detail.guide_url,"
			+ "poi.detail.book_list_url,poi.detail.online_seat,poi.detail.hotel_star,poi.detail.rooms_can_book,"
			+ "poi.detail.hospital_register_url,poi.detail.s_photo_url,poi.detail.bus_info,poi.detail.movies,poi.detail.esf";

    /**
     * Sent as the qii parameter, so cityLimited(true) sends "false".
     */
    private boolean cityUnlimited = true;

	/**
	 * Shared by search, searchNearby and searchRegin; each call replaces the reference without
	 * cancelling the previous client, so a cancel reaches only the most recent of these requests.
	 */
	private SearchClient searchClient;

    /**
     * Shared by searchPoi and searchBus, so cancelSearchPoi and cancelSearchBus both cancel
     * whichever of the two started last.
     */
    private SearchClient poiClient;

    private SearchClient suggestionClient;

    private SearchClient mapPoiClient;

    private SearchClient mapDtiClient;

    protected SearchListener mSearchListener;

    private String cityName;

    private double latitude;
    private double longitude;

    /**
     * Every listener callback is posted here, so results arrive on this Handler's looper thread.
     */
    public Handler handler;

    public Search(Context context, SearchListener listener) {
		// Defaults to the main looper, so listener callbacks can touch UI directly.
		this(context, listener, Looper.getMainLooper());
    }
    
    public Search(Context context, SearchListener listener, Looper looper) {
    	mSearchListener = listener;
    	// Signature setup happens per instance here, while the static init methods pass keys to
    	// the shared SignatureUtil instance.
    	SignatureUtil.init(context);
    	handler = new Handler(looper);
    }

    public void setListener(SearchListener listener) {
    	mSearchListener = listener;
    }
    
    public static boolean init(Context context) {
    	// Passes null for all three keys.
    	return init(context, null, null, null);
    }
    
    public static boolean init(Context context, String sk, String ak, String offlineSk) {
		return SignatureUtil.instance.init(context, sk, ak, offlineSk);
    }

    public void cityLimited(boolean b) {
    	this.cityUnlimited = !b;
    }

	public static void setTestServer(boolean bTest)
	{
		testServer = bTest;
	}
	public static String getServerHost(boolean searchOrRoute)
	{
		// true picks the route host used by keyword, nearby, region, suggestion, POI and bus
		// searches; false picks the offline host used by the map POI and map event requests.
		if (searchOrRoute) {
			if (testServer)
				return Comm_Test_Host;
			else
				return Comm_Official_Host;
		} else {
			if (testServer)
				return MAP2_Test_Host;
			else
				return MAP2_Official_Host;
		}
	}
	
	public static void setDebug(boolean bDebug) {
		Util.setDebug(bDebug);
	}
	
	public void setSearchSrc(String src)
	{
		searchSrc = src;
	}
	public void setDefaultSrc()
	{
		searchSrc = defaultSrc;
	}

    public void setCityName(String cityname) {
        this.cityName = cityname;
    }

    /**
     * 初始化默认位置，在进行地图搜索时每次请求都会带上该参数，如果有在请求时另外设置的location,则会覆盖
     * @param lon
     * @param lat
     */
    public void setLocation(double lon, double lat) {
    	// Stored coordinates become the mp parameter on later keyword, nearby, region and
    	// suggestion searches; leaving both at 0 means no mp is sent.
    	this.latitude = lat;
    	this.longitude = lon;
    }
   
	public void release() {
	
	}

	@Override
	protected void finalize() {
		release();
	}
	

    public void search(final String keyword) {
    	// First page of 30 results, no extra location parameters.
    	this.search(keyword, 0, 30, null);
    }
	public void search(final String keyword, final int page, final int count, final Map<String, String> locationParams)  {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", "1");
		params.put("encode", "UTF-8");
		params.put("sid", "1000");
		params.put("src", searchSrc);
		// page is zero-based but the server's batch is one-based, e.g. page 0 sends batch "1".
		params.put("batch", "" + (page + 1));
		params.put("number", "" + count);
		params.put("keyword", keyword);
        if (cityName != null) {
            params.put("cityname", cityName);
        }
		params.put("qii", cityUnlimited + "");
		if (poiShow != null) {
			params.put("api__show", poiShow);
		}
		// A location of exactly (0, 0) counts as unset, so mp is only added when setLocation gave
		// something else.
		if (latitude == 0 && longitude == 0);
		else {
			// Locale.US keeps a dot as the decimal separator; longitude goes first with six
			// decimals, e.g. lon 116.4, lat 39.9 gives "116.400000,39.900000".
			params.put("mp", String.format(Locale.US, "%f,%f", longitude, latitude));
		}
		// 参数中 mp 如果设置会覆盖,优先级高于上面
        if (locationParams != null) {
            //设置了位置信息
            params.putAll(locationParams);
        }
		// Empty path, so parameters follow the route host directly.
		searchClient = new SearchClient(getServerHost(true), "", params);
        searchClient.asyncGet(handler, new SearchClient.ResultCallback() {
			@Override
			public void onResult(SearchResult result) {
				// Keyword and page are stamped on the result so the listener can match it to its
				// request when several are in flight.
				result.keyword = keyword;
				result.page = page;
				mSearchListener.onSearchResult(result);
			}
        });
	}


    /**
     * 根据经纬度搜索关键字
     * @param keyword
     * @param lat
     * @param lon
     * @param range 范围
     */
    public void searchNearby(final String keyword, double lat, double lon, int range) {
        // range is passed as given; a negative range would leave the range parameter out.
        searchNearby(keyword, lat, lon, range, 0, 30, null);
    }

    public void searchNearby(final String keyword, double lat, double lon, int range, final int page, final int count,
                             final Map<String, String> locationParams) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", "1");
        params.put("sid", "1002");
        params.put("src", searchSrc);
        params.put("batch", "" + (page + 1));
        params.put("number", "" + count);
        params.put("keyword", keyword);

        if (cityName != null) {
            params.put("cityname", cityName);
        }
        // The search centre is given as strings from plain double concatenation, not the fixed
        // six-decimal format used for mp.
        params.put("cenX", "" + lon);
        params.put("cenY", "" + lat);

        // 参数中 mp优先级高于上面
        if (latitude == 0 && longitude == 0);
        else {
            params.put("mp", String.format(Locale.US, "%f,%f", longitude, latitude));
        }
        // 参数中 locationParams 优先级最高
        if (range >= 0) {
            params.put("range", "" + range);
        }
		if (poiShow != null) {
			params.put("api__show", poiShow);
		}
        // Added last, so any key in locationParams, including mp, range, cenX or cenY, overrides
        // the values set above.
        if (locationParams != null) {
            params.putAll(locationParams);
        }
        searchClient = new SearchClient(getServerHost(true), "", params);
        searchClient.asyncGet(handler, new SearchClient.ResultCallback() {
			@Override
			public void onResult(SearchResult result) {
				result.keyword = keyword;
				result.page = page;
				// Nearby results go to onSearchNearby, unlike search and searchRegin which both
				// report through onSearchResult.
				mSearchListener.onSearchNearby(result);
			}
        });
    }

    public void searchRegin(final String keyword, double lat1, double lon1, 
    		double lat2, double lon2) {
        this.searchRegin(keyword, lat1, lon1, lat2, lon2, 0, 30, null);
    }
    public void searchRegin(final String keyword, double lat1, double lon1,
    		double lat2, double lon2, final int page, final int count, final Map<String, String> locationParams) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", "1");
        params.put("encode", "UTF-8");
        params.put("sid", "1000");
        params.put("src", searchSrc);
        params.put("batch", "" + (page + 1));
        params.put("number", "" + count);
        params.put("keyword", keyword);
        if (cityName != null) {
            params.put("cityname", cityName);
        }
        // Rectangle corners as "lon1,lat1;lon2,lat2", longitude first, e.g. (lat 39, lon 116) and
        // (lat 40, lon 117) give "116.000000,39.000000;117.000000,40.000000".
        params.put("region", String.format(Locale.US, "%f,%f;%f,%f", lon1, lat1, lon2, lat2));
        params.put("regionType", "rectangle");
        if (latitude == 0 && longitude == 0);
        else {
            params.put("mp", String.format(Locale.US, "%f,%f", longitude, latitude));
        }
		if (poiShow != null) {
			params.put("api__show", poiShow);
		}
        if (locationParams != null) {
            params.putAll(locationParams);
        }
        searchClient = new SearchClient(getServerHost(true), "", params);
        searchClient.asyncGet(handler, new SearchClient.ResultCallback() {
			@Override
			public void onResult(SearchResult result) {
				result.keyword = keyword;
				result.page = page;
				mSearchListener.onSearchResult(result);
			}
        });
    }
    
    /**
     * Cancels the same shared searchClient as cancelSearch; the boolean result is false in every
     * case.
     */
    public boolean cancelSearchNearby() {
        if(searchClient != null) {
            searchClient.cancel();
        }
    	return false;
    }

    public boolean cancelSearch() {
        if(searchClient != null) {
            searchClient.cancel();
        }
    	return false;
    }

    public void searchSuggestion(final String keyword) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", "1");
        params.put("sid", "1014");
        params.put("src", searchSrc);
        params.put("keyword", keyword);
        if (cityName != null) {
            params.put("cityname", cityName);
        }
        params.put("qii", cityUnlimited + "");
        if (latitude == 0 && longitude == 0);
        else {
            params.put("mp", String.format(Locale.US, "%f,%f", longitude, latitude));
        }
        // Unlike the other searches, a new suggestion request cancels the previous one first, so a
        // stale suggestion from earlier typing is reported with the cancelled code instead of its
        // data.
        cancelSearchSuggestion();
        suggestionClient = new SearchClient(getServerHost(true), "", params);
        suggestionClient.asyncGet(handler, new SearchClient.ResultCallback() {
			@Override
			public void onResult(SearchResult result) {
				result.keyword = keyword;
				mSearchListener.onSearchSuggestion(result);
			}
        }, 1);
    }
    
    public boolean cancelSearchSuggestion() {
        if(suggestionClient != null) {
            suggestionClient.cancel();
        }
    	return false;
    }
    
    public void searchPoi(final String pguid) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", "1");
        params.put("sid", "1006");
        params.put("src", searchSrc);
        params.put("pguid", pguid);
        poiClient = new SearchClient(getServerHost(true), "", params);
        poiClient.asyncGet(handler, new SearchClient.ResultCallback() {
			@Override
			public void onResult(SearchResult result) {
				// pid carries the requested pguid back to the listener.
				result.pid = pguid;
				mSearchListener.onSearchPoi(result);
			}
        });
    }
    
    public boolean cancelSearchPoi() {
        if(poiClient != null) {
            poiClient.cancel();
        }
    	return false;
    }
    
    
    public void searchBus(final String lineId, final int cityId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", "1");
        params.put("sid", "38100");
        params.put("src", searchSrc);
        params.put("lineid", lineId);
        params.put("city_id", "" + cityId);
        // Overwrites poiClient, so a pending searchPoi can no longer be cancelled through
        // cancelSearchPoi.
        poiClient = new SearchClient(getServerHost(true), "", params);
        poiClient.asyncGet(handler, new SearchClient.ResultCallback() {
			@Override
			public void onResult(SearchResult result) {
				result.pid = lineId;
				mSearchListener.onSearchBus(result);
			}
        });
    }
    
    public boolean cancelSearchBus() {
        if(poiClient != null) {
            poiClient.cancel();
        }
    	return false;
    }
    
    public void searchMapPoi(int dsv, int dv, int src, int tile, int id) {
    	// Joins the five numbers with underscores, e.g. 1,2,3,4,5 gives "1_2_3_4_5", which comes
    	// back as the result's pid.
    	final String key = String.valueOf(dsv) + "_" + String.valueOf(dv) + "_" + String.valueOf(src) + "_" + String.valueOf(tile) + "_" + String.valueOf(id);
        Map<String, String> params = new HashMap<String, String>();
        params.put("dsv", String.valueOf(dsv));
        params.put("dv", String.valueOf(dv));
        // Here src is the numeric argument, not searchSrc.
        params.put("src", String.valueOf(src));
        params.put("tile", String.valueOf(tile));
        params.put("id", String.valueOf(id));
        mapPoiClient = new SearchClient(getServerHost(false), "/map/poi", params);
        mapPoiClient.asyncGet(handler, new SearchClient.ResultCallback() {
			@Override
			public void onResult(SearchResult result) {
				result.pid = key;
				mSearchListener.onSearchMapPoi(result);
			}
        });
    }

    public boolean cancelSearchMapPoi() {
        if(mapPoiClient != null) {
        	mapPoiClient.cancel();
        }
    	return false;
    }

    public void searchMapDti(int dsv, int dv, int src) {
    	// The key includes dv and src although only dsv is sent, as the id parameter.
    	final String key = String.valueOf(dsv) + "_" + String.valueOf(dv) + "_" + String.valueOf(src);
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", String.valueOf(dsv));
        mapDtiClient = new SearchClient(getServerHost(false), "/map/dti/events", params);
        mapDtiClient.asyncGet(handler, new SearchClient.ResultCallback() {
			@Override
			public void onResult(SearchResult result) {
				result.pid = key;
				mSearchListener.onSearchMapDti(result);
			}
        });
	}

    public boolean cancelSearchMapDti() {
        if(mapDtiClient != null) {
            mapDtiClient.cancel();
        }
    	return false;
    }


    /**
     * Search 监听
     */
    public static interface SearchListener {
        /**
         * 搜索结果
         * @param result 搜索结果封装
         */
        public void onSearchResult(SearchResult result);
        public void onSearchNearby(SearchResult result);
        public void onSearchSuggestion(SearchResult result);
        /**
         * 查询poi
         */
        public void onSearchPoi(SearchResult result);
        
        /**
         * 查询公交
         */
        public void onSearchBus(SearchResult result);

        /**
         * 地图poi
         */
        public void onSearchMapPoi(SearchResult result);
        
        /**
         * 地图dti
         */
        public void onSearchMapDti(SearchResult result);
    }
}
