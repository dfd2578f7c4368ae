/*
 * Grid adapter for the images of a new post, followed by one "add" cell while fewer than MAX
 * images are chosen. Positions below images.size() show a picture loaded with Glide; the position
 * just past them is the add cell. The image list is shared by reference, so the caller changes it
 * and then notifies the adapter.
 */
package com.valvivo.ieepteacher.business_modules.myclass.adaper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.valvivo.ieepteacher.R;

import java.util.ArrayList;

/**
 * The images of a new post, then an "add" cell while there are fewer than 50.
 */
public class PublishNewsImageAdapter extends BaseAdapter {

    /**
     * 最多图片数
     */
    private static final int MAX = 50;

    private Context context;
    private ArrayList<String> images;

    public PublishNewsImageAdapter(Context context, ArrayList<String> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        // With 3 images there are 4 cells, the last being the add cell. At 50 images there are 50
        // cells and no add cell.
        return images.size() < MAX ? images.size() + 1 : images.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for the add cell, which is how a caller can tell it apart from an image.
        return position < images.size() ? images.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_publish_news_image, null);
        }
        ImageView ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
        View tvAdd = convertView.findViewById(R.id.tv_add);
        if (position < images.size()) {
            tvAdd.setVisibility(View.GONE);
            // centerCrop fills the cell and cuts off the overflow instead of letting the image
            // letterbox.
            Glide.with(context).load(images.get(position)).centerCrop().into(ivImage);
        } else {
            tvAdd.setVisibility(View.VISIBLE);
            // Clearing the Glide request and the drawable keeps a recycled image cell's pending
            // load from putting an old picture into the add cell.
            Glide.clear(ivImage);
            ivImage.setImageDrawable(null);
        }
        return convertView;
    }
}
