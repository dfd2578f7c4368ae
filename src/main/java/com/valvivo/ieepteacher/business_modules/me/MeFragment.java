/*
 * Builds the teacher's "me" tab, with the teacher's name, a menu list and a logout button.
 * onCreateView binds the views and then calls init once. init builds the menu from stored account
 * flags and preferences and wires the click handlers. onResume reads the stored account again each
 * time the tab comes back, so a name edited on another screen shows up. Menu clicks open other
 * activities or a web page by matching the item's label. Logout clears the session state and then
 * returns to the login screen.
 */
package com.valvivo.ieepteacher.business_modules.me;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.util.AppManager;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.me.activity.AboutUsActivity;
import com.valvivo.ieepteacher.business_modules.me.activity.AccountSafeActivity;
import com.valvivo.ieepteacher.business_modules.me.activity.MeInfoActivity;
import com.valvivo.ieepteacher.business_modules.me.adapter.MeAdapter;
import com.valvivo.ieepteacher.business_modules.me.entity.MeItem;
import com.valvivo.ieepteacher.business_modules.mymoney.activity.MyMoneyActivity;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.DbHelper;
import com.valvivo.ieepteacher.common.RecyclerViewOnItemClickLitener;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.entity.Account;
import com.valvivo.ieepteacher.common.fragment.BaseFragment;
import com.valvivo.ieepteacher.login.LoginActivity;
import com.valvivo.ieepteacher.login.LoginViewModel;
import com.valvivo.ieepteacher.util.WebViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * “我”页面
 */
public class MeFragment extends BaseFragment {
    public static final String TAG = "MeFragment";

    private TextView tvName, tvTitle;
    private RecyclerView recyclerView;
    private Button btnLogout;
    /**
     * Refreshed in onResume from SharedPreferencesHelper; only the real name is read from it here.
     */
    private Account account;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        UtilsLog.e(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_me, container, false);
        tvName = (TextView) view.findViewById(R.id.tv_me_name);
        tvTitle = (TextView) view.findViewById(R.id.navigation_title);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        btnLogout = (Button) view.findViewById(R.id.btn_logout);
        // init uses the views found above, so it must run after the findViewById calls.
        init();
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume rather than once at creation, so a name changed elsewhere shows
        // when the user returns to this tab.
        account = SharedPreferencesHelper.getAccount();
        // Appends 老师 to the stored real name, so a real name X is shown as X老师.
        tvName.setText(account.getRealname() + "老师");
    }

    private void init() {
        tvTitle.setText("我");
        // The wallet entry is shown by default and is dropped only when the stored account has
        // Hide_Reward exactly equal to "1"; a null account or a null flag keeps it.
        boolean add_wallet = true;
        Account user = SharedPreferencesHelper.getAccount();
        if (user != null && user.getHide_Reward() != null && user.getHide_Reward().equals("1")) {
            //教师不显示我的钱包
            add_wallet = false;
        }

        // The list length varies because the wallet and message board items are optional, so
        // positions are not fixed and clicks are resolved by label below.
        final List<MeItem> choices = new ArrayList<>();
        choices.add(new MeItem(R.drawable.me_icon_detail, "详细资料", null));
        if (add_wallet)
            choices.add(new MeItem(R.drawable.me_icon_redbag, "我的钱包", null));
        choices.add(new MeItem(R.drawable.me_icon_safty, "账号安全", null));

        // 班级留言板
        final String message_board_url_teacher = SharedPreferencesHelper.getInstance(AppContext.getInstance()).getString("message_board_url_teacher",null);
        if (message_board_url_teacher != null && message_board_url_teacher.length()>0){
            choices.add(new MeItem(R.drawable.message_board, "班级留言板", null));
        }

        choices.add(new MeItem(R.drawable.me_icon_help, "客服帮助", null));
        // The label includes the app name, which is why the click handler matches it with contains
        // rather than equals.
        choices.add(new MeItem(R.drawable.me_icon_about, "关于" + getResources().getText(R.string.app_name), null));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        final MeAdapter adapter = new MeAdapter(getActivity(), choices);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new RecyclerViewOnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                // Example: with the wallet hidden and no board URL, the items are 详细资料, 账号安全, 客服帮助
                // and 关于…, so position 1 is 账号安全; matching by name keeps each entry tied to its
                // own screen.
                MeItem item = choices.get(position);
                // Each branch casts the host to BaseActivity, so this fragment must be hosted by a
                // BaseActivity subclass.
                if (item.getName().equals("详细资料")) {
                    ((BaseActivity) getActivity()).openActivity(MeInfoActivity.class);
                } else if (item.getName().equals("我的钱包")) {
                    ((BaseActivity) getActivity()).openActivity(MyMoneyActivity.class);
                } else if (item.getName().equals("账号安全")) {
                    ((BaseActivity) getActivity()).openActivity(AccountSafeActivity.class);
                } else if (item.getName().equals("客服帮助")) {
                    // Opens the help page URL stored under ieep_help_url; it is read at click
                    // time, so the latest stored value is used.
                    WebViewUtil.getInstance().openWebBrowser(getActivity(),SharedPreferencesHelper.getInstance(AppContext.getInstance()).getString("ieep_help_url",""),null);
                } else if (item.getName().contains("关于")){
                    ((BaseActivity) getActivity()).openActivity(AboutUsActivity.class);
                }else if (item.getName().equals("班级留言板")){
                    WebViewUtil.getInstance().openWebBrowser(getActivity(),SharedPreferencesHelper.getInstance(AppContext.getInstance()).getString("message_board_url_teacher",""),null);
                }
            }
        });
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout order: end the session, reset the stored userid to "0" and close the
                // database, then finish all activities, and only then open the login screen from
                // this fragment's host.
                LoginViewModel.getInstance().logout(null);
                SharedPreferencesHelper.getInstance(AppContext.getInstance()).setString("userid","0");
                DbHelper.closedb();
                AppManager.getAppManager().finishAllActivity();
                ((BaseActivity) getActivity()).openActivity(LoginActivity.class);
            }
        });
    }
}
