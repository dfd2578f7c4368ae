/*
 * Lists the courses a post can be synced to, plus a final "不同步" (no sync) row, each with a
 * selection indicator driven by Course.isChecked. The constructor appends that final row to the
 * caller's own list. As a result, the last position always means "don't sync", and every other
 * position shows "同步到：" followed by the course's activity.
 */
package com.valvivo.ieepteacher.business_modules.myclass.adaper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.teach.entity.Course;

import java.util.List;

public class CourseSelectAdapter extends BaseAdapter{
	
	Context context;
	List<Course> mDatas;
	
	public CourseSelectAdapter(Context context, List<Course> datas){
		this.context = context;
		this.mDatas = datas;
		
		// The extra Course has ID "0" and starts checked, so "no sync" is the initial selection.
		// It is added to the passed-in list itself, not to a copy.
		Course c = new Course();
		c.setID("0");
		c.setChecked(true);
		datas.add(c);
	}
	
	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated for every position; convertView is not reused.
		View contentView = View.inflate(context, R.layout.item_select_course, null);
		
		ImageView ivSelect = (ImageView) contentView.findViewById(R.id.iv_select);
		TextView tvCourse = (TextView) contentView.findViewById(R.id.textview);
		
		Course course = mDatas.get(position);
		// The last position is identified by index alone. It relies on the constructor having
		// appended the no-sync entry at the end.
		if(position == mDatas.size()-1){
			tvCourse.setText("不同步");
		}else{
			tvCourse.setText("同步到：" + course.getActivity());
		}
		
		if(course.isChecked()){
			ivSelect.setSelected(true);
		}else{
			ivSelect.setSelected(false);
		}
		
		return contentView;
	}

}
