/*
 * Binds Message rows with two date formats, a title, and a body that depends on the message kind.
 * A null or empty publicid marks a system message, which shows content; any other value shows
 * filedesc and loads fileurl as a picture. Tapping a row opens its contenturl with WebViewUtil
 * when the url is non-empty.
 */
package com.valvivo.ieepteacher.business_modules.home.adapter;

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
import com.valvivo.ieepteacher.business_modules.home.entity.Message;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.util.WebViewUtil;

import java.util.List;

/**
 * 我的消息列表适配器
 */
public class MyMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    List<Message> mDatas;

    public MyMessageAdapter(Context context, List<Message> mDatas) {
        this.context = context;
        this.mDatas = mDatas;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_home_mymessage, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyViewHolder myHolder = (MyViewHolder) holder;
        // The position is stored so the click listener set up in MyViewHolder reads the message
        // currently bound to this row.
        myHolder.position = position;
        Message msg = mDatas.get(position);
        myHolder.tvDate.setText(TimeUtil.getFormatMDHM(msg.getDate()));
        myHolder.tvDate1.setText(TimeUtil.getFormatYMDChinese(msg.getDate()));
        myHolder.tvTitle.setText(msg.getTitle());
        String type = msg.getPublicid();
        String content;
        String pic = null;
        if (type == null || "".equals(type)) {//系统消息
            content = msg.getContent();
        } else {//公共消息
            content = msg.getFiledesc();
            pic = msg.getFileurl();
        }
        // Visibility is set in both branches because recycled holders may still carry the state of
        // an earlier row.
        if (content == null || "".equals(content)) {
            myHolder.tvContent.setVisibility(View.GONE);
        } else {
            myHolder.tvContent.setText(content);
            myHolder.tvContent.setVisibility(View.VISIBLE);
        }
        // pic stays null for system messages, so their picture is always hidden.
        if (pic == null || "".equals(pic)) {
            myHolder.ivPic.setVisibility(View.GONE);
        } else {
            myHolder.ivPic.setVisibility(View.VISIBLE);
            // Glide is given the application context here, unlike the date and text views, which
            // use nothing but the bound message.
            Glide.with(AppContext.getInstance()).load(pic).into(myHolder.ivPic);
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvDate1;
        private final ImageView ivPic;
        private final TextView tvContent;
        private final TextView tvTitle;
        private final TextView tvDate;
        private int position;


        public MyViewHolder(View view) {
            super(view);
            tvDate = (TextView) view.findViewById(R.id.tv_newsitem_date);
            tvTitle = (TextView) view.findViewById(R.id.tv_newsitem_title);
            tvContent = (TextView) view.findViewById(R.id.tv_newsitem_content);
            tvDate1 = (TextView) view.findViewById(R.id.tv_newsitem_date1);

            ivPic = (ImageView) view.findViewById(R.id.iv_newsitem_pic);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The message is looked up in the shared list at the stored position, so it
                    // follows the list's current contents.
                    Message msg=mDatas.get(position);
                    String url=msg.getContenturl();
                    if(url != null && !"".equals(url)){
                        WebViewUtil.getInstance().openWebBrowser(context, url, null);
                    }
                }
            });
        }
    }
}
