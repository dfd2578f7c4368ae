/*
 * Runs the withdrawal screen: it fills the form from a RewardSummary passed in the launching
 * intent, checks the entered account and amount against the balance, asks for confirmation in a
 * full-screen dialog, and then submits the request through MoneyViewModel. The balance, tip text
 * and account type fields are set once in init and later read by the click listeners. A reply with
 * code 0 opens a second dialog whose button closes the activity, and any other code shows the
 * server message as a toast.
 */
package com.valvivo.ieepteacher.business_modules.mymoney.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.mymoney.MoneyViewModel;
import com.valvivo.ieepteacher.business_modules.mymoney.Utils;
import com.valvivo.ieepteacher.business_modules.mymoney.entity.RewardSummary;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;

public class WithdrawActivity extends BaseActivity {

    @ViewInject(R.id.navigation_title) private TextView tv_title;

    @ViewInject(R.id.navigation_left_iv) private ImageView btn_left;

    @ViewInject(R.id.withdraw_tips) TextView tv_tips;

    @ViewInject(R.id.withdraw_max_money) TextView tv_maxMoney;

    @ViewInject(R.id.withdraw_all_money) TextView tv_allMoney;

    @ViewInject(R.id.et_withdraw_account) EditText et_account;

    @ViewInject(R.id.et_withdraw_money) EditText et_money;

    @ViewInject(R.id.et_withdraw_phone) EditText et_phone;

    @ViewInject(R.id.btn_withdraw) Button btnWithdraw;

