/*
 * ListView adapter for the services list. Rows use the same item_me layout as the "me" menu, and
 * the static bind method is the one fill routine that both adapters call. A view is inflated only
 * when no recycled row is passed in.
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
import com.valvivo.ieepteacher.business_modules.me.entity.MeItem;

import java.util.ArrayList;

/**
 * "关于"页面的服务列表（意见反馈、分享应用、检查更新）
 */
public class ServicesAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<MeItem> mDatas;

    public ServicesAdapter(Context context, ArrayList<MeItem> mDatas) {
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
        if (convertView == null) {
            // Inflating with the parent but without attaching applies the ListView's layout
            // params.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_me, parent, false);
        }
        // The same routine MeAdapter uses, so both lists render items identically.
        bind(convertView, mDatas.get(position));
        return convertView;
    }

    /**
     * 填一行 item_me：图标、名称、说明（没有说明时不显示）
     */
    static void bind(View view, MeItem item) {
        ((ImageView) view.findViewById(R.id.iv_me_item_icon)).setImageResource(item.getIcon());
        ((TextView) view.findViewById(R.id.tv_me_item_name)).setText(item.getName());
        // bind looks the views up on every call because it keeps no holder.
        TextView tvInfo = (TextView) view.findViewById(R.id.tv_me_item_info);
        tvInfo.setText(item.getInfo());
        // Only null hides the text; an empty string leaves the view visible but blank.
        tvInfo.setVisibility(item.getInfo() == null ? View.GONE : View.VISIBLE);
    }
}
