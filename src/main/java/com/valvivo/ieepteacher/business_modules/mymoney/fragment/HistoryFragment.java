/*
 * Shows a list of monthly totals. When the view is created, it binds an empty list to the adapter,
 * requests per-month records from MoneyViewModel, and applies the result through
 * AsyncRefreshUIHelper. Tapping a row opens MonthMoneyActivity with that month's MoneyHistory as a
 * serialized extra. When the stored reward_contents preference mentions 积分, amounts are truncated
 * to whole numbers before display. mDatas is the adapter's backing list, so it is cleared and
 * refilled in place.
 */
package com.valvivo.ieepteacher.business_modules.mymoney.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.widget.LoadingControlView;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.mymoney.MoneyViewModel;
import com.valvivo.ieepteacher.business_modules.mymoney.activity.MonthMoneyActivity;
import com.valvivo.ieepteacher.business_modules.mymoney.adaper.HistoryAdapter;
import com.valvivo.ieepteacher.business_modules.mymoney.entity.MoneyHistory;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史月份统计
 */
public class HistoryFragment extends BaseFragment {
    /**
     * This is the same instance given to HistoryAdapter in init; assigning a new list would leave
     * the adapter showing the old one.
     */
    private ArrayList<MoneyHistory> mDatas;
    private HistoryAdapter mAdapter;
    private TextView tvTip;
    ListView listview;
    LoadingControlView loadingControlView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history,
                container, false);
        tvTip = (TextView) view.findViewById(R.id.tv_tip);
        listview = (ListView) view.findViewById(R.id.lv_history);
        loadingControlView = (LoadingControlView) view.findViewById(R.id.loadingControlView);
        // init must run after the lookups above because it uses listview and loadingControlView
        // immediately.
        init();
        return view;
    }

    private void init(){
        mDatas = new ArrayList<>();
        mAdapter = new HistoryAdapter(getActivity(),mDatas);
        listview.setAdapter(mAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(),MonthMoneyActivity.class);
                // This works because MoneyHistory is Serializable; position indexes mDatas
                // directly since the adapter was built on that same list.
                intent.putExtra("history", mDatas.get(position));
                startActivity(intent);
            }
        });


        loadingControlView.setData("努力加载中...", R.drawable.common_loading_anim);
        getData();
    }

    private void getData() {
        MoneyViewModel.getInstance().rewardGetRecordByMonth(new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, String msg, final Object obj) {
                AsyncRefreshUIHelper.asyncRefresh(getActivity(), new AsyncRefreshUIHelper.OnRefreshUIListener() {

                    @Override
                    public void onRefresh(Context context) {
                        // A code of 0 means success; any other code only shows a toast, and the
                        // loading view is hidden in both cases.
                        if (code == 0) {
                            mDatas.clear();
                            // This is an unchecked cast: on success, obj is taken to be a list of
                            // MoneyHistory items.
                            mDatas.addAll((List<MoneyHistory>) obj);

                            String rewardContents = SharedPreferencesHelper.getInstance(AppContext.getInstance()).getString("reward_contents", null);
                            if (rewardContents != null && rewardContents.contains("积分")) {
                                for (MoneyHistory m :mDatas) {
                                    // For example, "376.00" parses to 376.0 and the int cast
                                    // yields "376"; the cast truncates, so "12.99" becomes "12".
                                    // Double.parseDouble throws on null or non-numeric text.
                                    double input = Double.parseDouble(m.getMoney());
                                    m.setMoney(String.valueOf((int) input));
                                }
                            }
                            // tvTip is hidden only when at least one month came back, so an empty
                            // result leaves it showing.
                            if (mDatas.size() != 0) {
                                tvTip.setVisibility(View.GONE);
                                mAdapter.notifyDataSetChanged();
                            }
                        } else {
                            ((BaseActivity) context).showToast("数据加载失败");
                        }
                        // Runs after both success and failure, so the loading overlay never stays
                        // up after a response.
                        loadingControlView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }
}
