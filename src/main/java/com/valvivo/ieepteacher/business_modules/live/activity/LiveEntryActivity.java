/*
 * Runs a two-tab screen, live list and review, that swaps fragments in one container under a title
 * bar with back and tip icons. onCreate binds the bar views and then calls init, which wires the
 * icons, builds the tabs and both fragments, shows only the first, and schedules the tip once per
 * user through a shared-preferences flag. The tab listener hides the current fragment, adds the
 * target on its first use, shows it, and moves the tab underline to match.
 */
package com.valvivo.ieepteacher.business_modules.live.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.live.fragment.LiveListFragment;
import com.valvivo.ieepteacher.business_modules.live.fragment.LiveReviewFragment;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.fragment.BaseFragment;
import com.valvivo.ieepteacher.util.TablineUtil;

/**
 * 直播入口页面
 */
public class LiveEntryActivity extends BaseActivity {

    private ImageView ivLeft, ivRight;
    private TextView tvTitle;

    private RadioButton[] mTabs;
    /**
     * Starts at 0, matching the first fragment that init shows and the first tab it marks
     * selected.
     */
    private int currentTabIndex;// 当前fragment的index
    private BaseFragment[] fragments;
    private View tabline;
    private TablineUtil tablineUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_entry);

        ivLeft = (ImageView) findViewById(R.id.navigation_left_iv);
        tvTitle = (TextView) findViewById(R.id.navigation_title);
        ivRight = (ImageView) findViewById(R.id.navigation_right_iv);
        tabline = findViewById(R.id.tabline_live_entry);
        tablineUtil = new TablineUtil();

        init();
        // init made the tip icon visible; this hides it again after init, though its click
        // listener stays wired.
        ivRight.setVisibility(View.INVISIBLE);


    }

    private void init() {
        ivLeft.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText("集体教研");
        ivRight.setVisibility(View.VISIBLE);
        ivRight.setImageResource(R.drawable.live_entry_icon_tip);
        ivRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTipFrame();
            }
        });
        ivLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mTabs = new RadioButton[2];
        mTabs[0] = (RadioButton) findViewById(R.id.rbtn_live_entry_live);
        mTabs[1] = (RadioButton) findViewById(R.id.rbtn_live_entry_review);

        mTabs[0].setOnClickListener(tabSelectListener);
        mTabs[1].setOnClickListener(tabSelectListener);

        // Only the selection state is set here; the first fragment is shown separately just below.
        mTabs[0].setSelected(true);

        fragments = new BaseFragment[2];
        fragments[0] = new LiveListFragment();
        fragments[1] = new LiveReviewFragment();
        FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
        // Only the live list is added now; the review fragment is added the first time its tab is
        // picked.
        trx.add(R.id.fragment_container, fragments[0]);
        trx.show(fragments[0]).commitAllowingStateLoss();
        // The preferences file name includes the current user id, so the tip flag is kept per
        // user.
        final SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(LiveEntryActivity.this, "user_" + AppContext.getInstance().getCurrentUid());
        boolean show = helper.getBoolean("live_rule_show", false);
        // The tip runs 200 ms after init through the icon's handler, and the flag is written only
        // after it, so each user sees it on the first entry only.
        if (!show) {
            // 首次进入时延时显示提示
            ivRight.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showTipFrame();
                    helper.setBoolean("live_rule_show", true);
                }
            }, 200);
        }
    }

    public void showTipFrame() {
    }

    View.OnClickListener tabSelectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // An unrecognised view id falls back to tab 0.
            int index = 0;
            switch (v.getId()) {
                case R.id.rbtn_live_entry_live:
                    index = 0;
                    break;
                case R.id.rbtn_live_entry_review:
                    index = 1;
                    break;
            }
            if (currentTabIndex != index) {
                // The offset is index over the tab count: 0 for the live tab and 0.5 for the
                // review tab.
                tablineUtil.setTablineMarginNoAnimate(tabline, index * 1.0f / 2);
                FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
                trx.hide(fragments[currentTabIndex]);
                // The isAdded check keeps a fragment from being added twice when the user switches
                // back and forth.
                if (!fragments[index].isAdded()) {
                    trx.add(R.id.fragment_container, fragments[index]);
                }
                trx.show(fragments[index]).commitAllowingStateLoss();

            }
            // Selection is refreshed even when the same tab is clicked again, so the buttons
            // always match currentTabIndex.
            mTabs[currentTabIndex].setSelected(false);
            mTabs[index].setSelected(true);
            currentTabIndex = index;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the references to both fragments when the activity is destroyed.
        fragments = null;
    }

}
