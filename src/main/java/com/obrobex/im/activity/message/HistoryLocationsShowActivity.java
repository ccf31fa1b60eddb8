/*
 * Shows the details of one location record that the launching Intent carries as a serializable
 * extra: its position description, its time and an optional remark, with a back button that
 * finishes the screen.
 */
package com.obrobex.im.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.bean.LocationInfoModel;

/**
 * <p>文件描述: 展示某次定位的详细信息 </p>
 */
public class HistoryLocationsShowActivity extends ActivitySupport{
    
    // 显示的是地理位置
    private TextView mPosition;
    // 显示当前定位的描述
    private TextView mRemark;
    // 显示定位时间
    private TextView mTime;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locations_history_item_show);
        Intent intent = getIntent();
        // The caller must put a LocationInfoModel under the key historyLocationInfo, because
        // initView reads its fields without a null check.
        LocationInfoModel loca = (LocationInfoModel)intent.getSerializableExtra("historyLocationInfo");
        
        initView(loca);
    }
    
    
    /**
     * <p>方法描述: 初始化视图 </p>
     */
    private void initView(LocationInfoModel instance) {
        super.getNavAreaControl();
        nav_text_left_btn.setVisibility(View.VISIBLE);
        nav_text_left_btn.setText(getString(R.string.public_back));
        nav_text_left_btn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nav_titleText.setVisibility(View.VISIBLE);
        nav_titleText.setText(getString(R.string.location_history_show_title));
        
        /* 加载信息显示的控件 */
        mPosition = (TextView)findViewById(R.id.location_history_item_show_position);
        mTime = (TextView)findViewById(R.id.location_history_item_show_time);
        mRemark = (TextView)findViewById(R.id.location_history_item_show_remark);
        
        /* 设置信息内容 */
        mPosition.setText(instance.getPositionDesc());
        mTime.setText(instance.getCurrentTime());
        // TextUtils.isEmpty treats null and the empty string alike, so either case shows the
        // no-remark hint instead of text.
        if (!TextUtils.isEmpty(instance.getRemark())) {
            mRemark.setText(instance.getRemark());
        } else {
            mRemark.setHint(getString(R.string.location_history_show_no_remark));
        }
        
        // Lets a remark longer than the view scroll inside the TextView.
        mRemark.setMovementMethod(ScrollingMovementMethod.getInstance());
        
    }

    /**
     * This screen sends no IQ and waits for no reply, so it registers no listener.
     */
    @Override
    protected void registerIQListener() {
        
    }
}
