/*
 * Lets the user pick a company or home address by typing into a search box, choosing a suggestion,
 * and confirming. Typed text is debounced through a Handler, which runs a suggestion search and
 * recenters the map marker on the current coordinates. The suggestions come back in
 * onSearchSuggestion and fill the dropdown through AutoAdapter. Choosing one stores it as the
 * box's tag and updates the coordinates. Confirm saves the tagged pick's name and coordinates into
 * RemindSettingConfig under the slot chosen by setType.
 */
package com.qihoo.safetravel.avtivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.magic.R;
import com.qihoo.magic.core.DockerActivity;
import com.qihoo.safetravel.location.RemindSettingConfig;
import com.norbelix.mobile.lbs.appfactory.QHAppFactory;
import com.norbelix.mobile.lbs.map.MapCtrl;
import com.norbelix.mobile.lbs.map.MapView;
import com.norbelix.mobile.lbs.map.MyLocationConfiguration;
import com.norbelix.mobile.lbs.map.MyLocationMarker;
import com.norbelix.mobile.lbs.search.Search;
import com.norbelix.mobile.lbs.search.SearchResult;
import com.norbelix.mobile.lbs.location.SignatureUtil;

import java.util.List;

public class MapSearchActivity extends DockerActivity implements View.OnClickListener, Search.SearchListener{

	private static final String TAG = "MapSearchActivity";
	AutoCompleteTextView mSearchView;
	TextView mTitle;
	private static final int MSG_SEARCH = 0;

	private MapCtrl mMapCtrl;
	private Search mSearch;
	/**
	 * x holds longitude and y latitude; both start at these defaults, are replaced by the intent's
	 * values, and then by each picked suggestion.
	 */
	double x = 116.49119;// 定义初始化的经度
	double y = 39.9883;// 定义初始化的纬度

	/**
	 * 1 selects the company (off-work) address slot and 2 the home address slot; a missing extra
	 * reads as 1.
	 */
	private int setType;
	private MapView mMapView;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SEARCH:
				String s = (String) msg.obj;
				// After the search it moves the my-location marker to the current coordinates,
				// passing latitude first to setPosition but longitude first to moveTo.
				mSearch.searchSuggestion(s);

