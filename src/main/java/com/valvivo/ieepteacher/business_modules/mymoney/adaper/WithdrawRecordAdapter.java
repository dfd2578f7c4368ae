/*
 * Binds WithdrawRecord entries to rows of item_money_withdraw_record, showing the withdrawn
 * amount, the date and a colored review status. setList replaces the backing list and triggers a
 * refresh. getView reuses rows through a ViewHolder kept in each view's tag, and the holder maps
 * the numeric state to a label and color.
 */
package com.valvivo.ieepteacher.business_modules.mymoney.adaper;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.mymoney.entity.WithdrawRecord;

import java.util.List;

public class WithdrawRecordAdapter extends BaseAdapter{

    private List<WithdrawRecord> withdraws;
    private Context context;

    public WithdrawRecordAdapter(Context context,List<WithdrawRecord> withdraws){
        this.withdraws = withdraws;
        this.context = context;

    }
    public void setList(List<WithdrawRecord> list){
        this.withdraws = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Count and items read the current list directly, and the adapter keeps no copy of it.
        return withdraws.size();
    }

    @Override
    public Object getItem(int i) {
        return withdraws.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions double as ids, so an id is not tied to a particular record.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A null view means a new row is inflated and tagged with its holder, while a recycled row
        // reuses the holder already in its tag.
        if(view == null){
            view = View.inflate(context, R.layout.item_money_withdraw_record, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }

        holder.setData(withdraws.get(i));

        return view;
    }

    static class ViewHolder{
        TextView tvMoney;
        TextView tvState;
        TextView tvDate;

        protected ViewHolder(View view){
            // The amount text goes into the view whose id is tv_luckymoney_item_project.
            tvMoney = (TextView)view.findViewById(R.id.tv_luckymoney_item_project);
            tvState = (TextView)view.findViewById(R.id.tv_luckymoney_item_state);
            tvDate = (TextView)view.findViewById(R.id.tv_luckymoney_item_date);
        }

        protected void setData(WithdrawRecord record) {
            // The price is placed between fixed prefix and suffix text, so a price of 100 shows as
            // that prefix, then 100, then the suffix.
            tvMoney.setText("提现" + record.getPrice() + "元");
            tvDate.setText(record.getDate());
            int state = record.getState();
            // States 0, 1 and 2 each set their own label and text color. Any other value leaves
            // both unchanged, so a recycled row keeps the status shown for the record it held
            // before.
            switch (state) {
                case 0:
                    tvState.setText("审核中");
                    tvState.setTextColor(Color.parseColor("#ae2c2e"));
                    break;
                case 1:
                    tvState.setText("已通过");
                    tvState.setTextColor(Color.parseColor("#666666"));
                    break;
                case 2:
                    tvState.setText("失败");
                    tvState.setTextColor(Color.parseColor("#999999"));
                    break;
            }
        }
    }
}
