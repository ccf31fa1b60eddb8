/*
 * Shows a paged list of past location records that are fetched from the XMPP server. A query for a
 * 1-based inclusive index range is sent only after a connectivity ping succeeds. The reply comes
 * back through a listener that onResume installs on the shared ImService.imSmack, and that
 * listener forwards it as a Message to mHandler. The handler appends the page, then either
 * advances the range or clears isHaveData, and ends the footer refresh. The first query runs from
 * run() 100 ms after onCreate, and later queries come from pull-up; onDestroy unhooks the listener
 * only while the shared slot still holds it.
 */
package com.obrobex.im.activity.message;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.adapter.HistoryLocationAdapter;
import com.obrobex.im.bean.LocationInfoModel;
import com.obrobex.im.interfaces.IIQForGetLocaitonAbatract;
import com.obrobex.im.util.L;
import com.obrobex.im.view.LZPullToRefreshListView;
import com.obrobex.im.view.refresh.PullToRefreshBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * <p>文件描述:定位历史 </p>
 */
public class HistoryLocationsActivity extends ActivitySupport implements
        View.OnClickListener,Runnable {

    private static final String TAG = "HistoryLocationsActivity";
    
    /**
     * Every received page is appended here in arrival order, and the adapter is rebuilt over this
     * same list.
     */
    public List<LocationInfoModel> locationList = new ArrayList<LocationInfoModel>();

    HistoryLocationAdapter historyLocationAdapter;
    private LZPullToRefreshListView pullToRefreshListView;
    
    // 定位历史列表视图
    private ListView historyLocationsListView;
    // 用来显示没有数据情况下的提示
    private TextView noHistoryLocaions;
    // 用来装载已得到的页码，避免同一页重复加载
    private List<Integer> pageList = new ArrayList<Integer>();
    /**
     * Cleared when the last page has arrived, when a later page comes back empty, or on the error
     * message; once it is false, pull-up only completes the footer and sends no query.
     */
    private boolean isHaveData = true; 
    
    /**
     * Total record count the server reports with the latest page, parsed from the reply's string.
     */
    private int datacount = 0; 
    
    // 业务使用常量
    private final int HISTORY_LOCATIONS_RECEIVE_SUCCESS = 1;
    private final int HISTORY_LOCATIONS_DATA_LOAD_OVER = 2;
    private final int HISTORY_LOCATIONS_NO_DATE = -1;
    private final int HISTORY_LOCATIONS_RECEIVE_ERROR = 3;
    /**
     * Inclusive 1-based index range of the next page to request; both bounds move forward by
     * PAGE_LOCATIONS_NUMBERS after each page that is not the last.
     */
    private int STARTINDEX = 1;
    private int ENDINDEX = 15;
    /**
     * Computed once at construction from the initial bounds, so it stays 15 even after STARTINDEX
     * and ENDINDEX advance.
     */
    private final int PAGE_LOCATIONS_NUMBERS = ENDINDEX - STARTINDEX + 1;
    /**
     * Page the pending query asks for; it is also the key checked against pageList, so a second
     * reply for the same page is dropped.
     */
    private int CURRENT_PAGE = 1;

    private IIQForGetLocaitonAbatract locationIQListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locations_history);
        initView();
        // The first page, 1..15, is requested through run() after a 100 ms delay.
        mHandler.postDelayed(this, 100);
    }

    private void initView() {
        super.getNavAreaControl();
        nav_text_left_btn.setVisibility(View.VISIBLE);
        nav_text_left_btn.setText(getString(R.string.public_back));
        nav_text_left_btn.setOnClickListener(this);
        nav_titleText.setVisibility(View.VISIBLE);
        nav_titleText.setText(getString(R.string.locations_history_title));
        
        noHistoryLocaions = (TextView)findViewById(R.id.locations_history_no_data_hint);
        
        pullToRefreshListView = (LZPullToRefreshListView) findViewById(R.id.locations_history);
        pullToRefreshListView.setScrollLoadEnabled(true);
        
        historyLocationsListView = pullToRefreshListView.getRefreshableView();
        
		// 为列表显示设置上拉和下拉监听器
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {

					}
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The footer state uses the flag left by the previous reply. The query
						// below is sent only while that flag is true.
						pullToRefreshListView.setHasMoreData(isHaveData);
						if (!isHaveData) {
							pullToRefreshListView.onPullUpRefreshComplete();
							return;
						}
						queryLocations(STARTINDEX, ENDINDEX);
					}
				});
    }

    
    @Override
    protected void onResume() {
        super.onResume();
        
        registerIQListener();
        
    }

    @Override
    protected void onDestroy() {
        if (ImService.imSmack != null
                && ImService.imSmack.iIQForGetLocaitonInterface == locationIQListener) {
            ImService.imSmack.iIQForGetLocaitonInterface = null;
        }
        super.onDestroy();
    }
    
    @Override
    protected void registerIQListener() {
        
        if (ImService.imSmack != null) {
            // The chained assignment keeps the instance in locationIQListener so onDestroy can
            // compare it against the shared slot.
            ImService.imSmack.iIQForGetLocaitonInterface = locationIQListener = new IIQForGetLocaitonAbatract() {
                public void receiveIQForGetLocation(String datacount,List<LocationInfoModel> locationList) {
                    
                    L.d(TAG, "==" +
                            "receiveIQForGetLocation" + "==" + locationList.size());
                    L.d(TAG, "datacount:" + datacount + "==PAGE_NUMBERS:" + CURRENT_PAGE);
                    
                    // Results are handed to mHandler as a Message rather than applied here; an
                    // empty list on page 1 means there is no history at all, while on a later page
                    // it means the end was reached.
                    if (locationList.size() > 0) {
                        Message msg = mHandler.obtainMessage();
                        msg.obj = locationList;
                        // datacount must be a decimal integer string, because Integer.parseInt
                        // throws NumberFormatException otherwise.
                        msg.arg1 = Integer.parseInt(datacount);
                        msg.what = HISTORY_LOCATIONS_RECEIVE_SUCCESS;
                        mHandler.sendMessage(msg);
                    } else if (locationList.size() == 0 && CURRENT_PAGE != 1) {
                        mHandler.sendEmptyMessage(HISTORY_LOCATIONS_DATA_LOAD_OVER);
                    } else if (locationList.size() == 0 && CURRENT_PAGE == 1) {
                        mHandler.sendEmptyMessage(HISTORY_LOCATIONS_NO_DATE);    
                    } else {
                        mHandler.sendEmptyMessage(HISTORY_LOCATIONS_RECEIVE_ERROR);    
                    }
                    
                }
            };
        }
    }
    
    
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.text_left_btn:
            finish();
            break;
        default:
            break;
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case HISTORY_LOCATIONS_RECEIVE_SUCCESS:
                if (!pageList.contains(CURRENT_PAGE)) {
                    // 添加本页的定位历史数据
                    locationList.addAll((List<LocationInfoModel>)msg.obj);
                    datacount = msg.arg1;
                    historyLocationAdapter = new HistoryLocationAdapter(locationList, HistoryLocationsActivity.this);
                    historyLocationsListView.setAdapter(historyLocationAdapter);
                    
                    pageList.add(CURRENT_PAGE);
                    // Example with datacount 40: page 1 checks 40 > 15 and moves to 16..30, page 2
                    // checks 40 > 30 and moves to 31..45, and page 3 checks 40 > 45, which fails
                    // and clears isHaveData.
                    if (datacount > CURRENT_PAGE * PAGE_LOCATIONS_NUMBERS) {
                        CURRENT_PAGE = CURRENT_PAGE + 1;
                        STARTINDEX = STARTINDEX + PAGE_LOCATIONS_NUMBERS;
                        ENDINDEX = ENDINDEX + PAGE_LOCATIONS_NUMBERS;    
                    } else {
                        isHaveData = false;
                    }
                    initHistoryLocationData();
                }
                break;
            case HISTORY_LOCATIONS_NO_DATE:
                // Reached only for an empty first page, so the list is hidden and the empty hint
                // is shown in its place.
                pullToRefreshListView.setVisibility(View.GONE);
                noHistoryLocaions.setVisibility(View.VISIBLE);
                noHistoryLocaions.setText(getString(R.string.location_history_has_no_data_toast1));
                break;
            case HISTORY_LOCATIONS_DATA_LOAD_OVER:
                isHaveData = false;
                pullToRefreshListView.onPullUpRefreshComplete();
                break;
            case HISTORY_LOCATIONS_RECEIVE_ERROR:
                isHaveData = false;
                pullToRefreshListView.onPullUpRefreshComplete();
                break;
           }
       }
    };

    /**
     * <p>方法描述: 重建定位数据适配器，定位列表位置并结束上拉刷新 </p>
     */
    private void initHistoryLocationData() {
        
        historyLocationAdapter = new HistoryLocationAdapter(locationList, HistoryLocationsActivity.this);
                
        // Scrolls back by one page from the end; with 30 items this selects index 14, the last row
        // of the earlier page.
        historyLocationsListView.setSelection(locationList.size()-1 - 15);
        
        pullToRefreshListView.onPullUpRefreshComplete();
    }
    
    // 查询定位历史
    private void queryLocations(final int startindex, final int endindex) {

        super.isConnectedWithServer(new ConnectWithServerListener() {

            @Override
            public void onAfterReceivePingIQ(String state) {
                // The range goes out as the startindex and endindex parameters of the IQ, which is
                // sent only after the server answered the ping.
                if (state.equals("ping success")) {
                    HashMap<String, Object> locationPara = new HashMap<String, Object>();
                    locationPara.put("startindex", startindex);
                    locationPara.put("endindex", endindex);
                    imService.sendLZIQToXmppServer(R.string.iq_lztype_locaton_check_in,
                             R.string.iq_lztype_locaton_check_in_get, locationPara);
                } else {
                    // After a failed ping no query is sent, so the footer's loading state is ended
                    // here, posted through mHandler to run on its thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pullToRefreshListView.onPullUpRefreshComplete();
                        }
                    });
                }

            }
        });
    }


    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // Requests whatever range is current, which is 1..15 at startup.
        queryLocations(STARTINDEX, ENDINDEX);        
    }
}
