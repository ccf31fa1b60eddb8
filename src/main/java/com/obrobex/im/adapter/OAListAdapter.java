/*
 * Binds a menu list where the first serverMenuListSize entries come from the server and the rest
 * are local. Server rows show an undo-count badge and an icon whose path is joined to the MIS site
 * host. The icon file is cached in a local folder under its last path segment and is downloaded by
 * DownLoadOAIconAsync when missing. Local rows hold a drawable resource id as a string in their
 * icon field. Row taps go to an optional CustomOnItemClickListenerdForOA, and setMenuModels must
 * update the list and the server count together.
 */
package com.obrobex.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.bean.MenuModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.util.FilePathUtil;
import com.obrobex.im.util.HttpFileDownLoadUtil;
import com.obrobex.im.util.L;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * OA菜单列表适配器
 *
 */

public class OAListAdapter extends BaseAdapter {
    private static final String TAG = "OAListAdapter";
    private LinkedList<MenuModel> menuModels;
    /**
     * Count of leading server entries; positions from this value onward are treated as local
     * entries.
     */
    private int serverMenuListSize;
    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * May be null, in which case row taps are ignored.
     */
    private CustomOnItemClickListenerdForOA mOnItemClickListener;

    /**
     * Finds a row's views once at inflate time; the holder is then kept as the row's tag for
     * reuse.
     */
    private static class HoldView {
        RelativeLayout layout;
        ImageView imageIcon;
        TextView menuName;
        TextView menuCount;
        View topLine;
        View bottomLine;

        public HoldView(View view) {
            layout = (RelativeLayout) view.findViewById(R.id.oa_item_layout);
            imageIcon = (ImageView) view.findViewById(R.id.oa_item_icon);
            menuName = (TextView) view.findViewById(R.id.oa_item_menuname);
            menuCount = (TextView) view.findViewById(R.id.oa_item_count);
            topLine = view.findViewById(R.id.oa_line_top);
            bottomLine = view.findViewById(R.id.oa_line_bottom);
        }
    }

    public interface CustomOnItemClickListenerdForOA {
        public void onItemClick(View view, MenuModel menuModel,
                                int position);
    }

    /**
     * The inflater comes from the given context, and the context is also used for the icon folder
     * and string lookups.
     */
    public OAListAdapter(Context context, LinkedList<MenuModel> menuModels,
                         int serverMenuListSize) {
        super();
        this.context = context;
        this.menuModels = menuModels;
        this.serverMenuListSize = serverMenuListSize;
        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return menuModels.size();
    }

