/*
 * Backs a grid of video paths, where each cell shows a thumbnail and a toggle saying whether that
 * path is in the selected list. Thumbnails come from an LRU memory cache keyed by path; a miss
 * asks VideoUtil for a 100x100 bitmap, which is then cached. The bitmap is drawn only if the
 * cell's ImageView is still tagged with the same path. One adapter-wide click handler catches
 * every toggle, updates its look, and passes the position, path and new checked state to the
 * registered OnItemClickListener. The adapter reads the selected list but never changes it.
 */
package com.obrobex.im.activity.control.choosefile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.obrobex.im.R;
import com.obrobex.im.util.L;
import com.obrobex.im.util.VideoUtil;

import java.util.ArrayList;

/**
 * 
 * 类功能说明: 选择视频的grid列表适配器
 *  
 */
public class ChooseVideoGridAdapter extends BaseAdapter implements View.OnClickListener
{
    private String      TAG      = ChooseVideoGridAdapter.class.getSimpleName();

    /**
     * One grid cell per entry, indexed by position; getCount treats null as an empty grid.
     */
    private ArrayList<String>      mVideos;
    /**
     * Paths to show as checked; each cell compares against it with equals when it is bound.
     */
    private ArrayList<String>      mSelectedVideos;
    private LayoutInflater mInflater;
    /**
     * Sized in kilobytes, so sizeOf below must also return kilobytes.
     */
    private LruCache<String, Drawable> mChooseVideoCache ;
    private Context                    context;
    private OnItemClickListener        mOnItemClickListener;

    /**
     * Keeps a cell's three child views on the cell's tag so recycled cells skip findViewById.
     */
    public class ViewHolder
    {
        public ImageView                           mPic;
        public ImageView						   mToggleImageView;
        public ToggleButton                        mToggleButton;

    }

    public interface OnItemClickListener
    {
        public void onItemClick(ToggleButton view, int position, String videoPath, boolean isChecked);
    }

    public void setOnItemClickListener(OnItemClickListener l)
    {
        mOnItemClickListener = l;
    }

    /**
     * Explain：初始化数据及缓存器
     * @Annotation：
	 * @param：context
	 *            @param：mVideos           视频列表
	 *            @param：mSelectedVideos   已选择列表
	 */
	public ChooseVideoGridAdapter(Context context, ArrayList<String> mVideos, ArrayList<String> mSelectedVideos)
    {
        this.context = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mVideos = mVideos;
        this.mSelectedVideos = mSelectedVideos;

        // Heap limit in KB: a 64 MB heap gives 65536, so cacheSize is 65536 / 12 = 5461 KB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // 使用最大可用内存值的1/12作为缓存的大小。
        int cacheSize = maxMemory / 12;
        mChooseVideoCache = new LruCache<String, Drawable>(cacheSize)
        {
            @Override
            protected int sizeOf(String key, Drawable value)
            {
                if (value instanceof BitmapDrawable && ((BitmapDrawable) value).getBitmap() != null)
                {
                    Bitmap bitmap = ((BitmapDrawable) value).getBitmap();
                    // A 100x100 ARGB_8888 bitmap has 400 row bytes: 400 * 100 / 1024 = 39 KB. The
                    // max keeps very small bitmaps from weighing 0.
                    return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
                }
                // Non-bitmap drawables, or ones with no bitmap, count as 1 KB.
                return 1;
            }
        };
	}

	@Override
	public int getCount() {
		int count = 0;
		if (this.mVideos != null) {
			count = this.mVideos.size();
		}
        return count;
    }

