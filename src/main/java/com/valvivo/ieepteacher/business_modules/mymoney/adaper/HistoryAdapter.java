/*
 * Feeds a ListView with MoneyHistory rows using the view-holder pattern. getView inflates
 * item_money_history only when no recycled view is given, caches the row's two TextViews in a
 * ViewHolder stored as the view's tag, and fills them from the item at that position. The adapter
 * keeps the caller's list rather than a copy, so changes to that list show after
 * notifyDataSetChanged.
 */
package com.valvivo.ieepteacher.business_modules.mymoney.adaper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.mymoney.entity.MoneyHistory;

import java.util.ArrayList;

/**
 * List adapter that shows one row per month: the month and its total.
 */
public class HistoryAdapter extends BaseAdapter {

    private ArrayList<MoneyHistory> histories;
    private Context context;

    public HistoryAdapter(Context context, ArrayList<MoneyHistory> histories) {
        this.histories = histories;
        this.context = context;
    }

    @Override
    public int getCount() {
        return histories.size();
    }

    @Override
    public Object getItem(int i) {
        return histories.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable when rows are inserted or removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            // With a null parent, the layout params of the row XML's root are not applied against
            // the list.
            view = View.inflate(context, R.layout.item_money_history, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            // A recycled view always carries the holder that was set on it when it was inflated
            // above.
            holder = (ViewHolder) view.getTag();
        }
        holder.setData(histories.get(i));
        return view;
    }

    static class ViewHolder {
        TextView tvMonth;
        TextView tvMoney;

        protected ViewHolder(View view) {
            tvMonth = (TextView) view.findViewById(R.id.tv_history_month);
            tvMoney = (TextView) view.findViewById(R.id.tv_history_money);
        }

        protected void setData(MoneyHistory history) {
            tvMonth.setText(history.getMonth());
            tvMoney.setText(history.getMoney());
        }
    }
}
