/*
 * Shows a map, gets a network-based location fix, then searches for places of set categories
 * within 500 m of that fix and lists them so the user can pick one and return it as a
 * LocationInfoModel result. Control runs from onCreate through initMap, where the map, given this
 * as its location source, calls activate to request location. onLocationChanged stores the
 * coordinates and city code and calls initPoi, whose asynchronous answers reach onPoiSearched,
 * which appends a page to poisList and rebuilds the list. The query, search object, page counter
 * and selected index are static, so they outlive the screen and are reset in destroyData.
 * loadingPoi, loadPoiSucc and loadPoiError switch between three UI states, and tapping the error
 * text retries whichever step failed.
 */
package com.obrobex.im.activity.message;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.obrobex.im.R;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.adapter.LocationPoiItemAdapter;
import com.obrobex.im.bean.LocationInfoModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.LZDateUtil;
import com.obrobex.im.util.NetUtil;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZPullToRefreshListView;
import com.obrobex.im.view.refresh.PullToRefreshBase;
import com.nostra13.universalimageloader.utils.L;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <p>
 * 发送地址微调
 * <p>
 */

@SuppressLint("UseSparseArrays")
public class LocationAdjustmentActivity extends ActivitySupport implements
		View.OnClickListener, PoiSearch.OnPoiSearchListener, LocationSource, AMapLocationListener, Runnable {

	private final static String TAG = "LocationAdjustmentActivity";
	private LZPullToRefreshListView pullToRefreshListView;
	private AMapLocation aMapLocation;
	private AMap aMap;
	private MapView mapView;
	private LocationManagerProxy mAMapLocationManager;
	private LocationSource.OnLocationChangedListener mListener;
	private UiSettings mUiSettings;
	private LocationPoiItemAdapter locationPoiItemAdapter;
	/**
	 * Static, so one search object serves every instance; initPoi builds it once and destroyData
	 * drops it.
	 */
	private static PoiSearch poiSearch = null;
	/**
	 * Public and static so startQuery can reach it; keyword, category filter, city code and page
	 * size are fixed when it is first built.
	 */
	public static PoiSearch.Query query = null;
	private ListView poiItemsListView;
	/**
	 * Zero-based page the next startQuery asks for; onPoiSearched advances it only after a full
	 * page whose farthest item is within 490 m, and destroyData sets it back to 0.
	 */
	public static int currentPage = 0;
	private LocationInfoModel locationInfoModel;
	List<LocationInfoModel> poisList;
	/**
	 * Intent extra key under which the chosen LocationInfoModel is returned.
	 */
	public static String locationCheckInPoisKey = "location_check_in_pois_info";
	/**
	 * Result code passed to setResult when a place is confirmed.
	 */
	public static int RESULTCODE = 0x0002;
	private TextView poiErrorShow;
	private ProgressBar poiProgressBar;
	private LinearLayout linearLayout;

	private String keyword = "";
	/**
	 * Pipe-separated category names passed as the type filter of the search query.
	 */
	private String poitype = "公司企业|汽车销售|汽车维修|摩托车服务|餐饮服务|购物服务|医疗保健服务|住宿服务|风景名胜|商务住宅|政府机构及社会团体|科教文化服务|汽车服务|道路附属设施|公共设施";
	private String cityCode = "";
	/**
	 * Serves as the query page size, as the full-page test for more data, and as the scroll offset
	 * in initMyPoiItemsData.
	 */
	private int currentPageSize = 15;
	/**
	 * onLocationChanged replaces this and the longitude with the fix before it calls initPoi.
	 */
	private double currentLatitude = 39.93134307861328;
	private double currentLongitude = 116.35301208496094;
	/**
	 * Index into poisList of the picked place, copied from the adapter's static checkItemId.
	 */
	private int currentItemId = 0;

	/**
	 * Pages already appended to poisList; a second answer for the same page is dropped so no place
	 * is listed twice.
	 */
	List<Integer> pageList = new ArrayList<Integer>();
	/**
	 * Carries the 15-second post of this Runnable made in activate; onDestroy removes it.
	 */
	private Handler handler = new Handler();
	/**
	 * Handed to the list on every pull-up; turns false once a page comes back short or reaches
	 * past 490 m.
	 */
	private boolean isHasMoreDate = true;
	private int postDelayedID = 0; 
	/**
	 * 定位成功
	 */
	private boolean isLocationSuccess = false;
	
	/**
	 * 搜索成功
	 */
	private boolean isPoiSearchSuccess = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_check_in);
		ExitAppliation.getInstance().addActivity(this);
		poisList = new ArrayList<LocationInfoModel>();
		initLocationCheckInView();
		// Must run before initMap, which asks this view for its map.
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		initMap();
		// The list stays hidden behind the progress bar until the first search page or an error
		// arrives.
		loadingPoi();
	}

	/**
	 * 
	 * 初始化views
	 */
	private void initLocationCheckInView() {
		super.getNavAreaControl();
		nav_text_left_btn.setVisibility(View.VISIBLE);
		nav_text_left_btn.setText(getResources().getString(
				R.string.location_check_in));
		nav_text_left_btn.setTextColor(Color.WHITE);
		nav_text_left_btn.setOnClickListener(this);

		nav_text_right_btn.setVisibility(View.VISIBLE);
		nav_text_right_btn.setText(getResources().getString(
				R.string.public_ok));
		nav_text_right_btn.setTextColor(Color.WHITE);
		nav_text_right_btn.setOnClickListener(this);

		nav_titleText.setVisibility(View.VISIBLE);
		nav_titleText.setText(getResources().getString(
				R.string.locaiton_check_in_adjustment));

		mapView = (MapView) findViewById(R.id.map);

		linearLayout = (LinearLayout) findViewById(R.id.sign_map_signinfo);
		poiErrorShow = (TextView) findViewById(R.id.sign_map_error_image_show);
		poiErrorShow.setOnClickListener(this);
		poiProgressBar = (ProgressBar) findViewById(R.id.location_check_in_pois_loading);
		pullToRefreshListView = (LZPullToRefreshListView) findViewById(R.id.location_check_in_pois);
		pullToRefreshListView.setScrollLoadEnabled(true);
		poiItemsListView = pullToRefreshListView.getRefreshableView();
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Tells the list whether more pages exist, then requests currentPage; once
						// isHasMoreDate is false, currentPage still names the last loaded page, so
						// its answer is dropped by the pageList check in onPoiSearched.
						pullToRefreshListView
								.setHasMoreData(isHasMoreDate);
						startQuery();
					}
				});
	}

	/**
	 * 
	 * button event response.
	 * 
	 * @param v
	 *            view
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_left_btn:
			finish();
			break;
		case R.id.text_right_btn:
			// The adapter keeps the selection in a static field, so it is read from there.
			currentItemId = LocationPoiItemAdapter.checkItemId;
			// With an empty list the button does nothing.
			if (poisList.size() > 0) {
				locationInfoModel = poisList.get(currentItemId);
				Intent locationIntent = new Intent(this,LocationCheckInActivity.class);
				locationIntent.putExtra(locationCheckInPoisKey,locationInfoModel);
				setResult(RESULTCODE, locationIntent);
				locationInfoModel=null;
				finish();
			}
			break;
		case R.id.sign_map_error_image_show:
			int netState = NetUtil.getNetWorkState(this);
			// A state of 0 is treated as no network: a dialog is shown and the error view stays up
			// for another try.
			if (netState == 0) {
				LZDialog.showRadioDialog(this,
						getString(R.string.public_dialog_title),
						getString(R.string.public_network_check),
						getString(R.string.public_ok), 8, null);
					return;
			}
			loadingPoi();
			// After a failed fix aMap is null, so initMap fetches the map again and setUpMap makes
			// this the location source once more; a later successful fix calls initPoi itself.
			if (!isLocationSuccess) {
				initMap();
			}
			// Located but the search failed: query and poiSearch already exist, so initPoi just
			// sends the search again.
			if (isLocationSuccess && !isPoiSearchSuccess) {
				initPoi();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void registerIQListener() {
	}

	/**
	 * 
	 * 查询poi
	 */
	private void initPoi() {
		// Built only while null, so later fixes do not move the search circle until destroyData
		// clears both objects.
		if (query == null) {
			query = new PoiSearch.Query(keyword, poitype, cityCode);
			query.setPageSize(currentPageSize);
			query.setPageNum(currentPage);// 设置查第一页
		}
		if (poiSearch == null) {
			poiSearch = new PoiSearch(this, query);
			// The 490 m test in onPoiSearched stops paging near the edge of this radius.
			poiSearch.setBound(new PoiSearch.SearchBound(
					new LatLonPoint(currentLatitude, currentLongitude), 500));// 设置周边搜索的中心点以及半径

			poiSearch.setOnPoiSearchListener(this);

		}
		startQuery();
	}

	/**
	 * Needs query and poiSearch already built by initPoi; the answer arrives in onPoiSearched
	 * through the listener set there.
	 */
	public static void startQuery() {
		query.setPageNum(currentPage);// 设置查询的页码
		poiSearch.searchPOIAsyn();
	}

	@Override
	public void onPoiItemDetailSearched(PoiItemDetail arg0, int arg1) {
	}

	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		Log.i("aaaaa", "==PoiSearched==");
		// rCode 0 is success; other codes go to the branch below.
		if (rCode == 0) {
			Log.i("aaaaa", "==PoiSearched==1111");
			// pageList is null once destroyData ran, when a search answers after the screen closed.
			if (result == null || result.getQuery() == null || pageList == null) {

				return; // 异常处理
			}
			// A page already in pageList came back again, so nothing is added.
			if (pageList.contains(currentPage)) {

				return;
			}
			List<PoiItem> poiItems = result.getPois();// 取得当前页的poiitem数据，页数从数字0开始
			if (poiItems != null && poiItems.size() > 0) {
				Log.i("aaaaa", "==PoiSearched==成功");
				isPoiSearchSuccess = true;
				for (int i = 0; i < poiItems.size(); i++) {
					PoiItem poiInfos = poiItems.get(i);
					// The description is built from region names, street and title; distance is
					// added only beyond 100 m.
					String positionDesc = locationInfoToString(
							poiInfos.getProvinceName(), poiInfos.getCityName(),
							poiInfos.getAdName(), poiItems.get(i).getSnippet(),
							poiInfos.getDistance(), poiInfos.getTitle());
					locationInfoModel = new LocationInfoModel();
					locationInfoModel.setPositionDesc(positionDesc);
					locationInfoModel.setPoiLatitude(String.valueOf(poiInfos
							.getLatLonPoint().getLatitude()));
					locationInfoModel.setPoiLongitude(String.valueOf(poiInfos
							.getLatLonPoint().getLongitude()));
					locationInfoModel.setPoiSnippet(poiItems.get(i)
							.getSnippet());// 街道地址
					locationInfoModel.setCurrentTime(LZDateUtil
							.date2Str(LZDataManager.GetCurrentDateTime(),
									"yyyy-MM-dd HH:mm"));
					locationInfoModel.setPoiTitle(poiInfos.getTitle());// title
					// Each entry records the current user and the time of the search, to the
					// minute.
					locationInfoModel.setUserId(LZImApplication.getInstance()
							.getSpUtil().getCurrentUserID() + "");
					poisList.add(locationInfoModel);
					locationInfoModel = null;
					L.d(TAG, "I=" + i + " ,CURRENTPAGE=" + currentPage + "---"
							+ positionDesc);
				}
				// The page is recorded before currentPage may advance, so a repeat answer for it
				// is ignored.
				pageList.add(currentPage);
				loadPoiSucc();
				// Runs before currentPage advances, so inside it currentPage still names the page
				// just added.
				initMyPoiItemsData();
				// Example: page 0 returns 15 items with the last 320 m away, so currentPage
				// becomes 1; if page 1 returns 9 items, isHasMoreDate turns false and currentPage
				// stays 1.
				if (poiItems.size() < currentPageSize
						|| poiItems.get(poiItems.size() - 1).getDistance() > 490) {
					isHasMoreDate = false;
				} else {
					currentPage++;
				}
				L.d(TAG, "isHasMoreDate:" + isHasMoreDate + "==currentPage:"
						+ currentPage);
			} else if (currentPage == 0) {
				// No place near the location: the first page shows the error view to retry from.
				isPoiSearchSuccess = false;
				loadPoiError(getString(R.string.location_Adjustment_error_msg));
			}
		}else{
			// A failure on a later page leaves the already shown list as it is.
			if (currentPage == 0) {
				Log.i("aaaaa", "==PoiSearched==失败"+rCode);
				isPoiSearchSuccess = false;
				loadPoiError(getString(R.string.location_Adjustment_error_msg));
			}
		}
	}

	/**
	 * 拼地址
	 * 
	 * @param provinceName
	 * @param cityName
	 * @param adName
	 * @param poiSnippet
	 * @param poiDistance
	 * @param poiTitle
	 * @return
	 */
	private String locationInfoToString(String provinceName, String cityName,
			String adName, String poiSnippet, int poiDistance, String poiTitle) {
		// Example: province and city both equal the same city name, so the result starts with the
		// city, then district, street, the bracketed title and, if over 100 m, the distance.
		if (provinceName.equals(cityName)) {
			// 市辖区只显示市
			provinceName = "";
		}
		String strDistance = "";
		if (poiDistance > 100) {
			strDistance = "，距离中心点" + poiDistance + "米";
		}
		String strTitle = "";
		if (!TextUtils.isEmpty(poiTitle)) {
			strTitle = "『" + poiTitle + "』";
		}
		return provinceName + cityName + adName + poiSnippet + strTitle
				+ strDistance;
	}

	private void initMap() {
		// Setup runs once per map object; onLocationChanged nulls aMap on failure, so a retry
		// repeats setUpMap.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
			mUiSettings = aMap.getUiSettings();
		}
		mUiSettings.setLogoPosition(2);
		mUiSettings.setZoomPosition(0);
		// 设置倾斜手势
		mUiSettings.setTiltGesturesEnabled(true);
		// 设置旋转手势
		mUiSettings.setRotateGesturesEnabled(false);
		// 设置地图默认的缩放倍数
		aMap.moveCamera(CameraUpdateFactory.zoomTo(18.68f));
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		// 定位的小图标
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.current_location_64));
		// 精度圈的边框颜色
		myLocationStyle.strokeColor(Color.alpha(0));
		// 精度圈的填充颜色
		myLocationStyle.radiusFillColor(Color.alpha(0));
		// 精度圈的边框宽度
		myLocationStyle.strokeWidth(5f);

		aMap.setMyLocationStyle(myLocationStyle);
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
		aMap.setLocationSource(this);
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Stops updates and destroys the location manager, so the next activate builds a new one.
		deactivate();
		L.d(TAG, "==LocationAdjustmentActivity==onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		L.d(TAG, "==LocationAdjustmentActivity==onStop");
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		// Drops the pending 15-second post before the screen is torn down.
		handler.removeCallbacks(this);
		super.onDestroy();
		destroyData();
		L.d(TAG, "==LocationAdjustmentActivity==onDestroy");
	}

	private void destroyData() {
		if (aMap != null) {
			aMap.clear();
			aMap = null;
		}
		mapView.onDestroy();
		deactivate();

		aMapLocation = null;
		// These statics outlive the activity; resetting them lets the next instance start at page
		// 0 with a new query and search centered on its own fix.
		LocationPoiItemAdapter.checkItemId = 0;
		currentPage = 0;
		currentItemId = 0;
		locationInfoModel = null;
		poisList = null;
		pageList = null;
		isHasMoreDate = true;
		query = null;
		poiSearch = null;
		isLocationSuccess = false;
		isPoiSearchSuccess = false;
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		aMapLocation = aLocation;
		// Needs the listener from activate, a fix and error code 0; the && chain stops before
		// getAMapException when aLocation is null.
		if (mListener != null && aLocation != null
				&& aLocation.getAMapException().getErrorCode() == 0) {
			Log.i("aaaaa", "定位succ");
			isLocationSuccess = true;
			
			// 显示系统小蓝点
			mListener.onLocationChanged(aLocation);
			currentLatitude = aLocation.getLatitude();
			currentLongitude = aLocation.getLongitude();
			// The city code taken from the fix's extras becomes the city of the search query.
			cityCode = aLocation.getExtras().getString("citycode");
			initPoi();
			L.d(TAG, "==" + currentLatitude + "==" + currentLongitude
					+ "==" + cityCode);
		} else {
			Log.i("aaaaa", "定位error" );
			// Clearing aMap makes the retry in onClick rebuild the map setup and start location
			// again.
			aMap = null;
			isLocationSuccess = false;
			loadPoiError(getString(R.string.location_Adjustment_error_msg));
		}
	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		// The first activation creates a network-only location manager and starts requests that
		// report to onLocationChanged.
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			// false表示纯网络定位
			mAMapLocationManager.setGpsEnable(false);
			mAMapLocationManager.requestLocationData(
					"lbs", -1, 10, this);
			// Posts this Runnable 15 seconds ahead; its run method does nothing.
			handler.postDelayed(this, 1000 * 15); 
		} else if (!isLocationSuccess) {
			// Later activations request again only while no fix has succeeded.
			mAMapLocationManager.requestLocationData(
					"lbs", -1, 10, this);
		}
	}

	@Override
	public void deactivate() {
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destroy();
		}
		mAMapLocationManager = null;
	}

	private void initMyPoiItemsData() {
		// A new adapter over the whole list is built for every page, keeping the selected index.
		locationPoiItemAdapter = new LocationPoiItemAdapter(this, poisList);
		currentItemId = LocationPoiItemAdapter.checkItemId;
		locationPoiItemAdapter.setCheckItemId(currentItemId);
		poiItemsListView.setAdapter(locationPoiItemAdapter);
		if (currentPage != 0) {
			// Example: after page 1 poisList holds 30 items, so the selection is 30 - 1 - 15 = 14,
			// the last item of page 0.
			poiItemsListView.setSelection(poisList.size() - 1 - currentPageSize);
		}
		pullToRefreshListView.onPullUpRefreshComplete();
	}

	// 正在加载的进度提示
	private void loadingPoi() {
		// Loading state: the confirm button is disabled and the error text cannot be tapped.
		nav_text_right_btn.setClickable(false);
		nav_text_right_btn.setBackgroundResource(R.drawable.rightbarbuttonbkgx);
		pullToRefreshListView.setVisibility(View.GONE);
		poiProgressBar.setVisibility(View.VISIBLE);
		linearLayout.setBackgroundColor(Color.parseColor("#ffffff"));
		poiErrorShow.setVisibility(View.GONE);
		poiErrorShow.setClickable(false);
	}

	// 过程成功
	private void loadPoiSucc() {
		pullToRefreshListView.setVisibility(View.VISIBLE);
		poiProgressBar.setVisibility(View.GONE);
		// Success state: confirming is allowed only once a page of places is shown.
		nav_text_right_btn.setClickable(true);
		poiErrorShow.setVisibility(View.GONE);
		poiErrorShow.setClickable(false);
		nav_text_right_btn.setBackgroundResource(R.drawable.bar_button_blue2x);
	}

	// 显示失败.并接受处理
	private void loadPoiError(String string) {
		nav_text_right_btn.setClickable(false);
		nav_text_right_btn.setBackgroundResource(R.drawable.rightbarbuttonbkgx);

		pullToRefreshListView.setVisibility(View.GONE);
		poiProgressBar.setVisibility(View.GONE);
		poiErrorShow.setVisibility(View.VISIBLE);
		poiErrorShow.setText(string);
		// Making the error text clickable routes taps to the retry branch in onClick.
		poiErrorShow.setClickable(true);
		poiErrorShow.setTextColor(Color.BLUE);
	}
	
	@Override
	public void run() {
	}
	
}
