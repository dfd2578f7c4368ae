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
 * 全屏时浮在视频上的评论，一行"昵称：内容"。和 ChatAdapter 一样倒序显示，最新的在最下面。
 */
public class ChatFullscreenAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Chat> mDatas;

    public ChatFullscreenAdapter(Context context, ArrayList<Chat> datas) {
        this.context = context;
        this.mDatas = datas;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Chat getItem(int position) {
        return mDatas.get(mDatas.size() - 1 - position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_live_chat_fullscreen, null);
        }
        Chat chat = getItem(position);
        ((TextView) convertView).setText(chat.getNickname() + "：" + chat.getContents());
        return convertView;
    }
}
