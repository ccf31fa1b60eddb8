/*
 * Draws one page of a face picker grid. Each page shows num faces from the application's face map,
 * and its last cell is a delete key. The page index given to the constructor picks that page's
 * slice of the face list. num is parsed from a string resource, and the cell size comes from a
 * dimension resource.
 */
package com.obrobex.im.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obrobex.im.R;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZPixelUtil;
import com.obrobex.im.view.LZRecyclingImageView;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class ChatFaceAdapter extends BaseAdapter {
	private static final String TAG = "ChatFaceAdapter";
	private int currentPage = 0;
	private int num;
	private int chatFaceSize;
	private ArrayList<Integer> faceList = new ArrayList<Integer>();

	public ChatFaceAdapter(int currentPage) {
		super();
		this.currentPage = currentPage;
		// faceList follows the iteration order of mFaceMap's entry set, so which face lands on
		// which page depends on that map's ordering.
		initData();
		num = Integer.parseInt(LZImApplication.getInstance().getResources().getString(R.string.chat_face_num));
		chatFaceSize = (int) LZImApplication.getInstance().getResources().getDimension(R.dimen.chatviewpage_face_size);
	}

	private void initData() {
		
		Set<Map.Entry<String, Integer>> entrys = LZImApplication.mFaceMap.entrySet();
		for (Map.Entry<String, Integer> entry : entrys) {
			faceList.add(entry.getValue());
		}
	}

	@Override
	public int getCount() {
		// There is one extra cell for the delete key: positions 0 to num-1 hold faces, and
		// position num holds the delete key.
		return num + 1;
	}

	@Override
	public Object getItem(int position) {
		return faceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = LZImApplication.getLayoutInflater().inflate(R.layout.face, null, false);
			viewHolder.faceIV = (LZRecyclingImageView)convertView.findViewById(R.id.face_iv);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		if (position == num) {
			//每页最后一个位置放置删除键
			viewHolder.faceIV.setPadding(0, LZPixelUtil.px2dp(chatFaceSize / 4), 0, 0);
			viewHolder.faceIV.setImageResource(R.drawable.emotion_del_selector);
			viewHolder.faceIV.setBackgroundDrawable(null);
		} else {
			// This is the offset into the full face list. For example, with num 20 on page 2,
			// position 5 maps to index 45.
			int count = num * currentPage + position;
			if (count < faceList.size()) {
				ViewGroup.LayoutParams para;
			    para = viewHolder.faceIV.getLayoutParams();
			    // Width and height get the same converted size, so every face cell is square.
			    para.height = LZPixelUtil.px2dp(chatFaceSize);
			    para.width = LZPixelUtil.px2dp(chatFaceSize);
			    viewHolder.faceIV.setLayoutParams(para);
			    viewHolder.faceIV.setImageResource(faceList.get(count));
			} else {
				//表情不足一页时，空位不显示图片
				viewHolder.faceIV.setImageDrawable(null);
			}
		}
		return convertView;
	}
	
	public void cleanFaceData(){
		// After this call faceList is null, so the adapter must not be drawn again.
		if(faceList.size() > 0){
			faceList.clear();
			L.d(TAG, "清空faceList....");
		}
		faceList = null;
	}
	
	public static class ViewHolder{
		LZRecyclingImageView faceIV;
	}
}
