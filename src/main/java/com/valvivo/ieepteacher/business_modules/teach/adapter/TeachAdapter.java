/*
 * Lists entries from two parallel lists, holding an icon resource id and a name for each index,
 * and colors a side strip of each row by its index. The row count comes from nameList, so
 * resIdList must hold at least as many entries. Taps go to a RecyclerViewOnItemClickLitener set
 * through setOnItemClickListener, which receives the tapped view and the bound position. While no
 * listener is set, taps do nothing.
 */
package com.valvivo.ieepteacher.business_modules.teach.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.common.RecyclerViewOnItemClickLitener;

import java.util.List;

public class TeachAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;

    List<Integer> resIdList;

    List<String> nameList;

    /**
     * This may be called at any time. Holders read the field only when tapped, so a listener set
     * after binding still receives clicks.
     */
    public void setOnItemClickListener(RecyclerViewOnItemClickLitener l) {
        this.mOnItemClickLitener = l;
    }

    private RecyclerViewOnItemClickLitener mOnItemClickLitener;

    public TeachAdapter(Context context, List<Integer> resIdList, List<String> nameList) {
        this.context = context;
        this.resIdList = resIdList;
        this.nameList = nameList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // The row is inflated against the parent with attachToRoot false, so its declared layout
        // params are kept.
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_teach_and_study, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int i) {
        MyViewHolder holder = (MyViewHolder) h;
        // The click listener is created once per holder and reads this value, so it must be
        // refreshed on every bind.
        holder.position = i;
        holder.ivIcon.setImageResource(resIdList.get(i));
        holder.tvName.setText(nameList.get(i));
        // Positions 0 to 5 get fixed colors, and 3 and 4 share one. From position 6 up no case
        // matches, so the strip keeps whatever background the layout or an earlier binding gave
        // it.
        switch (i){
            case 0:
                holder.viewLeft.setBackgroundColor(Color.parseColor("#ae2c2e"));
                break;
            case 1:
                holder.viewLeft.setBackgroundColor(Color.parseColor("#714894"));
                break;
            case 2:
                holder.viewLeft.setBackgroundColor(Color.parseColor("#006838"));
                break;
            case 3:
                holder.viewLeft.setBackgroundColor(Color.parseColor("#156d95"));
                break;
            case 4:
                holder.viewLeft.setBackgroundColor(Color.parseColor("#156d95"));
                break;
            case 5:
                holder.viewLeft.setBackgroundColor(Color.parseColor("#c67d2a"));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return nameList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView ivIcon;

        TextView tvName;

        View viewLeft;

        int position;

        public MyViewHolder(View v) {
            super(v);
            ivIcon = (ImageView) v.findViewById(R.id.iv_teach_item);
            tvName = (TextView) v.findViewById(R.id.tv_teach_item);
            viewLeft = v.findViewById(R.id.view_teach_item);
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