    @Override
    public Object getItem(int position)
    {
        // Only positions are used by this grid, so no item object or id is supplied.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }
    
	/**
	 * Explain：从缓存中获取视频图标
	 * Annotation：
	 * @param：videoPath	video路径
	 * @return：Drawable		如果有则返回Drawable，没有则返回null
	 */
    private Drawable getVideoIconFromMemCache(String videoPath)
	{
    	L.d(TAG, "从缓存中获取视频图标");
		// A hit also marks the entry as recently used, which delays its eviction.
		return mChooseVideoCache.get(videoPath);
	}
    
    /**
	 * Explain：添加视频图标到缓存中
     * Annotation：
     * @param：videoPath		video路径
     * @param：videoIcon		Drawable
     */
    private void addVideoIconToMemoryCache(String videoPath, Drawable videoIcon)
	{
		// Only the first drawable stored for a path is kept; later ones for the same key are
		// dropped.
		if (getVideoIconFromMemCache(videoPath) == null)
		{
			mChooseVideoCache.put(videoPath, videoIcon);
			L.d(TAG, "添加视频图标到缓存中");
		}
	}
	
	/**
	 * Explain：清除视频图标缓存
	 */
	public void cleanVideoIconCache()
	{
		// Empties the cache, so every cell reloads its thumbnail the next time it is bound.
		mChooseVideoCache.evictAll();
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.choosevideo_imageview, parent, false);
            holder = new ViewHolder();
            holder.mPic = (ImageView) convertView.findViewById(R.id.choosevideo_imageview_show);
            holder.mToggleButton = (ToggleButton) convertView.findViewById(R.id.choosevideo_imageview_button);
            holder.mToggleImageView = (ImageView) convertView.findViewById(R.id.choosevideo_imageview_bt_img);
            convertView.setTag(holder);

        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        
        L.i(TAG, String.format(" poistion = %d", position));

		final ImageView imageImageView = holder.mPic;
		final String boundPath = this.mVideos.get(position);
		// Tagging the ImageView with the bound path lets the async callback tell whether the cell
		// was recycled for another video before loading finished.
		imageImageView.setTag(boundPath);
		Drawable videoIcon = getVideoIconFromMemCache(this.mVideos.get(position));
		if (videoIcon != null)
		{
			try
			{
				imageImageView.setImageDrawable(videoIcon);
			} catch (OutOfMemoryError e)
			{
				imageImageView.setImageResource(R.drawable.chat_images_failed);
			}
		} else
		{
                VideoUtil.getInstance().loadVideoBitmap(this.mVideos.get(position),
                        100, 100, new VideoUtil.OnLoadVideoBitmapListener()
				{
					public void loadImage(Bitmap bitmap, String videoPath)
					{
						if (bitmap != null)
						{
							Drawable drawable = new BitmapDrawable(bitmap);
							// A stale callback does not draw into a recycled cell, but its bitmap
							// is still cached below under its own path.
							if (boundPath.equals(imageImageView.getTag()))
							{
							try
							{
								imageImageView.setImageDrawable(drawable);
							} catch (Exception e)
							{
								imageImageView.setImageResource(R.drawable.chat_images_failed);
							}
							}
							addVideoIconToMemoryCache(videoPath, drawable);
						} else if (boundPath.equals(imageImageView.getTag()))
						{
							imageImageView.setImageResource(R.drawable.chat_images_failed);
                        }
                    }
                });
        }

        // The shared click handler reads this tag to learn which position was toggled.
        holder.mToggleButton.setTag(Integer.valueOf(position));
        holder.mToggleButton.setOnClickListener(this);

        // Recycled cells carry the previous item's toggle state, so checked state, background
        // alpha (255 shown, 0 hidden) and overlay are all reset from the selected list.
        if (isInSelectedDataList(mVideos.get(position)))
        {
            holder.mToggleButton.setChecked(true);
            holder.mToggleButton.getBackground().setAlpha(255);
            holder.mToggleImageView.setVisibility(View.VISIBLE);
        } else
        {
            holder.mToggleButton.setChecked(false);
            holder.mToggleButton.getBackground().setAlpha(0);
            holder.mToggleImageView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Linear scan with equals; an empty selection always returns false.
     */
    private boolean isInSelectedDataList(String selectedString)
    {
        boolean isFind = false;
        for (int i = 0; i < mSelectedVideos.size(); i++)
        {
            if (mSelectedVideos.get(i).equals(selectedString))
            {
                isFind = true;
                break;
            }
        }
        return isFind;
    }

    @Override
    public void onClick(View pView)
    {
        // ToggleButton flips its checked state before click listeners run, so isChecked here is
        // already the new state.
        if (pView instanceof ToggleButton)
        {
            ToggleButton toggleButton = (ToggleButton) pView;
            // The overlay image is found through the toggle's parent, so both must sit in the same
            // cell layout.
            ImageView toggleImg = (ImageView) ((View) toggleButton.getParent()).findViewById(R.id.choosevideo_imageview_bt_img);


            if (toggleButton.isChecked())
            {
                toggleButton.getBackground().setAlpha(255);
                toggleImg.setVisibility(View.VISIBLE);
            } else
            {
                toggleButton.getBackground().setAlpha(0);
                toggleImg.setVisibility(View.GONE);
            }

            int position = (Integer) toggleButton.getTag();
            // The tag may come from a cell bound before the list shrank, so the position is
            // checked against the current size. The listener is optional.
            if (mVideos != null && mOnItemClickListener != null && position < mVideos.size())
            {
                mOnItemClickListener.onItemClick(toggleButton, position, mVideos.get(position), toggleButton.isChecked());

            }
        }
    }
}