    @Override
    public Object getItem(int position) {
        return menuModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        HoldView holdView;
        final MenuModel menuModel = (MenuModel) getItem(position);
        if (convertView == null) {
            convertView = this.layoutInflater.inflate(R.layout.oa_item,
                    null);
            holdView = new HoldView(convertView);
            convertView.setTag(holdView);
        } else {
            holdView = (HoldView) convertView.getTag();
        }
        String menuName = menuModel.getMenuName();
        holdView.menuName.setText(menuName);
        ImageView imageIcon = holdView.imageIcon;
        // Example: with serverMenuListSize 3 and 5 entries, positions 0–2 load server icons and
        // positions 3–4 use local resource ids.
        if (position < serverMenuListSize) {// 服务器端数据加载
            String undoCount = menuModel.getUndoCount();
            // An empty or "0" count hides the badge. The badge is set either way here because a
            // reused row may still show an earlier row's badge.
            if (!TextUtils.isEmpty(undoCount) && !undoCount.equals("0")) {
                holdView.menuCount.setVisibility(View.VISIBLE);
                holdView.menuCount.setText(undoCount);
            } else {
                holdView.menuCount.setVisibility(View.GONE);
            }
            // 获取默认存储的路径
            String saveOAIconDir = FilePathUtil.getFileSiteIconDic(context);
            // 网络图片地址
            String iconUrl = new StringBuilder()
                    .append(LZDataManager.GetMisSiteHost())
                    .append(menuModel.getMenuIcon()).toString();
            // 获取图片名称
            String fileName = menuModel.getMenuIcon().substring(
                    menuModel.getMenuIcon().lastIndexOf("/") + 1);
            // An icon path such as "icons/a.png" gives the file name "a.png". A path with no "/"
            // keeps the whole string as the name.
            L.d(TAG, "OA图标名称为: " + fileName);
            // The folder and the file name are joined with no separator, so the folder string must
            // end with one for the cache check to find the file.
            String oaIconPath = new StringBuilder(String.valueOf(saveOAIconDir)).append(
                    fileName).toString();
            String loadOAIconPath = new StringBuilder("file://").append(
                    oaIconPath).toString();
            // Tags the view with its position so the download task can tell whether the view still
            // shows this row when the file arrives.
            imageIcon.setTag(position);
            // Shows the default image until loading ends, which also clears a reused row's old
            // icon.
            imageIcon.setImageDrawable(imageIcon.getContext().getResources()
                    .getDrawable(R.drawable.chat_images_default));
            File file = new File(oaIconPath);
            if (file.exists() && file.isFile()) {
                L.d(TAG, "OA图标存在于本地，执行本地加载: " + fileName);
                ImageLoader.getInstance().displayImage(loadOAIconPath,
                        imageIcon,
                        LZImApplication.getInstance().getOptionsLocal());
            } else {
                L.d(TAG, "OA图标本地不存在，执行网络下载: " + fileName);
                // Arguments in order: URL, folder, file name, view, position. doInBackground reads
                // them by these indexes 0–4.
                new DownLoadOAIconAsync()
                        .executeOnExecutor(LZAsyncTask.THREAD_POOL_EXECUTOR, iconUrl,
                                saveOAIconDir, fileName, imageIcon, position);
            }
        } else {// 本地数据加载
            // A local row never shows a badge, and a non-numeric icon string makes Integer.valueOf
            // throw NumberFormatException.
            holdView.menuCount.setVisibility(View.GONE);
            // 这里需注意，本地图片是Integer值，如果不是，程序会异常
            imageIcon.setImageDrawable(imageIcon.getContext().getResources()
                    .getDrawable(Integer.valueOf(menuModel.getMenuIcon())));
        }
        // 还原定位菜单的自定义图标
        if (menuModel.getMenuName().equals(
                context.getString(R.string.location_check_in))) {
            // The location check-in entry always uses the map drawable, matched by its display
            // name, whatever its data says.
            imageIcon.setImageDrawable(imageIcon.getContext().getResources()
                    .getDrawable(R.drawable.oa_menu_list_map));
        }
        // A new listener is set on each bind so that it captures this row's model and position,
        // not those of the row's earlier use.
        holdView.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, menuModel, position);
                }
            }
        });
        // 设置顶部线条
        if (position == 0) {
            // Only the first row shows a top line.
            holdView.topLine.setVisibility(View.VISIBLE);
        } else {
            holdView.topLine.setVisibility(View.GONE);
        }
        // 设置底部线条
        if (position == menuModels.size() - 1) {
            // 调整线条的位置
            RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) holdView.bottomLine.getLayoutParams();
            // The last row's bottom line runs full width; other rows indent it by 10 (margins are
            // in pixels).
            ll.setMargins(0, 0, 0, 0);
            holdView.bottomLine.setLayoutParams(ll);
        } else {
            // 还原线条的位置
            RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) holdView.bottomLine.getLayoutParams();
            ll.setMargins(10, 0, 0, 0);
            holdView.bottomLine.setLayoutParams(ll);
        }
        return convertView;
    }

    /**
     * 设置数据并初始化平台菜单数量
     *
     * @param menuModels
     * @param size
     */
    public void setMenuModels(LinkedList<MenuModel> menuModels, int size) {
        // The size must equal the number of server entries at the head of the list, or rows get
        // the wrong loading branch.
        this.menuModels = menuModels;
        this.serverMenuListSize = size;
        this.notifyDataSetChanged();
    }

    /**
     * 设置按钮的点击事件
     *
     * @param listener
     */
    public void setCustomOnItemClickListenerdForOA(
            CustomOnItemClickListenerdForOA listener) {
        mOnItemClickListener = listener;
    }

    /**
     * 下载OA图标内部类
     */
    private class DownLoadOAIconAsync extends
            LZAsyncTask<Object, ImageView, Map<String, Object>> {
        /**
         * The map gets path, view and position only when the listener reports a size equal to the
         * total file size. If the download throws or never reaches the full size, an empty map is
         * returned and onPostExecute shows nothing.
         */
        @Override
        protected Map<String, Object> doInBackground(Object... params) {
            final Map<String, Object> handlePara = Collections
                    .synchronizedMap(new HashMap<String, Object>());
            try {
                // 初始化http获取文件的工具
                final HttpFileDownLoadUtil httpFileDownLoad = new HttpFileDownLoadUtil(
                        context, params[0].toString(), params[1].toString(),
                        params[2].toString());
                // 赋值路径
                final String localPath = new StringBuilder(
                        params[1].toString()).append(params[2].toString())
                        .toString();
                // kaishixiazai
                httpFileDownLoad
                        .download(new HttpFileDownLoadUtil.DownloadProgressListener() {
                            @Override
                            public void onDownloadSize(int size) {
                                if (httpFileDownLoad.getFileSize() == size) {
                                    L.d(TAG, "-----文件已下载完成-----");
                                    handlePara.put("path", localPath);
                                    handlePara.put("ImageView", params[3]);
                                    handlePara.put("position", params[4]);
                                }
                            }
                        });
            } catch (Exception e) {
                L.d(TAG, "OA图标下载失败: " + e.getMessage());
            }
            return handlePara;
        }

        @Override
        protected void onProgressUpdate(ImageView... values) {
            if (values != null) {
                values[0]
                        .setImageDrawable(values[0]
                                .getContext()
                                .getResources()
                                .getDrawable(
                                        R.drawable.chat_images_default));
            }
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            try {
                // Displays the file only when the view's current tag matches the position this
                // task was started with. A view reused by another row keeps that row's icon.
                if (result != null && result.get("ImageView") != null
                        && result.get("position") == ((ImageView) result.get("ImageView")).getTag()) {
                    String loaclPath = result.get("path").toString();
                    ImageLoader.getInstance()
                            .displayImage(
                                    new StringBuilder("file://")
                                            .append(loaclPath).toString(),
                                    (ImageView) result.get("ImageView"));
                }
            } catch (Exception e) {
            } finally {
                // Any display error is swallowed. The map is always cleared and the task cancelled
                // once the result has been handled.
                if (result != null) {
                    result.clear();
                }
                cancel(true);
            }
        }
    }
}
