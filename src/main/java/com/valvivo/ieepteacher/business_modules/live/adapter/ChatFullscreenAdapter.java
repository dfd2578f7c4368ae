/*
 * Keeps ChatAdapter's list and reversed getItem and replaces only the row building, using a layout
 * whose root view is itself a TextView.
 */
package com.valvivo.ieepteacher.business_modules.live.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.live.entity.Chat;

import java.util.ArrayList;

/**
 * 全屏时浮在视频上的评论，一行"昵称：内容"。和 ChatAdapter 一样倒序显示，最新的在最下面。
 */
public class ChatFullscreenAdapter extends ChatAdapter {

    public ChatFullscreenAdapter(Context context, ArrayList<Chat> datas) {
        super(context, datas);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_live_chat_fullscreen, null);
        }
        // convertView is cast straight to TextView, so the root of item_live_chat_fullscreen must
        // be a TextView or a ClassCastException follows.
        Chat chat = getItem(position);
        ((TextView) convertView).setText(chat.getNickname() + "：" + chat.getContents());
        return convertView;
    }
}
