/*
 * Turns a search service's JSON response into typed Java objects by reflection and holds the
 * result. SearchResult.parse first checks the response code, then calls setAll. setAll matches
 * each non-ignored field to a JSON key by its name or FieldAnnot alias and converts the value by
 * the field's type. Arrays and objects go to parseList and parseObj, which pick the class to build
 * from typeMapping by JSON key and call that model's parse, recursing through nested models.
 * Factory methods build the same models without JSON.
 */
package com.norbelix.mobile.lbs.search;

import android.util.Log;

import com.norbelix.mobile.lbs.location.ap.Util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fields not marked FieldAnnot(ignore) are filled from the response by setAll; ignored ones come
 * from parse's arguments, make or the setters.
 */
public class SearchResult {

	private static final String tag = "SearchResult";
	
	private int totalcount;
	
	/**
	 * Filled from list when the response has it, otherwise from poi; typeMapping maps both keys to
	 * PoiInfo.
	 */
	@FieldAnnot(alias = "list")
	private List<PoiInfo> poi;//搜索结果-poi
	
	/**
	 * Taken from parse's error argument or make's status, and replaced by the response code when
	 * that code is above 10000.
	 */
	@FieldAnnot(ignore = true)
	private int error;
	
	/**
	 * The raw response, kept even when parse stops early on an error code.
	 */
	public JSONObject json;
	
	private JSONTokener token;
	
	/**
	 * Either passed to make or built once by getRouteInfo from the flat start and end fields
	 * below.
	 */
	@FieldAnnot(ignore = true)
	private RouteInfo routeInfo;	
	
	private int startcount;// 起点结果数
	private String startkey = "";// 起点查询条件
	private String starttype = ""; // 起点suggest类型
	private List<PoiInfo> startpoi;
	private int endcount;
	private String endkey = "";
	private String endtype = "";
	private List<PoiInfo> endpoi;
	/**
	 * keyword, pid, searchType and responseCode are skipped by setAll and set only through make or
	 * the setters.
	 */
	@FieldAnnot(ignore = true)
	String keyword = "";
	@FieldAnnot(ignore = true)
	String pid = "";
	@FieldAnnot(ignore = true)
	public int searchType;//请求搜索类型
	private List<Busline> busline;//公交线路
	@FieldAnnot(ignore = true)
	private int responseCode;
	private List<CitySuggestion> citysuggestion;
	public String type = "";

	public String firstCity = "";

	public int page;// 当前页数

	public int pagesize;// 每页大小
	public int fold;

	public Cond cond;

  /**
   * Built for each element of a reviews array; rate stays -1 when the element has no rate key.
   */
  public static class UserReview extends JsonModel {
    public String content = "";
    public int rate = -1;
    public String user = "";
    public String time = "";
  }

  /**
   * prices has no typeMapping entry, so parseList keeps each element as a string.
   */
  public static class ESFInfo extends JsonModel {
    public int rooms_count = 0;

    public List<String> prices;

    /**
     * Parses only the last prices entry as a JSON array and returns element 1 when there are
     * exactly three elements. For example, [1,5200,3] yields 5200, while a two-element array, an
     * empty or null list, or text that is not an array yields 0.
     */
    public int getLatestPrice() {
      int result = 0;
      if (prices == null || prices.size() <= 0) {
        return result;
      }

      String priceJson = prices.get(prices.size() - 1);
      try {
        JSONArray timePriceArray = new JSONArray(priceJson);
        if (timePriceArray.length() == 3)
          result = timePriceArray.getInt(1);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return result;
    }
  }

  /**
   * hasBusInfo and movies_online_seat read the stored json, so they need parse to have run first.
   */
  public static class Detail extends JsonModel {

    public boolean hasBusInfo() {
      // True only when bus_info is a non-empty array; a missing key or a value of another type
      // gives false.
      JSONArray bus_infos = json.optJSONArray("bus_info");
      if (bus_infos == null || bus_infos.length() == 0) {
        return false;
      }
      return true;
    }

    /**
     * category and card_offers have no typeMapping entry, so their elements stay strings.
     */
    public List<String> category;
    
    public List<String> card_offers;

    public String id = "";

    public String has_deal = "";

