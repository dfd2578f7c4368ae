/*
 * Binds live-session cards for a RecyclerView. onBindViewHolder loads the thumbnail and lecturer
 * avatar with Glide, fills the texts, then picks one of two layouts from the session status, live
 * now or not yet started, and tints the cover by row parity. Each holder records the position it
 * was last bound to, and its click listener, set once in the constructor, passes that position to
 * the optional item listener.
 */
package com.valvivo.ieepteacher.business_modules.live.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valvivo.core.util.TimeUtil;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.live.entity.Live;
import com.valvivo.ieepteacher.common.RecyclerViewOnItemClickLitener;
import com.valvivo.ieepteacher.util.ScreenSizeHolder;

import java.util.List;

/**
 * 直播列表适配器
 */
public class LiveEntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Optional; while it is null, card clicks do nothing.
	 */
	private RecyclerViewOnItemClickLitener mOnItemClickLitener;
	
	public void setOnItemClickListener(RecyclerViewOnItemClickLitener mOnItemClickLitener) {
		this.mOnItemClickLitener = mOnItemClickLitener;
	}

	Context context;
	List<Live> mDatas;

	public LiveEntryAdapter(Context context, List<Live> mDatas) {
		this.context = context;
		this.mDatas = mDatas;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
		// Inflating with the parent but not attaching lets the card take layout params from the
		// RecyclerView.
		MyViewHolder holder = new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_live_entry, parent, false));
		
		return holder;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		MyViewHolder myHolder = (MyViewHolder) holder;
		// Stored because the click listener is created once per holder and must report whichever
		// row the holder shows now.
		myHolder.position = position;
		Live live = mDatas.get(position);
		// Requests go through the application context, and dontAnimate skips the fade when an
		// image lands on a reused view.
		Glide.with(context.getApplicationContext()).load(live.getImage_url()).dontAnimate().into(myHolder.ivThumbnail);
		Glide.with(context.getApplicationContext()).load(live.getAnchor_headpic_url()).dontAnimate().into(myHolder.ivLogo);

		myHolder.tvName.setText("讲师：" + live.getAnchor_nickname());
		myHolder.tvTitle.setText(live.getTitle());
		myHolder.tvContent.setText("课程介绍 | " + live.getDesc());
		myHolder.tvDuration.setText("直播时间：" + TimeUtil.getFormatMDHM(live.getStart_time()));
		// Each branch sets every affected view both ways, because a reused holder would otherwise
		// keep the previous row's layout.
		if ("1".equals(live.getStatus())) { //正在直播中...
			myHolder.ivType.setVisibility(View.GONE);
			myHolder.tvEnter.setVisibility(View.VISIBLE);
			myHolder.tvDuration.setVisibility(View.GONE);
			myHolder.layoutInfo.setPadding(0, 0, 0, 0);
			myHolder.tvDateRight.setVisibility(View.VISIBLE);
			myHolder.tvDateRight.setText(TimeUtil.getFormatMDHM(live.getStart_time()));
			
		} else {												//直播未开始
			myHolder.ivType.setVisibility(View.VISIBLE);
			myHolder.tvEnter.setVisibility(View.GONE);
			myHolder.tvDuration.setVisibility(View.VISIBLE);
			// Top padding is 3.22% of screen width, e.g. 1080 px wide gives 34.776, cast down to
			// 34 px.
			myHolder.layoutInfo.setPadding(0, (int) (ScreenSizeHolder.screenWidth*0.0322), 0, 0);
			myHolder.tvDateRight.setVisibility(View.GONE);
		}
		// Covers alternate by position: row 0 red, row 1 blue, row 2 red again.
		if (position % 2 == 0) {
			myHolder.viewCover.setBackgroundColor(context.getResources().getColor(R.color.maincolor_red));
		} else {
			myHolder.viewCover.setBackgroundColor(context.getResources().getColor(R.color.maincolor_blue));
		}
		
	}

	@Override
	public int getItemCount() {
		return mDatas.size();
	}

	class MyViewHolder extends RecyclerView.ViewHolder {
		int position;
		View view;
		private ImageView ivThumbnail, ivLogo, ivType;
		private TextView tvName,  tvDuration;
		private final TextView tvDateRight;
		private TextView tvEnter;
		private final TextView tvTitle;
		private final TextView tvContent;
		private final RelativeLayout layoutInfo;
		private final View viewCover;

		public MyViewHolder(View view) {
			super(view);
			this.view = view;

			ivThumbnail = (ImageView) view.findViewById(R.id.iv_live_entry_bgImage);
			ivLogo = (ImageView) view.findViewById(R.id.iv_live_entry_avatar);
			ivType = (ImageView) view.findViewById(R.id.iv_live_entry_type);
			tvName = (TextView) view.findViewById(R.id.tv_live_entry_name);
			tvDuration = (TextView) view.findViewById(R.id.tv_live_entry_duration);     //直播前时间
			tvDateRight = (TextView) view.findViewById(R.id.tv_date);	//直播中时间
			tvEnter = (TextView) view.findViewById(R.id.tv_live_entry_enter);
			tvTitle = (TextView) view.findViewById(R.id.tv_live_entry_title);
			tvContent = (TextView) view.findViewById(R.id.tv_live_entry_content);
			layoutInfo = (RelativeLayout) view.findViewById(R.id.layout_live_entry_info);
			viewCover = view.findViewById(R.id.view_live_entry_cover);
			
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The listener is read at click time, so one set after binding still receives
					// clicks.
					if (mOnItemClickLitener != null) {
						mOnItemClickLitener.onItemClick(v, position);
					}
				}
			});
		}
	}

}
