/*
 * Shows each Comment as a single colored TextView line. A plain comment renders as "name：content",
 * and a reply renders as "name回复target：content". Both the author's name and the reply target's
 * name are tinted with the same color through ForegroundColorSpans. Views are created in code
 * rather than inflated, and the ViewHolder is kept in the view's tag for reuse.
 */
package com.valvivo.ieepteacher.business_modules.myclass.adaper;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.myclass.entity.Comment;
import com.valvivo.ieepteacher.util.ScreenSizeHolder;

import java.util.List;

public class CommentsAdapter extends BaseAdapter{
	private static final String TAG = "CommentsAdapter";
	Context context;
	List<Comment> mDatas;
	
	public CommentsAdapter(Context context,List<Comment> datas){
		this.context = context;
		this.mDatas = datas;
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder ;
		if(convertView == null){

			TextView textView = new TextView(context);
			textView.setTextColor(context.getResources().getColor(R.color.common_text2));
			// Text size scales with screen width in pixels. For example, a width of 1080 gives
			// 1080 × 0.0386 = 41.688 px.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (ScreenSizeHolder.screenWidth * 0.0386));
			holder = new ViewHolder(textView);
			convertView = textView ;
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.setData(mDatas.get(position));
		
		return convertView;
	}

	class ViewHolder{
		private TextView tvComment;
		
		public ViewHolder(View view) {
			this.tvComment = (TextView) view;
		}
		
		public void setData(Comment comment){
			String realname = comment.getRealname();
			String torealname = comment.getTorealname();
			String touid = comment.getTouid();
			// torealname must not be null, since trim is called on it. A touid of "-1" or a blank
			// target name selects the plain, non-reply format.
			if("-1".equals(touid) || "".equals(torealname.trim())){
				String text = realname + "："  + comment.getContent();
				SpannableStringBuilder ssb = new SpannableStringBuilder(text);
				// The span covers exactly the author's name, from index 0 to realname.length().
				ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#284767")), 0, realname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvComment.setText(ssb);
			}else{
				String text = realname + "回复" + torealname + "：" + comment.getContent();
				SpannableStringBuilder ssb = new SpannableStringBuilder(text);
				ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#284767")), 0, realname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The search starts after the author's name so that a target whose name also
				// appears inside the author's name is still found in the right place. For example,
				// realname "Li" and torealname "Li" give "Li回复Li：…", and indexOf("Li", 2) returns
				// 4.
				int startIndex = text.indexOf(torealname, realname.length());
				ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#284767")), startIndex, startIndex + torealname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvComment.setText(ssb);
			}
		}
	}
	
	
	
	
	
	
}
