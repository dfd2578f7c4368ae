/*
 * Callback for a tapped RecyclerView row, given the row's view and its adapter position.
 */
package com.valvivo.ieepteacher.common;

import android.view.View;

/**
 * RecyclerView 列表项点击
 */
public interface RecyclerViewOnItemClickLitener {
    void onItemClick(View view, int position);
}
