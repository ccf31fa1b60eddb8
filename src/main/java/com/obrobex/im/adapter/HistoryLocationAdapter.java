/*
 * Lists stored location records, one row per record, showing a reformatted timestamp, a position
 * description and a remark. Rows are inflated once and their text views are cached in a holder tag
 * for reuse. Tapping a row opens the history location display screen with that record passed as a
 * serializable extra.
 */
package com.obrobex.im.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.activity.message.HistoryLocationsShowActivity;
import com.obrobex.im.bean.LocationInfoModel;
import com.obrobex.im.util.LZDateUtil;

import java.io.Serializable;
import java.util.List;

/**
 * History Location Adapter.
 */
public class HistoryLocationAdapter extends BaseAdapter {

    /**
     * Used both to obtain the inflater and to start the display screen from a click.
     */
    private Context context;
    private LayoutInflater layoutInflater;

    private List<LocationInfoModel> locationList;

    /**
     * The list is kept by reference, so changes made to it later appear after
     * notifyDataSetChanged.
     */
    public HistoryLocationAdapter(List<LocationInfoModel> locationList, final Context context) {
        this.locationList = locationList;
        this.context = context;
        this.layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.locationList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.locationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row ID is simply the position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final LocationInfoModel loc = this.locationList.get(position);
        HistoryLocationsView historyLocationsView = null;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.locations_history_item, null);
            historyLocationsView = new HistoryLocationsView();
            historyLocationsView.hTime = (TextView) convertView.findViewById(R.id.item_location_history_time);
            historyLocationsView.hPosition = (TextView) convertView.findViewById(R.id.item_location_history_position);
            historyLocationsView.hRemark = (TextView) convertView.findViewById(R.id.item_location_history_remark);
            convertView.setTag(historyLocationsView);
        } else {
            historyLocationsView = (HistoryLocationsView) convertView.getTag();
        }
        // The stored time string is parsed by LZDateUtil.str2Date and written back at minute
        // precision in the yyyy-MM-dd HH:mm pattern, so any seconds are dropped.
        historyLocationsView.hTime.setText(LZDateUtil.date2Str(LZDateUtil.str2Date(loc.getCurrentTime()), "yyyy-MM-dd HH:mm"));
        historyLocationsView.hPosition.setText(loc.getPositionDesc());
        historyLocationsView.hRemark.setText(loc.getRemark());
        // The listener is set again on every bind so that a recycled row opens its current record.
        // It reads the list by the captured position when clicked rather than using loc.
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent historyLocationIntent = new Intent(HistoryLocationAdapter.this.context, HistoryLocationsShowActivity.class);
                historyLocationIntent.putExtra("historyLocationInfo", (Serializable) HistoryLocationAdapter.this.locationList.get(position));
                HistoryLocationAdapter.this.context.startActivity(historyLocationIntent);
            }
        });
        return convertView;
    }

    /**
     * Cached text views of one row, stored in the row's tag.
     */
    class HistoryLocationsView {
        TextView hPosition;
        TextView hRemark;
        TextView hTime;

        HistoryLocationsView() {
        }
    }
}
