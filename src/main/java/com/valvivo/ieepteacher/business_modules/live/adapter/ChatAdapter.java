/*
 * Turns a list of Chat objects into rows of name and content. The list is held by reference, so
 * changes made by its owner appear after the adapter is notified.
 */
package com.valvivo.ieepteacher.business_modules.live.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.live.entity.Chat;

import java.util.ArrayList;

/**
 * 直播评论列表。列表里最新的评论在下标0，显示时倒过来，最新的在最下面。
 */
public class ChatAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Chat> mDatas;

    public ChatAdapter(Context context, ArrayList<Chat> datas) {
        this.context = context;
        this.mDatas = datas;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Chat getItem(int position) {
        // The index is mirrored: with 5 items, position 0 reads element 4 and position 4 reads
        // element 0.
        return mDatas.get(mDatas.size() - 1 - position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are only display positions, so they shift as new chats arrive.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every field is set again on each call, so a recycled row never shows a previous chat.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_live_chat, null);
        }
        TextView tvName = (TextView) convertView.findViewById(R.id.tv_chat_item_name);
        TextView tvContent = (TextView) convertView.findViewById(R.id.tv_chat_item_content);
        Chat chat = getItem(position);
        tvName.setText(chat.getNickname());
        // 自己的发言用红色
        tvName.setTextColor(context.getResources().getColor("我".equals(chat.getNickname()) ? R.color.maincolor_red : R.color.blue));
        tvContent.setText(chat.getContents());
        return convertView;
    }
}