    /**
     * Defaults used when the intent carries no extras; with a balance of "0", no amount can pass
     * the limit and minimum checks, and accountType "1" is what gets submitted.
     */
    private String balance = "0";
    private String rewardTips = "";
    private String accountType = "1";
    private Dialog pullDialog = null;
    private Dialog pullCompleteDialog;
    private RewardSummary rewardSummaryEntity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        // Injection must come after setContentView so the @ViewInject fields are found in the
        // inflated layout, and before init, which uses those fields.
        ViewUtils.inject(this);
        init();
    }

    private void init(){

        // When extras are present, the caller is expected to have put a RewardSummary under the
        // "rewardSummary" key, and its balance, tip and account type replace the defaults.
        if(getIntent().getExtras() != null){
           rewardSummaryEntity = (RewardSummary) getIntent().getExtras().getSerializable("rewardSummary");
            balance = rewardSummaryEntity.getBalance();
            rewardTips = rewardSummaryEntity.getTip();
            accountType = rewardSummaryEntity.getAccounttype();
        }

        tv_title.setText("提现");
        btn_left.setVisibility(View.VISIBLE);
        // Number-class input brings up a digit keyboard, but every amount still goes through
        // Utils.isMoneyFormat when the button is pressed.
        et_money.setInputType(InputType.TYPE_CLASS_NUMBER);
        if(rewardSummaryEntity != null){
            et_account.setText(rewardSummaryEntity.getPayaccount());
            et_phone.setText(rewardSummaryEntity.getContract());
        }
        tv_tips.setText(rewardTips);


        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_allMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the full balance into the amount field, and a null balance clears the
                // field instead.
                et_money.setText(balance == null?"":balance);
            }
        });

        // The available-amount label is only filled when there is a non-empty balance; otherwise
        // it keeps the text from the layout.
        if(balance != null && !balance.equals("")){
            tv_maxMoney.setText("可提现金额: "+ balance+"元");
        }
        btnWithdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = et_account.getText().toString().trim();
                String money   = et_money.getText().toString().trim();
                String contract = et_phone.getText().toString().trim();
                // Checks run in order and stop at the first failure, each with its own toast:
                // empty account, empty amount, an amount Utils.isMoneyFormat rejects, then the
                // numeric limits.
                if(account.equals("")){
                    showToast("请输入支付宝账号");
                }else if(money.equals("")){
                    showToast("请输入金额");
                }else if(!Utils.isMoneyFormat(money)){
                    showToast("您输入的金额格式不合法");
                }else{
                    float floatMoney = Float.valueOf(money);
                    // A null or empty balance counts as 0, so no amount gets past the two checks
                    // below. Example: with balance "120", an amount of "150" fails the limit, "30"
                    // fails the 50 minimum, and "80" opens the confirmation dialog.
                    float maxMoney = balance == null || balance.equals("") ? 0 : Float.valueOf(balance);
                    if(floatMoney > maxMoney){
                        showToast("你的提现金额已经超出额度");
                    }else if(floatMoney < 50){
                        showToast("每笔提现不得低于50元");
                    }else{
                        showPullDialog(account,money,contract);
                    }
                }
            }
        });
    }

    /**
     * Builds a new confirmation dialog on each call and keeps it in pullDialog, which both button
     * listeners check. The labels show the raw field text, while confirm submits the trimmed
     * strings passed in here.
     */
    private void showPullDialog(final String account, final String money, final String contract){
        pullDialog = new Dialog(this, R.style.Dialog_Fullscreen);
        pullDialog.setContentView(R.layout.dialog_withdraw_confirm);
        TextView tv_account = (TextView)pullDialog.findViewById(R.id.tv_account);
        TextView tv_money = (TextView)pullDialog.findViewById(R.id.tv_money);
        TextView tv_phone = (TextView)pullDialog.findViewById(R.id.tv_phone);
        TextView btn_cancel = (TextView)pullDialog.findViewById(R.id.btn_cancel);
        TextView btn_confirm = (TextView)pullDialog.findViewById(R.id.btn_confirm);
        tv_account.setText(et_account.getText().toString());
        tv_money.setText(et_money.getText().toString());
        tv_phone.setText(et_phone.getText().toString());
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pullDialog != null && pullDialog.isShowing()){
                    pullDialog.dismiss();
                }
            }
        });

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting only while the dialog is still showing means that a tap arriving
                // after it has been dismissed sends nothing.
                if(pullDialog != null && pullDialog.isShowing()){
                    pullDialog.dismiss();
                    AppContext.getInstance().getCurrentUid();
                    // The loading dialog stays up until the reply arrives, and the callback calls
                    // cancelLoadingDialog first on both the success and the failure path.
                    showLoadingDialog("正在提现...");
                    MoneyViewModel.getInstance().submitExtractApply(accountType, account, money,contract, new OnAppRequestListener() {
                        @Override
                        public void onAppRequest(final int code, final String message, Object obj) {
                            // The reply goes through AsyncRefreshUIHelper.asyncRefresh, and all
                            // dialog and toast work happens in its onRefresh callback; code and
                            // message are final so that this inner callback can read them.
                            AsyncRefreshUIHelper.asyncRefresh(WithdrawActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                                @Override
                                public void onRefresh(Context context) {
                                    cancelLoadingDialog();
                                    // Code 0 counts as success, and the server message is then
                                    // shown in a completion dialog instead of a toast.
                                    if(code == 0){
                                        pullCompleteDialog = new Dialog(WithdrawActivity.this, R.style.Dialog_Fullscreen);
                                        pullCompleteDialog.setContentView(R.layout.dialog_withdraw_complete);
                                        TextView tv_message = (TextView)pullCompleteDialog.findViewById(R.id.tv_message);
                                        TextView btn_cancel = (TextView)pullCompleteDialog.findViewById(R.id.btn_cancel);
                                        tv_message.setText(message);
                                        btn_cancel.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Closing the completion dialog also finishes the
                                                // activity, so this screen ends after a successful
                                                // withdrawal.
                                                if(pullCompleteDialog != null && pullCompleteDialog.isShowing()){
                                                     pullCompleteDialog.dismiss();
                                                    finish();
                                                }
                                            }
                                        });
                                        pullCompleteDialog.show();
                                    }else{
                                        showToast(message);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });

        pullDialog.show();
    }
}
