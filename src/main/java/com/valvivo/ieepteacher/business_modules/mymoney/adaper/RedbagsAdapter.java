/*
 * Binds a list of Reward records to rows of item_money_record, showing each reward's title, amount
 * and formatted add date. The adapter holds the list by reference; setList swaps it and calls
 * notifyDataSetChanged so the list view rebuilds its rows. Each row's views are looked up once and
 * cached in a ViewHolder stored as the view's tag.
 */
package com.valvivo.ieepteacher.business_modules.mymoney.adaper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvivo.core.util.TimeUtil;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.mymoney.entity.Reward;

import java.util.List;

public class RedbagsAdapter extends BaseAdapter {

    private List<Reward> luckyMoneys;
    private Context context;

    public RedbagsAdapter(Context context,List<Reward> luckyMoneys){
         this.luckyMoneys = luckyMoneys;
        this.context = context;

    }



    public void setList(List<Reward> list){
        this.luckyMoneys = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Size comes from whichever list was last set, and the adapter keeps no copy, so edits
        // made to that list elsewhere appear only after a refresh.
        return luckyMoneys.size();
    }

    @Override
    public Object getItem(int i) {
        return luckyMoneys.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions double as ids, so an id does not stay with a record across setList.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A null view means there is no recycled row: one is inflated and its holder is attached
        // as the tag. A recycled view reuses that holder and skips findViewById.
        if(view == null){
            view = View.inflate(context, R.layout.item_money_record, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }
        holder.setData(luckyMoneys.get(i));

        return view;
    }

    static class ViewHolder{
        TextView tvProject;
        TextView tvMoney;
        TextView tvDate;

        protected ViewHolder(View view){
            tvProject = (TextView)view.findViewById(R.id.tv_luckymoney_item_project);
            tvMoney = (TextView)view.findViewById(R.id.tv_luckymoney_item_money);
            tvDate = (TextView)view.findViewById(R.id.tv_luckymoney_item_date);
        }

        protected void setData(Reward luckyMoney){
            tvProject.setText(luckyMoney.getTitle());
            // Appending "" turns the amount into a string, so setText receives it as text.
            tvMoney.setText(luckyMoney.getMoney()+"");
            // Concatenating with "" turns adddate into the string that TimeUtil.getFormatYMDHM
            // takes.
            tvDate.setText(TimeUtil.getFormatYMDHM(luckyMoney.getAdddate()+ ""));
        }
    }
}
