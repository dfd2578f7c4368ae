/*
 * Supplies the thumbnail cells of an image grid from a list of image paths, showing at most nine.
 * Each cell is a SquareImageView loaded with rounded corners through GlideUtil. The ViewHolder is
 * kept in the view's tag so recycled cells skip the findViewById lookup.
 */
package com.valvivo.ieepteacher.business_modules.myclass.adaper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valvivo.core.widget.SquareImageView;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.util.GlideUtil;

import java.util.List;

public class GridImageAdapter extends BaseAdapter {
	private Context context;
	private List<String> imgPathList;

	public GridImageAdapter(Context context, List<String> imgPathList) {
		this.context = context;
		this.imgPathList = imgPathList;
	}

	@Override
	public int getCount() {
		// The grid is capped at nine cells. A list of 12 paths shows 9, and a list of 4 shows 4.
		return imgPathList.size()<9?imgPathList.size():9;
	}

	@Override
	public Object getItem(int position) {
		return imgPathList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_postlist_image, null);
			holder.iv = (SquareImageView) convertView.findViewById(R.id.iv_image);
			convertView.setTag(holder);
			
		}
		holder = (ViewHolder) convertView.getTag();
		// The suffix "!/sq/200" is appended to every path before it is loaded.
		GlideUtil.loadRoundCornerImage(imgPathList.get(position)+"!/sq/200", holder.iv);
		return convertView;
	}

	class ViewHolder {
		SquareImageView iv;
	}
}
