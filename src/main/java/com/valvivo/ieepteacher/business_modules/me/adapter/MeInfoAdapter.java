/*
 * ListView adapter for the profile rows. Each row's parts are switched on and off by four
 * MeInfoItem flags: the divider, the info text, the arrow and the circular avatar. Child views are
 * found once per inflated row and kept in a ViewHolder stored as the row's tag. The list is shared
 * with MeInfoActivity, which refills it and calls notifyDataSetChanged.
 */
package com.valvivo.ieepteacher.business_modules.me.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.me.entity.MeInfoItem;
import com.valvivo.ieepteacher.util.GlideUtil;

import java.util.ArrayList;

/**
 * 详细资料列表：名称，右侧为头像或文字，可带箭头；showDivider 的行上方空出一段分隔
 */
public class MeInfoAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<MeInfoItem> mDatas;

    public MeInfoAdapter(Context context, ArrayList<MeInfoItem> mDatas) {
        this.context = context;
        this.mDatas = mDatas;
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
        ViewHolder holder;
        if (convertView == null) {
            // Inflating with the parent but without attaching applies the ListView's layout
            // params; the ListView adds the row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_me_info, parent, false);
            holder = new ViewHolder();
            holder.divider = convertView.findViewById(R.id.view_me_info_divider);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_me_info_name);
            holder.tvInfo = (TextView) convertView.findViewById(R.id.tv_me_info_info);
            holder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_me_info_avatar);
            holder.ivGo = (ImageView) convertView.findViewById(R.id.iv_me_info_go);
            // The holder is kept as the tag so recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MeInfoItem item = mDatas.get(position);
        // Every visibility is set on every bind, because a recycled row keeps whatever state it
        // had for its previous item.
        holder.divider.setVisibility(item.isShowDivider() ? View.VISIBLE : View.GONE);
        holder.tvName.setText(item.getName());
        holder.tvInfo.setText(item.getInfo());
        holder.tvInfo.setVisibility(item.isShowInfo() ? View.VISIBLE : View.GONE);
        // A hidden arrow uses INVISIBLE, so it keeps its space; the divider, info text and avatar
        // use GONE and give their space up.
        holder.ivGo.setVisibility(item.isShowGo() ? View.VISIBLE : View.INVISIBLE);
        if (item.isShowAvatar()) {
            holder.ivAvatar.setVisibility(View.VISIBLE);
            // Only avatar rows start an image load, which draws the picture as a circle.
            GlideUtil.loadCircleImage(item.getAvatar(), holder.ivAvatar);
        } else {
            holder.ivAvatar.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class ViewHolder {
        View divider;
        TextView tvName;
        TextView tvInfo;
        ImageView ivAvatar;
        ImageView ivGo;
    }
}