    public String photo_url = "";

    public String s_photo_url = "";

    public String review_count = "";

    public String has_nowait = "";

    public String level = "";

    public String guide_url = "";

    public String book_list_url = "";

    public String online_seat = "";

    public List<UserReview> reviews;

    public String hotel_star = "";

    public String rooms_can_book = "";

    public String hospital_register_url = "";

    public ESFInfo esf;

    /**
     * Tries two layouts for movies and returns the first online_seat found, or 0.
     */
    public int movies_online_seat() {
      Object movies = json.opt("movies");
      // First layout: a Map whose values list holds a map with a nameValuePairs map containing
      // online_seat. A missing step, an empty list or an unexpected type throws, is swallowed and
      // falls through to the array layout.
      if (movies != null && movies instanceof Map) {
        try {
          Map movieMap = ((Map) movies);
          List nameValues = (List) movieMap.get("values");
          Map onlineSeatMap = (Map) nameValues.get(0);
          onlineSeatMap = (Map) onlineSeatMap.get("nameValuePairs");
          Object onlineSeatObj = onlineSeatMap.get("online_seat");
          // A Double is truncated, so 12.7 gives 12.
          int onlineSeat = onlineSeatObj instanceof Double ? (int)((Double) onlineSeatObj).doubleValue()
              : (Integer) onlineSeatObj;
          return onlineSeat;
        } catch (Exception e) {
        }
      }
      // Second layout: the first object of a movies array, read with optInt, giving 0 when
      // online_seat is absent.
      JSONArray moviesJsonArray = json.optJSONArray("movies");
      if (moviesJsonArray != null && moviesJsonArray.length() != 0) {
        JSONObject tmp = moviesJsonArray.optJSONObject(0);
        if (tmp != null && tmp.length() != 0) {
          return tmp.optInt("online_seat");
        }
      }
      return 0;
    }

    public void parse(JSONObject jsonObject, int searchType) {
      super.parse(jsonObject, searchType);
    }
  }

  public static class Cond extends JsonModel {
    /**
     * class cannot be a Java field name, so the JSON class key arrives by alias; without it,
     * setAll looks for clazz.
     */
    @FieldAnnot(alias = "class")
    public String clazz = "";

    public int widely;

    public String rich_type = "";
  }

  /**
   * Maps a JSON key, not a field type, to the class to build. setAll fills it on its first call,
   * before it calls parseList or parseObj.
   */
  private static Map<String, Class> typeMapping;

  public static class ExtInfo extends JsonModel {
    public int suspicious = -1;
  }

  /**
   * 单个元素解析
   */
  private static JsonModel parseObj(JSONObject parent, String key, int searchType)
      throws IllegalAccessException, InstantiationException {
    // Returns null when the value is not a JSON object or the key has no class in typeMapping.
    // Otherwise it creates an instance with the no-argument constructor and lets that instance
    // parse itself.
    JSONObject obj = parent.optJSONObject(key);
    if (obj == null) {
      if (Util.isDebug()) Log.i(tag, "W: skip unknow: " + key + ", of ");
      return null;
    }
    
    // The class comes from the key alone, so an object under an unlisted key gives nothing, even
    // for a JsonModel field.
    Class mClass = typeMapping.get(key);
    if (mClass != null) {
      JsonModel result = (JsonModel) mClass.newInstance();
      result.parse(obj, searchType);
      return result;
    } else {
      if (Util.isDebug()) Log.i(tag, "W: unknow obj: " + key + ", of ");
    }
    return null;
  }

