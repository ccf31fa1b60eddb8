/*
 * Shows nearby point-of-interest items as rows with a title and snippet, and marks a single chosen
 * row with a selection image. The chosen index is a static field, so every instance shares it and
 * it outlives any one adapter. It starts at 0, which marks the first row until a click or
 * setCheckItemId changes it. Clicking a row stores its position and redraws the list so that only
 * that row keeps the mark.
 */
package com.obrobex.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.bean.LocationInfoModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.LZSharePreferenceUtil;

import java.util.List;

/**
 * Locations Poi Item Adapter.
 */
public class LocationPoiItemAdapter extends BaseAdapter {

    private Context context;
    private List<LocationInfoModel> locationInfoModels;
    private LayoutInflater layoutInflater;
    private LZSharePreferenceUtil spUtil;

    /**
     * A static field shared by every instance of this adapter. It holds the position of the marked
     * row.
     */
    public static int checkItemId;

    public LocationPoiItemAdapter(Context context, List<LocationInfoModel> locationInfoModels) {
        this.context = context;
        this.locationInfoModels = locationInfoModels;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.spUtil = LZImApplication.getInstance().getSpUtil();
    }

    /**
     * Writes the shared static field but does not redraw, so callers need notifyDataSetChanged for
     * the mark to move.
     */
    public void setCheckItemId(int checkItemId) {
        LocationPoiItemAdapter.checkItemId = checkItemId;
    }

    @Override
    public int getCount() {
        return locationInfoModels.size();
    }

    @Override
    public Object getItem(int position) {
        return locationInfoModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row ID is simply the position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final LocationInfoModel locationInfoModel = this.locationInfoModels.get(position);
        LocationPoiItemView poiItemView = null;
        if (convertView == null) {
            convertView = this.layoutInflater.inflate(R.layout.location_check_in_poi_items, null);
            poiItemView = new LocationPoiItemView();
            poiItemView.poiTitle = (TextView) convertView.findViewById(R.id.location_check_in_poi_items_title);
            poiItemView.poiSnippet = (TextView) convertView.findViewById(R.id.location_check_in_poi_snippet);
            poiItemView.isSelected = (ImageView) convertView.findViewById(R.id.location_check_in_poi_isSelected);
            convertView.setTag(poiItemView);
        } else {
            poiItemView = (LocationPoiItemView) convertView.getTag();
        }
        poiItemView.poiTitle.setText(locationInfoModel.getPoiTitle());
        poiItemView.poiSnippet.setText(locationInfoModel.getPoiSnippet());
        // The holder is copied into a final local so that the click listener can reach this row's
        // image.
        final LocationPoiItemView view = poiItemView;
        // Shows the mark at once on the tapped row, then redraws every visible row so the
        // previously chosen one is rebound and hidden.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkItemId = position;
                view.isSelected.setVisibility(View.VISIBLE);
                notifyDataSetChanged();
            }
        });
        // Applied on every bind because rows are recycled. INVISIBLE keeps the image's space, so
        // unselected rows keep the same layout as the selected one.
        if (checkItemId == position) {
            poiItemView.isSelected.setVisibility(View.VISIBLE);
        } else {
            poiItemView.isSelected.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Cached views of one row, stored in the row's tag.
     */
    class LocationPoiItemView {
        ImageView isSelected;
        TextView poiSnippet;
        TextView poiTitle;

        LocationPoiItemView() {
        }
    }
}
