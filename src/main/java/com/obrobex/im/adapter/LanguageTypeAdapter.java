/*
 * Lists the language names passed in and marks the one that matches the saved language setting
 * with a check image. Each row is built from a fresh inflation rather than a recycled view. It
 * then gets separator styling by position: a top line only on the first row, and a bottom line
 * indented on every row except the last. The setting is read from the preference helper on every
 * bind, so calling notifyDataSetChanged after it changes moves the check mark.
 */
package com.obrobex.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.util.LZSharePreferenceUtil;

public class LanguageTypeAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private LZSharePreferenceUtil spUtil;
    /**
     * Labels in display order; they are compared with the English and Chinese option string
     * resources.
     */
    private String[] languageType;

    public LanguageTypeAdapter(Context context, String[] languageType, LZSharePreferenceUtil spUtil) {
        this.context = context;
        this.layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.languageType = languageType;
        this.spUtil = spUtil;
    }

    @Override
    public int getCount() {
        return this.languageType.length;
    }

    public Object getItem(int position) {
        return this.languageType[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // Items are the array strings themselves, so toString returns the label.
        String languagetype = getItem(position).toString();
        // convertView is not reused: every call inflates a new row and looks up its views again.
        View view = this.layoutInflater.inflate(R.layout.set_language_list_item, null);
        LanguageHoldView holdView = new LanguageHoldView();
        holdView.topLine = view.findViewById(R.id.set_language_line_top);
        holdView.bottomLine = view.findViewById(R.id.set_language_line_bottom);
        holdView.set_language_type = (TextView) view.findViewById(R.id.set_language_type);
        holdView.set_language_check = (ImageView) view.findViewById(R.id.set_language_check);
        view.setTag(holdView);
        holdView = (LanguageHoldView) view.getTag();
        // Only the first row draws a top separator, which closes off the top of the list.
        if (position == 0) {
            holdView.topLine.setVisibility(View.VISIBLE);
        } else {
            holdView.topLine.setVisibility(View.GONE);
        }
        RelativeLayout.LayoutParams layoutParams;
        // setMargins takes pixels. The last row's bottom line spans the full width, while the
        // others start 10 pixels in. With three languages, only position 2 gets the zero margin.
        if (position == this.languageType.length - 1) {
            layoutParams = (RelativeLayout.LayoutParams) holdView.bottomLine.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            holdView.bottomLine.setLayoutParams(layoutParams);
        } else {
            layoutParams = (RelativeLayout.LayoutParams) holdView.bottomLine.getLayoutParams();
            layoutParams.setMargins(10, 0, 0, 0);
            holdView.bottomLine.setLayoutParams(layoutParams);
        }
        // Setting 1 checks the row whose label equals the English option string, and setting 2 the
        // row matching the Chinese option. Any other value leaves the check image as the layout
        // inflated it.
        switch (this.spUtil.getLZIMLanguage()) {
            case 1:
                if (languagetype.equals(this.context.getString(R.string.set_options_language_english))) {
                    holdView.set_language_check.setVisibility(View.VISIBLE);
                    break;
                }
                holdView.set_language_check.setVisibility(View.GONE);
                break;
            case 2:
                if (languagetype.equals(this.context.getString(R.string.set_options_language_chinese))) {
                    holdView.set_language_check.setVisibility(View.VISIBLE);
                    break;
                }
                holdView.set_language_check.setVisibility(View.GONE);
                break;
        }
        holdView.set_language_type.setText(languagetype);
        return view;
    }

    /**
     * Views of one language row; they are looked up fresh for every row because rows are not
     * recycled.
     */
    private static class LanguageHoldView {
        View bottomLine;
        public ImageView set_language_check;
        public TextView set_language_type;
        View topLine;

        private LanguageHoldView() {
        }
    }
}