  /**
   * 数组解析
   */
  private static ArrayList parseList(JSONObject parent, String key, int searchType)
      throws IllegalAccessException, InstantiationException {
    // Returns null when the key holds neither an array nor an object, and setAll then leaves the
    // field unchanged.
    ArrayList result = null;
    // A mapped key turns each element into a parsed model, and an unmapped one into a string. For
    // example, a two-element stations array gives two BusStation objects, and a two-element
    // category array gives two strings.
    JSONArray arr = parent.optJSONArray(key);
    if (arr != null) {
      result = new ArrayList();
      for (int i = 0; i < arr.length(); i++) {
        Object obj;
        Class mClass = typeMapping.get(key);
        if (mClass != null) {
          obj = mClass.newInstance();
          if (obj instanceof JsonModel) {
            ((JsonModel) obj).parse(arr.optJSONObject(i), searchType);
          } else {
            Log.e(tag, "W: unknow type: " + mClass);
          }
        } else {
          obj = arr.optString(i);
        }
        result.add(obj);
      }
    } else {
      // A single object where an array was expected is wrapped. An empty object gives an empty
      // list, and a non-empty one gives the model from parseObj, or an empty list if the key is
      // unmapped.
      JSONObject tmp = parent.optJSONObject(key);
      if (tmp != null) {
        result = new ArrayList();
        if (tmp.length() > 0) {
          JsonModel tmpObj = parseObj(parent, key, searchType);
          if (tmpObj != null) result.add(tmpObj);
        }
      } else if (Util.isDebug() && !"".equals(parent.optString(key))) {
        Log.i(tag, "W: miss match: " + key + ", of ");
      }
    }
    return result;
  }

  /**
   * 源数据填充结构类，通过反射机制
   * 
   * @param dest
   *          目标对象
   * @param src
   *          源数据
   */
  private static void setAll(Object dest, JSONObject src, int searchType) {
    // typeMapping is filled before the null check, so it exists even if this call fills nothing.
    if (typeMapping == null) {
      typeMapping = new HashMap<String, Class>();
      typeMapping.put("poi", PoiInfo.class);
      typeMapping.put("list", PoiInfo.class);
      typeMapping.put("startpoi", PoiInfo.class);
      typeMapping.put("endpoi", PoiInfo.class);
      typeMapping.put("citysuggestion", CitySuggestion.class);
      typeMapping.put("busline", Busline.class);
      typeMapping.put("stations", BusStation.class);
      typeMapping.put("typeChildren", TypeChild.class);
      typeMapping.put("children", SubPoi.class);
      typeMapping.put("child", SubPoi.class);
      typeMapping.put("detail", Detail.class);
      typeMapping.put("subwaylineNames", SubBusline.class);
      typeMapping.put("times", SubLineTime.class);
      typeMapping.put("cond", Cond.class);
      typeMapping.put("ext", ExtInfo.class);
      typeMapping.put("reviews", UserReview.class);
      typeMapping.put("esf", ESFInfo.class);
    }
    if (dest == null || src == null) {
      return;
    }
    List<Field> fields = new ArrayList<Field>();
    // Fields of every superclass up to Object are included, so inherited JsonModel and SubPoi
    // fields are filled too.
    getAllFeilds(dest.getClass(), fields);
    for (Field feild : fields) {
      try {
        String key = feild.getName();
        if (feild.isAnnotationPresent(FieldAnnot.class)) {
          FieldAnnot fieldAnnot = feild.getAnnotation(FieldAnnot.class);
          if (fieldAnnot.ignore()) {
            continue;
          }
          // An alias is used only when the source has that key. For SubPoi.pid, a pguid key wins
          // and pid is the fallback.
          if (fieldAnnot.alias() != null && fieldAnnot.alias().length() > 0 && src.has(fieldAnnot.alias())) {
            key = fieldAnnot.alias();
          }
        }

        // A missing key or a JSON null leaves the initial value, such as an empty string or -1.
        if (!src.has(key)) {
          continue;
        }

        if (src.isNull(key)) {

          continue;
        }

        // Numbers use the opt getters, which give 0 for a non-numeric int or long and NaN for a
        // non-numeric float or double.
        Class feildClass = feild.getType();

        if (feildClass == String.class) {
          String val = src.optString(key);
          feild.set(dest, val);
        } else if (feildClass == int.class) {
          feild.set(dest, src.optInt(key));
        } else if (feildClass == float.class) {
          feild.set(dest, (float) src.optDouble(key));
        } else if (feildClass == double.class) {
          feild.set(dest, src.optDouble(key));
        } else if (feildClass == long.class) {
          feild.set(dest, src.optLong(key));
        } else if (feildClass == List.class || feildClass == ArrayList.class) {
          ArrayList objs = parseList(src, key, searchType);
          if (objs != null) feild.set(dest, objs);
        } else {
          JsonModel obj = parseObj(src, key, searchType);
          if (obj != null) feild.set(dest, obj);
        }

      } catch (Exception e) {
        e.printStackTrace();
      }

    }
  }

