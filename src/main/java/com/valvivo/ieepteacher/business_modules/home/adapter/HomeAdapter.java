/*
 * Binds home-screen missions to rows that show an icon, a title, content with a highlighted
 * keyword, and an unread badge. Row 0 gets the "today" header and the row at divide gets the "this
 * week" header. notifyDataSetChangedOverride first runs handleData to reorder mDatas so these
 * positions line up, while updateMyMessage calls plain notifyDataSetChanged and leaves the order
 * unchanged. Read state comes from the per-user "mission_read" preference string, checked with
 * isRead both when grouping and when binding. The last mission of type "4" is kept as myMsg so
 * updateMyMessage can rewrite its text and badge count.
 */
package com.valvivo.ieepteacher.business_modules.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.home.entity.Mission;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.RecyclerViewOnItemClickLitener;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 首页列表适配器
 */
public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set by handleData to the position of the first this-week mission. onBindViewHolder shows the
     * weekly header at this position.
     */
    private int divide;
    private RecyclerViewOnItemClickLitener mOnItemClickLitener;
    Context context;
    /**
     * This is the caller's own list, which handleData reorders in place, so the caller sees the
     * new order too.
     */
    List<Mission> mDatas;
    /**
     * weekList and readMissionList are scratch lists that handleData clears and refills on each
     * call.
     */
    List<Mission> weekList = new ArrayList<>();
    Mission myMsg = null;
    List<Mission> readMissionList = new ArrayList<>();

    public HomeAdapter(Context context, List<Mission> mDatas) {
        this.context = context;
        this.mDatas = mDatas;
    }

    public void setOnItemClickListener(RecyclerViewOnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_home, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyViewHolder myHolder = (MyViewHolder) holder;
        // The position is stored so the holder's click listener can report which row was tapped.
        myHolder.position = position;
        Mission data = mDatas.get(position);
        try {
            Glide.with(context).load(data.getIcon()).dontAnimate().into(myHolder.ivIcon);
            myHolder.tvName.setText(data.getTitle());
            String content = data.getContents();
            String keyWord = "";
            // For type "8" the keyword is the "highlight" field of a JSON string; if parsing fails
            // the keyword stays "", indexOf returns 0, and the span covers no characters.
            if ("8".equals(data.getMission_type())) {
                String json = data.getKey_word();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    keyWord = jsonObject.getString("highlight");
                } catch (Exception e) {
                    Log.e("HomeAdapter", "json解析异常，发送作业：" + e.getMessage());
                }
            } else {
                keyWord = data.getKey_word();
            }
            // Example: with content "今天有未读消息3条" and keyword "3", kIndex is 7 and characters 7 to 8
            // are colored.
            int kIndex = content.indexOf(keyWord);
            if (kIndex > -1) {
                SpannableStringBuilder style = new SpannableStringBuilder(content);
                style.setSpan(new ForegroundColorSpan(Color.parseColor("#4aa5ff")), kIndex, keyWord.length() + kIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                myHolder.tvContent.setText(style);
            } else {
                myHolder.tvContent.setText(content);
            }

            Glide.with(context).load(data.getMoney_icon()).into(myHolder.ivMoney);

            if (position == 0) {
                myHolder.layoutGroup.setVisibility(View.VISIBLE);
                myHolder.tvGroup.setText("今日待办");
                myHolder.tvGroup.setBackgroundColor(context.getResources().getColor(R.color.maincolor_red));
                myHolder.space.setVisibility(View.GONE);
            } else if (position == divide) {
                myHolder.layoutGroup.setVisibility(View.VISIBLE);
                myHolder.tvGroup.setText("本周待办");
                myHolder.tvGroup.setBackgroundColor(context.getResources().getColor(R.color.maincolor_blue));
                myHolder.space.setVisibility(View.VISIBLE);
            } else {
                myHolder.layoutGroup.setVisibility(View.GONE);
            }
            // A row counts as read when "<type>_<missiondate>" is in the per-user "mission_read" string.
            String readInfo = data.getMission_type() + "_" + data.getMissiondate();
            String missionRead = SharedPreferencesHelper.getInstance(AppContext.getInstance(), "user_" + AppContext.getInstance().getCurrentUid()).getString("mission_read", "");
            if (isRead(missionRead, readInfo)) {
                myHolder.tvNum.setVisibility(View.GONE);
            } else {
                myHolder.tvNum.setVisibility(View.VISIBLE);
                // Type "4" shows the count kept in key_word and hides the badge when it is "0";
                // other types show an empty badge scaled to 0.7. The scale is set in both branches
                // because holders are recycled.
                if ("4".equals(data.getMission_type())) {
                    if ("0".equals(data.getKey_word())) {
                        myHolder.tvNum.setVisibility(View.GONE);
                    } else {
                        myHolder.tvNum.setText(data.getKey_word());
                    }
                    myHolder.tvNum.setScaleX(1f);
                    myHolder.tvNum.setScaleY(1f);
                } else {
                    myHolder.tvNum.setText("");
                    myHolder.tvNum.setScaleX(0.7f);
                    myHolder.tvNum.setScaleY(0.7f);
                }
            }
        } catch (Exception e) {
            Log.e("HomeAdapter", "Exception:" + e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        View view;
        View layoutGroup;
        TextView tvGroup;
        ImageView ivIcon;
        TextView tvName;
        TextView tvContent;
        ImageView ivMoney;
        private final TextView tvNum;
        int position;
        private final View space;

        public MyViewHolder(View view) {
            super(view);
            this.view = view;
            layoutGroup = view.findViewById(R.id.llayout_home_group);
            space = view.findViewById(R.id.space);
            tvGroup = (TextView) view.findViewById(R.id.tv_home_group);
            ivIcon = (ImageView) view.findViewById(R.id.iv_home_item_icon);
            tvName = (TextView) view.findViewById(R.id.tv_home_item_name);
            tvContent = (TextView) view.findViewById(R.id.tv_home_item_content);
            ivMoney = (ImageView) view.findViewById(R.id.iv_home_item_money);
            tvNum = (TextView) view.findViewById(R.id.tv_home_item_num);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnItemClickLitener != null) {
                        // The badge is hidden only on this view; read state is not saved here, so
                        // the next bind recomputes it from the preference.
                        mOnItemClickLitener.onItemClick(view, position);
                    }
                    tvNum.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Regroups mDatas in place: today's unread missions, today's read ones, then from divide the
     * group-"2" (this week) missions.
     */
    private void handleData() {
        weekList.clear();
        readMissionList.clear();
        String missionRead = SharedPreferencesHelper.getInstance(AppContext.getInstance(), "user_" + AppContext.getInstance().getCurrentUid()).getString("mission_read", "");
        for (int i = 0; i < mDatas.size(); ) {
            Mission mission = mDatas.get(i);
            String readInfo = mission.getMission_type() + "_" + mission.getMissiondate();
            // Week missions are never put in the read list, so after divide they keep their
            // original relative order whether read or not.
            if (isRead(missionRead, readInfo) && !"2".equals(mission.getMission_group())) {
                readMissionList.add(mission);
            }
            if ("2".equals(mission.getMission_group())) {
                weekList.add(mission);
            }
            if ("4".equals(mission.getMission_type())) {
                myMsg = mission;
            }
            i++;
        }
        // Example: [A today unread, B week, C today read] becomes [A] after both removals, [A, C]
        // after the read ones are added back, and divide is 2; adding the week list gives [A, C,
        // B].
        mDatas.removeAll(weekList);
        mDatas.removeAll(readMissionList);
        mDatas.addAll(readMissionList);
        divide = mDatas.size();
        mDatas.addAll(weekList);
    }


    /**
     * Use this instead of notifyDataSetChanged after mDatas changes, so the regrouping runs and
     * divide is set before the rows bind.
     */
    public void notifyDataSetChangedOverride() throws Exception {
        handleData();
        notifyDataSetChanged();
    }

    /**
     * Whether key ("<type>_<missiondate>") is one of the "&"-ended keys of missionRead, whole, so
     * "1_5" does not match inside "11_5".
     */
    public static boolean isRead(String missionRead, String key) {
        // Example: missionRead "1_5&3_7&" becomes "&1_5&3_7&", which contains "&3_7&", so the key
        // "3_7" counts as read.
        return ("&" + missionRead).contains("&" + key + "&");
    }

    /**
     * The count goes into both the content text and key_word, the badge source for type "4"; a
     * count of 0 hides the badge on the next bind.
     */
    public void updateMyMessage(int count) {
        if (myMsg != null) {
            myMsg.setContents("今天有未读消息" + count + "条");
            myMsg.setKey_word("" + count);
        }
        notifyDataSetChanged();
    }
}
