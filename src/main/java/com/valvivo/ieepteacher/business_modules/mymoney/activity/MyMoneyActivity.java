/*
 * Wallet screen with two tabs sharing one fragment_container: tab 0 holds a MonthDetailFragment
 * for the current year-month, and tab 1 holds a HistoryFragment. init shows tab 0 first.
 * onTabSelect then hides the current fragment, adds the target the first time it is used, shows
 * it, and moves the underline view. currentTabIndex, mTabs and fragments are matched by index, so
 * both arrays must keep the same order.
 */
package com.valvivo.ieepteacher.business_modules.mymoney.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.valvivo.core.util.TimeUtil;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.mymoney.fragment.HistoryFragment;
import com.valvivo.ieepteacher.business_modules.mymoney.fragment.MonthDetailFragment;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.fragment.BaseFragment;
import com.valvivo.ieepteacher.util.TablineUtil;

/**
 * 我的钱包
 * <p/>
 * 若 reward_contents 含"积分"，则标题与标签显示为积分
 */

public class MyMoneyActivity extends BaseActivity {

    @ViewInject(R.id.navigation_left_iv)
    private ImageView btn_left;
    @ViewInject(R.id.navigation_title)
    private TextView tv_title;

    /**
     * Looked up with findViewById in init rather than injected.
     */
    RadioButton rbtn_current;
    RadioButton rbtn_history;
    private RadioButton[] mTabs;
    /**
     * Defaults to 0, matching the tab and fragment that init shows first.
     */
    int currentTabIndex;
    private BaseFragment fragments[] = new BaseFragment[2];
    private TablineUtil tablineUtil;

    private View tabline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_money);
        ViewUtils.inject(this);
        init();
    }

    private void init() {
        btn_left.setVisibility(View.VISIBLE);
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tv_title.setText("我的钱包");

        rbtn_current = (RadioButton) findViewById(R.id.rbtn_current);
        rbtn_history = (RadioButton) findViewById(R.id.rbtn_history);

        mTabs = new RadioButton[2];
        mTabs[0] = rbtn_current;
        mTabs[1] = rbtn_history;

        // 把第一个tab设为选中状态
        mTabs[0].setSelected(true);
        fragments[0] = MonthDetailFragment.newInstance(TimeUtil.getCurrentTimeYM(), true);
        fragments[1] = new HistoryFragment();
        FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
        // replace：重建（如旋转屏幕）时恢复出的碎片先移走，免得与新建的叠在一起
        trx.replace(R.id.fragment_container, fragments[0]).show(fragments[0]).commitAllowingStateLoss();

        tabline = findViewById(R.id.line_redbag_toptab);
        tablineUtil = new TablineUtil();
        // Read after the default labels are set, so a value containing "积分" overrides the title
        // and both tab labels. A null or any other value keeps the wallet wording.
        String rewardContents = SharedPreferencesHelper.getInstance(AppContext.getInstance()).getString("reward_contents", null);
        if (rewardContents != null && rewardContents.contains("积分")) {
            tv_title.setText("我的积分");
            rbtn_current.setText("本月积分");
            rbtn_history.setText("积分历史");
        }
    }

    public void onTabSelect(View view) {
        // Any view id other than the two tabs falls back to index 0.
        int index = 0;
        switch (view.getId()) {
            case R.id.rbtn_current:
                index = 0;
                break;
            case R.id.rbtn_history:
                index = 1;
                break;
        }
        if (currentTabIndex != index) {
            // The 1.0f makes the division floating-point: index 1 gives 0.5 and index 0 gives 0.
            // Integer 1/2 would give 0, and the line would never move.
            tablineUtil.setTablineMarginNoAnimate(tabline,  1.0f * index/2);
            FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
            trx.hide(fragments[currentTabIndex]);
            // The history fragment is added only the first time its tab is picked. After that it
            // is toggled with hide and show, so its state is kept.
            if (!fragments[index].isAdded()) {
                trx.add(R.id.fragment_container, fragments[index]);
            }
            trx.show(fragments[index]).commitAllowingStateLoss();
        }
        // Runs even when the current tab is tapped again, which just re-applies the selected
        // state.
        mTabs[currentTabIndex].setSelected(false);
        // 把当前tab设为选中状态
        mTabs[index].setSelected(true);
        currentTabIndex = index;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        fragments[0] = null;
        fragments[1] = null;
    }


}