				MyLocationMarker myLocation = mMapCtrl
						.getMyLocationMarker();
				myLocation.setPosition(y, x);
				myLocation.update();
				mMapCtrl.setMyLocationMode(
						MyLocationConfiguration.LocationMode.NORMAL, 0);
				mMapCtrl.moveTo(x, y, 400);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Set just before onItemClick calls setText, so the text watcher it triggers skips one change
	 * instead of starting a new search and clearing the picked tag.
	 */
	private boolean mItemClick;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.saferide_activity_map_search);
		String mAddress = getIntent().getStringExtra("address");
		setType = getIntent().getIntExtra("setType", 1);
		mTitle = (TextView) findViewById(R.id.tv_title);
		// Any type other than 1 gets the home title, while saving on confirm only knows types 1
		// and 2.
		mTitle.setText(setType == 1?"公司位置":"家庭位置");

		if (!TextUtils.isEmpty(getIntent().getStringExtra("longitude")) &&
				!TextUtils.isEmpty(getIntent().getStringExtra("latitude"))) {
			// Both extras must be non-empty before either is parsed; a non-numeric string makes
			// parseDouble throw NumberFormatException here.
			x = Double.parseDouble(getIntent().getStringExtra("longitude"));
			y = Double.parseDouble(getIntent().getStringExtra("latitude"));
		}


		QHAppFactory.init(this, "YOUR_MAP_APP_KEY",
				null, null);
		QHAppFactory.setDebugMode(false);
		mMapView = (MapView)findViewById(R.id.mapview);
		mMapView.setTextureView(false);
		// The map opens centered on x, y at zoom 15, so a stored address shows its own spot.
		mMapView.init(this, x, y, 15);

		mMapView.getMap().setMyLocationEnabled(true);
		mMapCtrl = mMapView.getMap();
		mSearch = new Search(this, this);
		SignatureUtil.instance.init(this, "YOUR_MAP_APP_KEY");
		mSearchView = (AutoCompleteTextView) findViewById(R.id.search);
		mItemClick = false;

		mSearchView.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						if (mItemClick) {
							mItemClick = false;
							return;
						}
						String str = s.toString();
						// Removing the pending message before posting a new one debounces input,
						// so typing "abc" within 500 ms sends a single search for "abc".
						mHandler.removeMessages(MSG_SEARCH);
						// Any edit by the user drops the earlier pick, so confirm cannot save a
						// suggestion that no longer matches the text.
						mSearchView.setTag(null);
						if (!TextUtils.isEmpty(str)) {
							Message msg = mHandler.obtainMessage(MSG_SEARCH,
									str);
							mHandler.sendMessageDelayed(msg,
									500L);
						}
					}
				});
				mSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						SearchResult.PoiInfo poiInfo = (SearchResult.PoiInfo) parent
								.getItemAtPosition(position);
						mItemClick = true;
						mSearchView.setText(poiInfo.name);
						if (null != poiInfo.name) {
							mSearchView.setSelection(poiInfo.name.length());
						}
						// The tag carries the chosen suggestion to the confirm handler in onClick.
						mSearchView.setTag(poiInfo);
						x = poiInfo.x;
						y = poiInfo.y;
					}
				});
				// The listener is already attached and mItemClick is false, so a non-empty initial
				// address also starts a suggestion search after the 500 ms delay.
				mSearchView.setText(mAddress);
				if (null != mAddress) {
					mSearchView.setSelection(mAddress.length());
				}

		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.tv_select_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.tv_select_confirm:

				if (TextUtils.isEmpty(mSearchView.getText().toString())) {
					Toast.makeText(this, "选择地址不能为空！", Toast.LENGTH_SHORT).show();
					return;
				}
				// If no suggestion was picked since the text last changed, the tag is null and nothing is saved. The
				// activity still returns result 2 and closes.
				Object poiInfoObj = mSearchView.getTag();
				if(null != poiInfoObj && poiInfoObj instanceof SearchResult.PoiInfo){
					SearchResult.PoiInfo poiInfo = (SearchResult.PoiInfo) poiInfoObj;
					String x = String.valueOf(poiInfo.x);
					String y = String.valueOf(poiInfo.y);
					String xy ="";
					if(!TextUtils.isEmpty(x) && !TextUtils.isEmpty(y)){
						// Stored as longitude then latitude, e.g. x=116.49119 and y=39.9883 give
						// "116.49119,39.9883".
						xy  = "" + x +","+ y;
					}

					if(setType == 1){
						RemindSettingConfig.setOffWorkRemindAddress(poiInfo.name);
						RemindSettingConfig.setOffWorkRemindAddressXY(xy);
					}else if(setType == 2){
						RemindSettingConfig.setRechHomeRemindAddress(poiInfo.name);
						RemindSettingConfig.setRechHomeRemindAddressXY(xy);
					}
				}
				setResult(2);
				finish();
				break;
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// The map view gets the activity's pause and resume calls so it can track the lifecycle.
		mMapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		try {
			mMapView.onDestroy();
		} catch (Error e) {

		}
		// Drops any pending debounced search, so the handler cannot call into search or the map
		// after the activity is destroyed.
		mHandler.removeMessages(MSG_SEARCH);
	}

	@Override
	public void onSearchResult(SearchResult res) {

	}

	@Override
	public void onSearchSuggestion(SearchResult res) {
		List<SearchResult.PoiInfo> list = res.getList();
		// A null list leaves the current dropdown as it is; an empty list also keeps the previous
		// adapter.
		if (list == null) {
			return;
		}
		for(SearchResult.PoiInfo pn: list){
		}
		if(list != null && list.size()>0) {
			// A new adapter is built for each result, replacing the previous suggestions outright.
			AutoAdapter mAdapter = new AutoAdapter(list, this);
			mSearchView.setAdapter(mAdapter);
			mSearchView.showDropDown();
		}
	}

	@Override
	public void onSearchPoi(SearchResult res) {

	}

	@Override
	public void onSearchBus(SearchResult res) {

	}

	@Override
	public void onSearchMapPoi(SearchResult res) {

	}

	@Override
	public void onSearchMapDti(SearchResult res) {

	}

	@Override
	public void onSearchNearby(SearchResult res) {

	}

	/**
	 * Presents a fixed list of suggestions, each row showing the place name with its address
	 * below.
	 */
	private class AutoAdapter extends BaseAdapter implements Filterable{

		private List<SearchResult.PoiInfo> mList;
		private LayoutInflater mLayoutInflater;

		public AutoAdapter(List<SearchResult.PoiInfo> list, Context context) {
			mList = list;
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return (long) position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused.
			View view = mLayoutInflater.inflate(android.R.layout.simple_list_item_2, null);
			TextView textView = (TextView) view.findViewById(android.R.id.text1);
			TextView addressView = (TextView) view.findViewById(android.R.id.text2);
			SearchResult.PoiInfo poiInfo = (SearchResult.PoiInfo) getItem(position);
			textView.setText(poiInfo.name);
			addressView.setText(poiInfo.address);
			return view;
		}

		@Override
		public Filter getFilter() {
			// Returns the list as it stands, so the text box's own filtering step never hides any
			// suggestion the search returned.
			return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = new FilterResults();
					filterResults.count = mList.size();
					filterResults.values = mList;
					return filterResults;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					mList = (List<SearchResult.PoiInfo>) results.values;
				}
			};
		}

	}

}
