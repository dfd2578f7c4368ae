/*
 * Shows rows of an icon and a name taken from two parallel lists indexed together. Unlike the
 * teach list, rows get no color by index. The row count follows nameList, so resIdList needs at
 * least that many entries. Taps pass the row view and the last bound position to a listener set
 * through setOnItemClickListener, and are ignored while none is set.
 */
package com.valvivo.ieepteacher.business_modules.teach.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.common.RecyclerViewOnItemClickLitener;

import java.util.List;

public class TeachResLibAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;

    List<Integer> resIdList;

    List<String> nameList;

    public void setOnItemClickListener(RecyclerViewOnItemClickLitener l) {
        this.mOnItemClickLitener = l;
    }

    private RecyclerViewOnItemClickLitener mOnItemClickLitener;

    public TeachResLibAdapter(Context context, List<Integer> resIdList, List<String> nameList) {
        this.context = context;
        this.resIdList = resIdList;
        this.nameList = nameList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // The row is inflated with the parent but attachToRoot false, so it keeps its declared
        // layout params without being added to the list yet.
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_teach_reslib, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int i) {
        MyViewHolder holder = (MyViewHolder) h;
        // This is updated on every bind, so a recycled holder's click reports the row it currently
        // shows.
        holder.position = i;
        holder.ivIcon.setImageResource(resIdList.get(i));
        holder.tvName.setText(nameList.get(i));
    }

    @Override
    public int getItemCount() {
        return nameList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView ivIcon;

        TextView tvName;

        int position;

        public MyViewHolder(View v) {
            super(v);
            ivIcon = (ImageView) v.findViewById(R.id.iv_teach_item);
            tvName = (TextView) v.findViewById(R.id.tv_teach_item);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickLitener != null) {
                        mOnItemClickLitener.onItemClick(v, position);
                    }
                }
            });
        }
    }
}
