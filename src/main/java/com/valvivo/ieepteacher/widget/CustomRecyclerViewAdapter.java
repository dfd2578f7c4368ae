/*
 * Base adapter that keeps one footer row view and the wanted visibility for it. showFooterView and
 * hideFooterView record that state in footerVisible and apply it to the footer view if one exists.
 * FooterViewHolder, which the subclass creates, applies the recorded state when the row is built.
 * onItemClickListener is only stored here, for subclasses to call.
 */
package com.valvivo.ieepteacher.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 带"加载更多"尾部的 RecyclerView 适配器基类。子类用 R.layout.recyclerview_footerview 建尾部行
 * （viewType Integer.MIN_VALUE）并交给 FooterViewHolder；showFooterView / hideFooterView 控制它的显示，
 * 在尾部行建出之前调用也会生效。
 */
public abstract class CustomRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickLitener {
        void onItemClick(View view, Object data, int position);
    }

    /**
     * Protected so subclasses can call it from their row click handlers; it is null when none is
     * set.
     */
    protected OnItemClickLitener onItemClickListener;

    /**
     * The last footer view built by a FooterViewHolder, null until then. A footer built earlier is
     * no longer updated once a newer holder replaces it.
     */
    private View footerView;
    /**
     * Starts true, so a footer built before any show or hide call is visible.
     */
    private boolean footerVisible = true;

    public void setOnItemClickListener(OnItemClickLitener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void showFooterView() {
        footerVisible = true;
        if (footerView != null) {
            footerView.setVisibility(View.VISIBLE);
        }
    }

    public void hideFooterView() {
        footerVisible = false;
        if (footerView != null) {
            footerView.setVisibility(View.GONE);
        }
    }

    /**
     * 尾部行：记下尾部视图，并按当前的显示状态设置它
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
            // FooterViewHolder is an inner (non-static) class so that this constructor can set the
            // adapter's footerView, which later show and hide calls act on.
            footerView = itemView;
            itemView.setVisibility(footerVisible ? View.VISIBLE : View.GONE);
        }
    }
}
