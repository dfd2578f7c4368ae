/*
 * RecyclerView adapter for the "me" menu. Each row is inflated from item_me and filled by
 * ServicesAdapter.bind, so this menu and the services list share one layout and one binding
 * routine. Taps are passed to an optional listener, together with the row view and its position at
 * the moment of the tap.
 */
package com.valvivo.ieepteacher.business_modules.me.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.me.entity.MeItem;
import com.valvivo.ieepteacher.common.RecyclerViewOnItemClickLitener;

import java.util.List;

/**
 * "我"页面的菜单
 */
public class MeAdapter extends RecyclerView.Adapter<MeAdapter.ViewHolder> {

    private Context context;
    private List<MeItem> mDatas;
    private RecyclerViewOnItemClickLitener mOnItemClickLitener;

    public MeAdapter(Context context, List<MeItem> mDatas) {
        this.context = context;
        this.mDatas = mDatas;
    }

    public void setOnItemClickListener(RecyclerViewOnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but without attaching lets the row take layout params from the
        // RecyclerView; RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_me, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Binding is done by the shared static helper, so any change to item_me has to be
        // reflected in ServicesAdapter.bind.
        ServicesAdapter.bind(holder.itemView, mDatas.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener registered, taps are ignored.
                if (mOnItemClickLitener != null) {
                    // The position is read at tap time rather than captured at bind time, so it
                    // stays right after items move. It can be RecyclerView.NO_POSITION (-1) while
                    // a layout change is pending.
                    mOnItemClickLitener.onItemClick(holder.itemView, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Caches no child views; bind looks them up on every call.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
