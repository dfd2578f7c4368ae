/*
 * Lists past live sessions in a RecyclerView, one entry row per Live plus a single loading footer
 * after the last entry. getItemCount and getItemViewType together decide that the final position
 * is the footer. onCreateViewHolder inflates the matching layout, and onBindViewHolder fills only
 * entry rows with images, texts and an alternating cover colour. Each entry holder remembers the
 * position it was last bound to, so its click listener can report that position to the listener
 * inherited from CustomRecyclerViewAdapter.
 */
package com.valvivo.ieepteacher.business_modules.live.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valvivo.core.util.TimeUtil;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.live.entity.Live;
import com.valvivo.ieepteacher.widget.CustomRecyclerViewAdapter;

import java.util.List;

public class LiveReviewAdapter extends CustomRecyclerViewAdapter {

	/**
	 * Holds the most recently created footer view; each footer creation replaces it.
	 */
	private View footerView;

	@Override
	public void setOnItemClickListener(OnItemClickLitener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	List<Live> mDatas;
	Context context;

	/**
	 * The list is kept as given, so later changes to it appear in the rows only after the adapter
	 * is notified.
	 */
	public LiveReviewAdapter(Context context, List<Live> mDatas) {
		this.context = context;
		this.mDatas = mDatas;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		RecyclerView.ViewHolder viewHolder = null;

		if (type == 0) {
			// Inflating with a null parent drops the root layout's own parameters, so full width
			// and wrapped height are set here explicitly.
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live_entry, null);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			viewHolder = new MyViewHolder(view);

		} else if (type == Integer.MIN_VALUE) {
			// getItemViewType only returns 0 or Integer.MIN_VALUE, so this branch and the one
			// above cover every row; the footer is never bound in onBindViewHolder.
			footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_footerview, null);
			footerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			viewHolder = new FooterViewHolder(footerView);
		}
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof MyViewHolder) {
			MyViewHolder myHolder = (MyViewHolder) holder;
			// Stored so the holder's click listener reports the position of the data it currently
			// shows.
			myHolder.position = position;
			Live liveInfo = mDatas.get(position);
			Glide.with(context.getApplicationContext())
			.load(liveInfo.getImage_url())
			.dontAnimate()
			.into(myHolder.ivThumbnail);
			Glide.with(context.getApplicationContext())
			.load(liveInfo.getAnchor_headpic_url())
			.dontAnimate()
			.into(myHolder.ivLogo);
			myHolder.tvName.setText("讲师：" + liveInfo.getAnchor_nickname());
			myHolder.tvTitle.setText(liveInfo.getTitle());
			myHolder.tvContent.setText("课程介绍 | " + liveInfo.getDesc());
			myHolder.tvDuration.setText(liveInfo.getStart_time());
			myHolder.tvDuration.setText("播放时间：" + TimeUtil.getFormatMDHM(liveInfo.getStart_time()));
			myHolder.tvEnter.setVisibility(View.GONE);
			myHolder.ivType.setVisibility(View.GONE);
			myHolder.tvDuration.setVisibility(View.VISIBLE);
			myHolder.tvDate.setVisibility(View.GONE);

			// Covers alternate by position: rows 0, 2 and 4 get the red main colour, rows 1, 3 and
			// 5 the blue one.
			if (position % 2 == 0) {
				myHolder.viewCover.setBackgroundColor(context.getResources().getColor(R.color.maincolor_red));
			} else {
				myHolder.viewCover.setBackgroundColor(context.getResources().getColor(R.color.maincolor_blue));
			}
		}
	}

	@Override
	public int getItemCount() {
		 // An empty list yields 0 rows and no footer; otherwise one extra row is added, so 3 lives
		 // give 4 rows.
		 return mDatas.size()==0?0:mDatas.size()+1;
	}

	@Override
	public int getItemViewType(int position) {

		 // the last position is the footer
		 return (position+1 == getItemCount())?Integer.MIN_VALUE: 0;
	}

	/**
	 * Caches the entry row's child views once, so binding does not repeat the lookups.
	 */
	class MyViewHolder extends RecyclerView.ViewHolder {

		int position;

		private ImageView ivThumbnail;
		private ImageView ivLogo;
		private TextView tvName;
		private final TextView tvTitle;
		private final TextView tvContent;
		private TextView tvDuration;
		private TextView tvEnter;
		private ImageView ivType;
		private final TextView tvDate;
		private final View viewCover;
		View view;

		public MyViewHolder(View view) {
			super(view);
			this.view = view;
			ivThumbnail = (ImageView) view.findViewById(R.id.iv_live_entry_bgImage);
			ivLogo = (ImageView) view.findViewById(R.id.iv_live_entry_avatar);
			ivType = (ImageView) view.findViewById(R.id.iv_live_entry_type);
			tvName = (TextView) view.findViewById(R.id.tv_live_entry_name);
			tvDuration = (TextView) view.findViewById(R.id.tv_live_entry_duration);
			tvEnter = (TextView) view.findViewById(R.id.tv_live_entry_enter);
			tvTitle = (TextView) view.findViewById(R.id.tv_live_entry_title);
			tvContent = (TextView) view.findViewById(R.id.tv_live_entry_content);
			tvDate = (TextView) view.findViewById(R.id.tv_date);
			viewCover = view.findViewById(R.id.view_live_entry_cover);
			// Clicks pass null as the second argument together with the last bound position, and
			// do nothing while no listener is set.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (onItemClickListener != null) {
						onItemClickListener.onItemClick(v, null, position);
					}
				}
			});
		}
	}

}