  /**
   * Collects the declared fields of the class and each superclass, including private and static
   * ones, stopping at Object.
   */
  private static void getAllFeilds(Class mClass, List<Field> fields) {
    while (mClass != Object.class) {
      Field[] feilds = mClass.getDeclaredFields();
      for (Field feild : feilds) {
        fields.add(feild);
      }
      mClass = mClass.getSuperclass();
    }
  }

  /**
   * Appends name=value, for each instance field declared directly on mClass, skipping json, whose
   * full text would otherwise be printed.
   */
  private static void objToStr(Object obj, Class mClass, StringBuilder sb) {
    Field[] feilds = mClass.getDeclaredFields();
    for (Field feild : feilds) {
      if ("json".equals(feild.getName()))
        continue;
      if (Modifier.isStatic(feild.getModifiers())) {
        continue;
      }
      // A failing read is printed and that value is left out.
      feild.setAccessible(true);
      sb.append(feild.getName()).append("=");
      try {
        sb.append("" + feild.get(obj)).append(",");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Prints the simple class name, a colon, then the fields up the hierarchy, as in
   * PoiInfo:shape=null,... then SubPoi's fields. Nested models print through their own toString.
   */
  private static String toStr(Object obj) {
    if (obj == null)
      return "null";
    StringBuilder sb = new StringBuilder(obj.getClass().getSimpleName()).append(":");
    Class mClass = obj.getClass();
    while (mClass != Object.class) {
      objToStr(obj, mClass, sb);
      mClass = mClass.getSuperclass();
    }
    return sb.toString();
  }

  /**
   * Base of every model built from JSON. parse fills its fields by reflection and keeps the source
   * for get.
   */
  static class JsonModel {

    public JSONObject json;
    
    /**
     * Returns null before parse has run or for factory-built models; otherwise optString gives an
     * empty string for a missing key.
     */
    public String get(String key){
    	if (json == null){
    		return null;
    	}else{
    		return json.optString(key);
    	}
    }

    public void parse(JSONObject jsonObject, int searchType) {
      // setAll runs before json is stored, so a subclass that calls super.parse first can read
      // both the filled fields and json.
      SearchResult.setAll(this, jsonObject, searchType);
      this.json = jsonObject;
    }

    @Override
    public String toString() {
      return toStr(this);
    }
  }

  public static class SubPoi extends JsonModel {

    /**
     * With searchType 1, an empty value falls back to md5.
     */
    @FieldAnnot(alias = "pguid")
    public String pid = "";

    public String name = "";

    public double x;

    public double y;

    @FieldAnnot(alias = "adcode")
    public int adminCode;

    @FieldAnnot(alias = "citycode")
    public int cityCode;

    public String address = "";

    public float rank;

    @FieldAnnot(alias = "tel")
    public String telephone = "";

    public String type = "";
    public String cat_new = "";//分类号/新版小类编号
    public String cat_new_name = "";//分类名

    public String pguid() {
      return pid;
    }

    public int adcode() {
      return adminCode;
    }

    public String tel() {
      return telephone;
    }

    /**
     * Builds an instance without JSON, so json stays null and get returns null.
     */
    public static SubPoi make(String pid, String name, double x, double y, int adminCode, float rank, String type,
        String address) {
      SubPoi result = new SubPoi();
      result.name = name;
      result.x = x;
      result.y = y;
      result.pid = pid;
      result.adminCode = adminCode;
      result.rank = rank;
      result.type = type;
      result.address = address;
      return result;
    }

    /**
     * searchType 为 1 时额外读取 md5、posx/posy 坐标及分类字段
     */
    public void parse(JSONObject jsonObject, int searchType) {
      // The reflective fill runs first, so the searchType 1 steps below override x, y, cat_new and
      // cat_new_name, and pid when it is empty.
      super.parse(jsonObject, searchType);
      if (searchType == 1) {
        if (pid == null || pid.length() == 0) {
          pid = jsonObject.optString("md5");
        }
        if (jsonObject.has("posx")) {
          double posx = jsonObject.optDouble("posx");
          double posy = jsonObject.optDouble("posy");
          // Divides by one million, then shifts. For example, posx 296400000 gives x 116.4, and
          // posy 129900000 gives y 39.9. A posx without posy leaves y as NaN.
          x = posx / 1000000 - 180;
          y = posy / 1000000 - 90;
        }
        if (jsonObject.has("main_cat_new")) {
          cat_new = jsonObject.optString("main_cat_new");
        }
        if (jsonObject.has("type_name")) {
          cat_new_name = jsonObject.optString("type_name");
        }
      }
    }
  }

  public static class TypeChild extends JsonModel {
    public String name = "";

    public List<SubPoi> children;
  }

  /**
   * The fields marked ignore are filled only by parse, makePoi or the add methods.
   */
  public static class PoiInfo extends SubPoi implements Cloneable {
    @Override
    public Object clone() { //implements Cloneable
    	PoiInfo o = null;  
    	try{  
    		o = (PoiInfo)super.clone();  
    	}catch(CloneNotSupportedException e){  
    		e.printStackTrace();  
    	}
    	return o;  
    }

    public PoiInfo() {
    }

    @FieldAnnot(ignore = true)
    public double[] shape;

    @FieldAnnot(ignore = true)
    public double naviPointX;

    @FieldAnnot(ignore = true)
    public double naviPointY;

    public String province = "";

    public String city = "";

    public String district = "";

    public String area = "";

    @FieldAnnot(ignore = true)
    @Deprecated
    public String partingtype;
    @FieldAnnot(ignore = true)
    @Deprecated
    public List<SubPoi> parking;

    @FieldAnnot(ignore = true)
    @Deprecated
    public List<SubPoi> exiting;

    @FieldAnnot(ignore = true)
    @Deprecated
    public List<SubPoi> subwayEntrance;

    @FieldAnnot(ignore = true)
    @Deprecated
    public String detail_id;

    public double distance;

    /**
     * Built from a detail object; parse copies its id into detail_id.
     */
    public Detail detail;
    
    public String b_area_name = "";

    public String merger_icon = "";

    public String merger_icon_hover = "";

    public int suspend = -1;

    public String cityid = "";

    public String avg_rating = "";

    public String avg_price = "";

    public String cat_new_path = "";

    public String category = "";

    public List<Busline> busline;

    /**
     * Read from child when present, otherwise from children; both keys map to SubPoi.
     */
    @FieldAnnot(alias = "child")
    public List<SubPoi> children;

    public List<TypeChild> typeChildren;

    /**
     * Returns the first matching group's own list, not a copy, or null when nothing matches or
     * typeChildren is unset. group must not be null.
     */
    public List<SubPoi> getTypeChildren(String group) {
      if (typeChildren != null) {
        for (TypeChild child : typeChildren) {
          if (group.equals(child.name))
            return child.children;
        }
      }
      return null;
    }

    public static PoiInfo makePoi(String pid, String name, double x, double y, String address, int adminCode, int cityCode,
        String telephone, String type, double[] shape, double naviPointX, double naviPointY, String province, String city,
        String district, String partingtype, String detail_id) {
      PoiInfo result = new PoiInfo();
      result.name = name;
      result.x = x;
      result.y = y;
      result.pid = pid;
      result.address = address;
      result.adminCode = adminCode;
      result.cityCode = cityCode;
      result.telephone = telephone;
      result.type = type;
      result.shape = shape;
      result.naviPointX = naviPointX;
      result.naviPointY = naviPointY;
      result.province = province;
      result.city = city;
      result.area = district;
      result.partingtype = partingtype;
      result.detail_id = detail_id;

      return result;
    }

    public void parse(JSONObject jsonObject, int searchType) {
      super.parse(jsonObject, searchType);
      // The bounds text is split into x,y pairs on semicolons. For example, 116.1,39.9;116.2,40.0
      // gives shape [116.1, 39.9, 116.2, 40.0].
      String shape = jsonObject.optString("bounds", null);
      if (shape != null && shape.length() > 0) {
        try {
          String[] arr = shape.split(";");
          // The array is sized before parsing, so a malformed pair stops the loop and leaves the
          // remaining entries at 0.
          this.shape = new double[arr.length << 1];
          for (int i = 0; i < arr.length; i++) {
            String[] xy = arr[i].split(",");
            this.shape[i << 1] = Double.valueOf(xy[0]);
            this.shape[(i << 1) + 1] = Double.valueOf(xy[1]);
          }
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }

      // These use the same lookups as getExiting, getParking and getSubEntrance, so each is null
      // when its group is absent.
      exiting = getTypeChildren("出入口");
      parking = getTypeChildren("停车场");
      subwayEntrance = getTypeChildren("");

      if (detail != null) {
        detail_id = detail.id;
      }
    }

    public List<SubPoi> getExiting() {
      return getTypeChildren("出入口");
    }

    public List<SubPoi> getParking() {
      return getTypeChildren("停车场");
    }

    public List<SubPoi> getSubEntrance() {
      return getTypeChildren("");
    }

    /**
     * The add methods create their list on first use. When parse set the field from a group, the
     * item goes into that group's shared list.
     */
    public void addExiting(SubPoi poi) {
      if (exiting == null)
        exiting = new ArrayList<SearchResult.SubPoi>();

      exiting.add(poi);
    }

    public void addParking(SubPoi poi) {
      if (parking == null)
        parking = new ArrayList<SearchResult.SubPoi>();

      parking.add(poi);
    }

    public void addSubwayEntrance(SubPoi poi) {
      if (subwayEntrance == null)
        subwayEntrance = new ArrayList<SearchResult.SubPoi>();
      subwayEntrance.add(poi);
    }

    public void addChildren(SubPoi poi) {
      if (children == null) {
        children = new ArrayList<SearchResult.SubPoi>();
      }
      children.add(poi);
    }

    public void addBusline(Busline busLine) {
      if (busline == null) {
        busline = new ArrayList<Busline>();
      }

      busline.add(busLine);
    }

    /**
     * 生成默认行政区中心点 [x,y]
     */
    public static PoiInfo makeName(String pid, String name, double x, double y, int adminCode, String district) {
      // Builds a minimal point without JSON; other fields keep their initial values.
      PoiInfo nearBy = new SearchResult.PoiInfo();
      nearBy.name = name;
      nearBy.pid = pid;
      nearBy.x = x;
      nearBy.y = y;
      nearBy.adminCode = adminCode;
      nearBy.district = district;
      return nearBy;
    }

    // 0: 无pid，1: 有pid且有坐标，2: 有pid但无坐标
    int getSuggestType() {
      // Coordinates exactly at 0,0 count as missing, so a point with a pid at x 0, y 0 returns 2.
      if (pid != null && pid.length() > 0) {
        if (x != 0 || y != 0) {
          return 1;
        } else {
          return 2;
        }
      }
      return 0;
    }
  }

  public static class Busline extends JsonModel {

    public String id = "";

    public String name = "";

    public String starttime = "";

    public String endtime = "";

    public String startname = "";

    public String endname = "";

    public String totalprice = "";

    public String loop = "";

    public String cityname = "";

    /**
     * Each stations element becomes a BusStation, whose subwaylineNames become SubBusline objects
     * holding SubLineTime entries.
     */
    @FieldAnnot(alias = "stations")
    public List<BusStation> buslineStation;

    /**
     * Still filled by setAll from a bounds string, while shape is built from xs and ys.
     */
    @Deprecated
    public String bounds;

    @FieldAnnot(ignore = true)
    public double[] shape;

    public Busline() {
    }

    public Busline(String id, String name, String starttime, String endtime, String startname, String endname, String totalprice,
        String loop, String cityname, List<BusStation> station, String bounds, double[] shape) {
      this.id = id;
      this.name = name;
      this.starttime = starttime;
      this.endtime = endtime;
      this.startname = startname;
      this.endname = endname;
      this.totalprice = totalprice;
      this.loop = loop;
      this.cityname = cityname;
      this.buslineStation = station;
      this.bounds = bounds;
      this.shape = shape;
    }

    public List<BusStation> stations() {
      return buslineStation;
    }

    public void parse(JSONObject jsonObject, int searchType) {
      super.parse(jsonObject, searchType);
      try {
        // xs and ys are interleaved, sized by xs. For example, xs [1,2] and ys [3,4] give
        // [1,3,2,4]; a shorter ys leaves NaN.
        JSONArray busShapeXArray = jsonObject.optJSONArray("xs");
        JSONArray busShapeYArray = jsonObject.optJSONArray("ys");
        // When either array is absent, shape keeps its previous value.
        if (busShapeXArray != null && busShapeYArray != null) {
          shape = new double[busShapeXArray.length() << 1];
          for (int i = 0; i < busShapeXArray.length(); i++) {
            double x = busShapeXArray.optDouble(i);
            double y = busShapeYArray.optDouble(i);
            shape[i << 1] = x;
            shape[(i << 1) + 1] = y;
          }
        }

      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  public static class BusStation extends JsonModel {

    public String station_no = "";

    public String name = "";

    public double x;

    public double y;

    public int code;

    public String pguid = "";

    public List<SubBusline> subwaylineNames;

    public BusStation() {
    }

    public BusStation(String station_no, String name, double x, double y, int code) {
      this.station_no = station_no;
      this.name = name;
      this.x = x;
      this.y = y;
      this.code = code;
    }
  }

  public static class SubBusline extends JsonModel {
    public String lineName = "";

    public List<SubLineTime> times;
  }

  public static class SubLineTime extends JsonModel {
    public String to = "";

    public String start = "";

    public String end = "";
  }

  /**
   * Not a JsonModel and not in typeMapping; SearchResult.parse builds these by hand.
   */
  public static class Business {
    public String name = "";

    public List<String> list;

    @Override
    public String toString() {
      return toStr(this);
    }
  }

  /**
   * Not in typeMapping, so setAll never builds one.
   */
  public static class RouteInfo extends JsonModel {
    public int pagesize;// 每页大小
    public int startcount;// 起点结果数
    public String startkey = "";// 起点查询条件
    public String starttype = ""; // 起点suggest类型
    public List<PoiInfo> startpoi;
    public int endcount;
    public String endkey = "";
    public String endtype = "";
    public List<PoiInfo> endpoi;
    public String type = "";

    public RouteInfo() {
    }

    public RouteInfo(int pagesize, int startcount, String startkey, String starttype, List<PoiInfo> startpoi, int endcount,
        String endkey, String endtype, List<PoiInfo> endpoi) {
      this.pagesize = pagesize;
      this.startcount = startcount;
      this.startkey = startkey;
      this.starttype = starttype;
      this.startpoi = startpoi;
      this.endcount = endcount;
      this.endkey = endkey;
      this.endtype = endtype;
      this.endpoi = endpoi;
    }

  }

  public static class CitySuggestion extends JsonModel {
    public String citycode = "";
    public String name = "";
    public String ename = "";
    public int adcode;
    public String resultnum = "";
    public int sortnum;
    public String province = "";

    public CitySuggestion() {
    }

    public CitySuggestion(String citycode, String name, String ename, int adcode, String resultnum, int sortnum) {
      this.citycode = citycode;
      this.name = name;
      this.ename = ename;
      this.adcode = adcode;
      this.resultnum = resultnum;
      this.sortnum = sortnum;
    }
  }

  /**
   * Set by parse from the business object, replacing anything setAll put there.
   */
  private List<Business> business;

  /**
   * Builds a result without JSON, so setAll never runs.
   */
  public static SearchResult make(int status, List<PoiInfo> list, String key, List<Busline> busline, String pid,
      int responseCode, int searchType, List<CitySuggestion> citysuggestion, int totalcount, RouteInfo routeInfo) {
    SearchResult result = new SearchResult();
    result.error = status;
    result.poi = list;
    result.keyword = key;
    result.busline = busline;
    result.pid = pid;
    result.responseCode = responseCode;
    result.searchType = searchType;
    result.citysuggestion = citysuggestion;
    result.totalcount = totalcount;
    result.routeInfo = routeInfo;
    return result;
  }

  public RouteInfo getRouteInfo() {
    // Returns null whenever startpoi and endpoi are both null, even if make stored a RouteInfo.
    if (startpoi == null && endpoi == null) {
      return null;
    }
    // Built once and cached, so later changes to the flat fields are not seen.
    if(routeInfo == null){
    	routeInfo = new RouteInfo();	
    	routeInfo.startcount = startcount;
    	routeInfo.startkey = startkey;
    	routeInfo.starttype = starttype;
    	routeInfo.startpoi = startpoi;
    	routeInfo.endcount = endcount;
    	routeInfo.endkey = endkey;
    	routeInfo.endtype = endtype;
    	routeInfo.endpoi = endpoi;
    	routeInfo.type = type;
    }
    return routeInfo;
  }
  
  public List<CitySuggestion> getCitySuggestion(){
	  return citysuggestion;
  }

  public SearchResult() {
  }

  public String getKeyword() {
    return keyword;
  }

  public void setKeyword(String keyword) {
    this.keyword = keyword;
  }

  public String getPid() {
    return pid;
  }

  public void setPid(String pid) {
    this.pid = pid;
  }

  public List<Busline> getBuslineList() {
    return busline;
  }

  public void setBuslineList(List<Busline> busline) {
    this.busline = busline;
  }

  /**
   * With a null jsonObject, only error, json and token are stored.
   */
  public void parse(JSONTokener token, int error, JSONObject jsonObject, int searchType) {
    this.error = error;
    json = jsonObject;
    this.token = token;
    if(jsonObject!=null){
    	int code = jsonObject.optInt("code");
    	// A code above 10000 replaces error and stops before any fill. For example, code 10001
    	// makes getStatus return 10001, and a new result's getPoi return null.
    	if(code>10000){//返回的是错误信息
    		this.error = code;
    		return;
    	}
		setAll(this, jsonObject, searchType);
		// Each key of the business object becomes a Business named after it, holding that key's
		// array as strings.
		if(jsonObject.has("business")){

			// Created whenever the key exists, so a business value that is not an object gives an
			// empty list.
			business = new ArrayList<Business>();
			JSONObject busi = jsonObject.optJSONObject("business");
			if (busi != null) {
				JSONArray names = busi.names();
				if (names != null) {
					for (int i = 0; i < names.length(); i++) {
						String name = names.optString(i);
						Business bu = new Business();
						bu.name = name;
						bu.list = new ArrayList<String>();
						business.add(bu);
						// The Business is added before its array is read, so a non-array value
						// leaves it with an empty list.
						try {
							JSONArray array = busi.getJSONArray(name);

							for (int j = 0; j < array.length(); j++) {
								bu.list.add(array.optString(j));
							}

						} catch (Exception e) {

						}
					}
	
				}
			}

		}
		
	    // is_rich may already come from setAll; only when it is empty is
	    // content.query_parse.sortDefaultType compared with the literal, setting spot on a match.
	    // A missing content or query_parse throws and leaves is_rich unchanged.
	    if ( jsonObject.has("content") && (is_rich == null || is_rich.length() == 0)) {
	      try {
	        JSONObject content = jsonObject.optJSONObject("content");
	        JSONObject query_parse = content.optJSONObject("query_parse");
	        String sortDefaultType = query_parse.optString("sortDefaultType");
	        if ("景点".equals(sortDefaultType)) {
	          is_rich = "spot";
	        }
	      } catch (Exception e) {
	      }
	    }
	}
  }
  
  public String is_rich = "";

  @Override
  public String toString() {
    return toStr(this);
  }

  public List<PoiInfo> getPoi() {
    return poi;
  }

  /**
   * Returns the status given to parse or make, or the response code when it was above 10000.
   */
  public int getStatus() {
    return error;
  }

  public int getTotalPoiCount() {
    return totalcount;
  }

  public List<PoiInfo> getList() {
    return poi;
  }

  public void setList(List<PoiInfo> poi) {
    this.poi = poi;
  }

  public List<Business> getBusiness() {
    return business;
  }

  public void setBusiness(List<Business> business) {
    this.business = business;
  }

  /**
   * Runtime retention is required, since setAll reads this annotation by reflection.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({
    ElementType.FIELD
  })
  public @interface FieldAnnot {
    // An empty alias, or one absent from the source, makes setAll use the field name.
    String alias() default ""; // ""为默认值

    // When true, setAll skips the field, though toString still prints it.
    boolean ignore() default false; // false为默认值
  }
}
