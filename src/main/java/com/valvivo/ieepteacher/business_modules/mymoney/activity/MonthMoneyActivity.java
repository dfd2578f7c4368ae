/*
 * Shows one month's income. It takes the MoneyHistory passed in the Intent, titles the screen with
 * its month plus "收入", and places a MonthDetailFragment for that month in fragment_container.
 */
package com.valvivo.ieepteacher.business_modules.mymoney.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.mymoney.entity.MoneyHistory;
import com.valvivo.ieepteacher.business_modules.mymoney.fragment.MonthDetailFragment;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.fragment.BaseFragment;

/**
 * 历史月收入详情
 */
public class MonthMoneyActivity extends BaseActivity {

    @ViewInject(R.id.navigation_left_iv)
    private ImageView btn_left;
    @ViewInject(R.id.navigation_title)
    private TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month_money);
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

        // Precondition: the starting Intent must carry a MoneyHistory under "history"; without it
        // history is null and the next line throws.
        MoneyHistory history = (MoneyHistory) getIntent().getSerializableExtra("history");
        String month = history.getMonth();
        tv_title.setText(month + "收入");
        // A new fragment is built on every onCreate but is only added when the container is empty.
        // After re-creation the restored fragment is kept and this one is discarded.
        BaseFragment fragment = MonthDetailFragment.newInstance(month, false);
        // 重建（如旋转屏幕）时沿用恢复出的碎片，不再添加
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).show(fragment).commitAllowingStateLoss();
        }
    }

}
