/*
 * Displays one month's reward entries, optionally under a header with the balance and the received
 * count. newInstance stores month and show as arguments, and init reads them when the view is
 * created, so the fragment should be built through newInstance. When show is false, the header and
 * divider are hidden and only the detail list is fetched. Results replace the contents of
 * luckyMoneys, which is the adapter's own list. In 积分 mode, amounts become whole numbers and the
 * count line is hidden. A failed request shows a toast and finishes the hosting activity.
 */
package com.valvivo.ieepteacher.business_modules.mymoney.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.widget.LoadingControlView;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.mymoney.MoneyViewModel;
import com.valvivo.ieepteacher.business_modules.mymoney.adaper.RedbagsAdapter;
import com.valvivo.ieepteacher.business_modules.mymoney.entity.Reward;
import com.valvivo.ieepteacher.business_modules.mymoney.entity.RewardSummary;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 月份统计的详情
 */
public class MonthDetailFragment extends BaseFragment {
    private List<Reward> luckyMoneys;
    private RedbagsAdapter redbagsAdapter;
    /**
     * The "" default is overwritten in init by the argument value, which is null if the key was
     * never set.
     */
    private String month = "";
    private ListView listview;
    private TextView tvTotal;
    private TextView tvCount;
    private View layoutTip;
    private View layoutHead;
    private View layoutDivider;
    LoadingControlView loadingControlView;
    /**
     * show decides whether the balance header is loaded and displayed, or hidden so only the list
     * appears.
     */
    public static MonthDetailFragment newInstance(String month, boolean show) {

        MonthDetailFragment f = new MonthDetailFragment();
        // Supply text input as an argument.
        Bundle args = new Bundle();
        args.putString("month", month);
        args.putBoolean("show", show);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_month_detail,
                container, false);
        tvTotal = (TextView) view.findViewById(R.id.tv_total);
        tvCount = (TextView) view.findViewById(R.id.tv_count);
        listview = (ListView) view.findViewById(R.id.lv_detail);
        layoutTip = view.findViewById(R.id.layout_tip);
        layoutHead = view.findViewById(R.id.layout);
        layoutDivider = view.findViewById(R.id.divider);
        loadingControlView = (LoadingControlView) view.findViewById(R.id.loadingControlView);
        // init starts the requests before the points-mode relabeling below, but both views it
        // touches are already found above.
        init();
        // Points mode renames the header label and hides tvCount; INVISIBLE keeps its space in the
        // layout, unlike GONE.
        String rewardContents = SharedPreferencesHelper.getInstance(AppContext.getInstance()).getString("reward_contents", null);
        if (rewardContents != null && rewardContents.contains("积分")) {
            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setText("获得积分");
            // The summary callback may still set tvCount's text later, but it stays invisible.
            tvCount.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    private void init() {

        // getArguments() is null for a fragment not built with newInstance, which would throw
        // here.
        month = getArguments().getString("month");
        boolean show = getArguments().getBoolean("show");
        luckyMoneys = new ArrayList<>();

        redbagsAdapter =new RedbagsAdapter(getActivity(),luckyMoneys);
        listview.setAdapter(redbagsAdapter);
        loadingControlView.setData("努力加载中...", R.drawable.common_loading_anim);
        // With show, the detail request starts only after the summary succeeds, so the two
        // requests run in sequence. A null summary with code 0 leaves the header unset.
        if (show) {
            MoneyViewModel.getInstance().getRewardSummary(new OnAppRequestListener() {
                @Override
                public void onAppRequest(final int code, String msg, final Object obj) {
                    AsyncRefreshUIHelper.asyncRefresh(getActivity(), new AsyncRefreshUIHelper.OnRefreshUIListener() {

                        @Override
                        public void onRefresh(Context context) {
                            // On failure the hosting activity is finished, so the screen closes
                            // instead of showing an empty list; context is assumed to be a
                            // BaseActivity.
                            if (code == 0) {
                                RewardSummary summary = (RewardSummary) obj;
                                if (summary != null) {
                                    tvTotal.setText(summary == null ? "" : summary.getBalance());
                                    // For example, a count of "3" displays "共收到3个红包".
                                    tvCount.setText(summary == null ? "" : "共收到" + summary.getCount() + "个红包");
                                }
                                // The detail request is chained here, so it never starts after a
                                // failed summary.
                                getDetail();
                            } else {
                                ((BaseActivity) context).showToast("数据加载失败");
                                ((BaseActivity) context).finish();
                            }
                        }
                    });
                }
            });
        } else {
            // Without show, neither the header nor its divider is displayed, and the summary is
            // never requested.
            layoutHead.setVisibility(View.GONE);
            layoutDivider.setVisibility(View.GONE);
            getDetail();
        }
    }

    private void getDetail() {
        // month comes straight from the arguments and is passed on unchanged, including null.
        MoneyViewModel.getInstance().rewardGetDetailByMonth(month, new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, String msg, final Object obj) {
                AsyncRefreshUIHelper.asyncRefresh(getActivity(), new AsyncRefreshUIHelper.OnRefreshUIListener() {

                    @Override
                    public void onRefresh(Context context) {
                        if (code == 0) {
                            luckyMoneys.clear();
                            // This is an unchecked cast: on success, obj is taken to be a list of
                            // Reward items.
                            luckyMoneys.addAll((List<Reward>) obj);

                            String rewardContents = SharedPreferencesHelper.getInstance(AppContext.getInstance()).getString("reward_contents", null);
                            if (rewardContents != null && rewardContents.contains("积分")) {
                                for (Reward r :luckyMoneys) {
                                    // For example, "5.50" becomes 5.5 and then "5"; the int cast
                                    // drops the fraction instead of rounding.
                                    double input = Double.parseDouble(r.getMoney());
                                    r.setMoney(String.valueOf((int) input));
                                }
                            }

                            // layoutTip, the empty-state view, stays visible when the month has no
                            // entries.
                            if (luckyMoneys.size() != 0) {
                                layoutTip.setVisibility(View.GONE);
                                redbagsAdapter.notifyDataSetChanged();
                            }

                            // The loading view is hidden only on success here, because the failure
                            // branch closes the activity instead.
                            loadingControlView.setVisibility(View.GONE);
                        } else {
                            ((BaseActivity) context).showToast("数据加载失败");
                            ((BaseActivity) context).finish();
                        }
                    }
                });
            }
        });
    }

}
