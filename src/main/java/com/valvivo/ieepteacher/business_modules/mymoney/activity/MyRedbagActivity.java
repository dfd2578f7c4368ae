/*
 * Shows the signed-in user's wallet: a header with the balance and red packet count, above one
 * list that switches between reward history and withdraw records. onCreate injects views and calls
 * init, which sets up the list and has initData start the summary and first-history-page requests.
 * Each callback moves to the UI through AsyncRefreshUIHelper and posts msg_show_view or msg_finish
 * to mhandler. handleMessage builds the tabs and the withdraw button only once both requests have
 * succeeded. Later pages are fetched with nextId cursors, and listViewType decides which loader
 * onLoadMore calls.
 */
package com.valvivo.ieepteacher.business_modules.mymoney.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.net.OnAppRequestListenerFriend;
import com.valvivo.core.photo.webgallery.xlist.XListView;
import com.valvivo.core.widget.LoadingControlView;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.mymoney.MoneyViewModel;
import com.valvivo.ieepteacher.business_modules.mymoney.adaper.RedbagsAdapter;
import com.valvivo.ieepteacher.business_modules.mymoney.adaper.WithdrawRecordAdapter;
import com.valvivo.ieepteacher.business_modules.mymoney.entity.Reward;
import com.valvivo.ieepteacher.business_modules.mymoney.entity.RewardSummary;
import com.valvivo.ieepteacher.business_modules.mymoney.entity.WithdrawRecord;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.util.TablineUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the Callback of its own mhandler, which turns request results into view building or
 * closing the screen, and as the listener for the XListView pull gestures.
 */
public class MyRedbagActivity extends BaseActivity implements Handler.Callback, XListView.IXListViewListener {

    // UI Object
    @ViewInject(R.id.navigation_left_iv)
    private ImageView btn_left;
    @ViewInject(R.id.navigation_title)
    private TextView  tv_title;
    /**
     * Not injected: init looks it up with findViewById, and its click listener is attached only
     * once data has loaded.
     */
    TextView          tvRight;

    /**
     * Read in onCreate; the value "0" makes every loader skip its network request.
     */
    private String uid;

    @ViewInject(R.id.loadingControlView)
    LoadingControlView loadingControlView;

    /**
     * Inflated in init and added as the first list header; it holds the balance texts and the two
     * tab buttons.
     */
    View               head;
    @ViewInject(R.id.lv_luckymoney)
    XListView          listView;
    TextView           tv_luckmoney, tv_luckmoney_detail;
    private RadioButton btnRedbag, btnWithdraw;
    private TablineUtil tablineUtil;

    private RedbagsAdapter redbagsAdapter;
    /**
     * The same list instance is held by redbagsAdapter, so appending to it and calling
     * notifyDataSetChanged is enough to refresh the list.
     */
    private List<Reward>   luckyMoneys;
    /**
     * Inflated in handleMessage, so it stays null until the first successful build.
     */
    private View           tipRedbag;

    private WithdrawRecordAdapter withdrawsAdapter;
    private List<WithdrawRecord>  withdraws;
    private View                  tipWithdraw;

    /**
     * Set by the summary callback; handleMessage builds the view only when this and
     * isOKgetRewardHistory are both true.
     */
    private boolean       isOKgetRewardSummary = false;
    private boolean       isOKgetRewardHistory = false;
    RewardSummary         rewardSummary        = null;
    List<Reward>          luckyMoneyList       = new ArrayList<Reward>();
    /**
     * Paging cursors: -1 requests the first page, the value returned by the server is stored for
     * the next call, and 0 means there are no more pages.
     */
    private int           nextIdRewardHistory  = -1;
    private int           nextIdExtractRecord  = -1;
    private Handler       mhandler             = new Handler(this);
    private static int    msg_show_view        = 1;
    private static int    msg_finish           = 2;
    /**
     * Starts at 0, is set to 1 by initData, and the tab handlers switch it between 1 and 2.
     */
    private int           listViewType         = 0;                                             //1:show reward history ,2:show withdraw record

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_redbag);
        // Must run after setContentView and before init, because init uses the injected fields
        // straight away.
        ViewUtils.inject(this);
        // Read before init, because initData checks it.
        uid = AppContext.getInstance().getCurrentUid();
        init();
    }

    private void init() {
        tablineUtil = new TablineUtil();
        tvRight = (TextView) findViewById(R.id.navigation_right_tv);
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText("提现");
        loadingControlView.setData("努力加载中...", R.drawable.common_loading_anim);
        btn_left.setVisibility(View.VISIBLE);
        btn_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tv_title.setText("我的钱包");

        // Paging stays off until handleMessage enables load-more after the first data arrives;
        // pull-to-refresh is never turned on here.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        listView.setXListViewListener(this);
        initData();
        head = View.inflate(this, R.layout.block_money_header, null);
        tv_luckmoney = (TextView) head.findViewById(R.id.tv_luckmoney);
        tv_luckmoney_detail = (TextView) head.findViewById(R.id.tv_luckmoney_detail);
        // Added before setAdapter, so the header exists before any adapter is attached.
        listView.addHeaderView(head);
        luckyMoneys = new ArrayList<Reward>();
        redbagsAdapter = new RedbagsAdapter(this, luckyMoneys);
        listView.setAdapter(redbagsAdapter);
        withdraws = new ArrayList<WithdrawRecord>();
        // Created here but attached only when the withdraw tab is clicked; it shares the withdraws
        // list instance.
        withdrawsAdapter = new WithdrawRecordAdapter(this, withdraws);
        listView.setAdapter(redbagsAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears both flags whenever the activity resumes, so handleMessage builds the tab view
        // only after both callbacks set them again.
        isOKgetRewardSummary = false;
        isOKgetRewardHistory = false;
    }

    private void initData() {// load reward summary and first page of reward history
        listViewType = 1;
        // For uid "0" no requests are sent and no message is posted, so the loading view stays
        // visible.
        if (!uid.equals("0")) {

            // 获取奖励总览
            UtilsLog.e("MyRedbagActivity", "begin to getRewardSummary");
            MoneyViewModel.getInstance().getRewardSummary(new OnAppRequestListener() {
                @Override
                public void onAppRequest(int code, String message, Object obj) {
                    AsyncRefreshUIHelper.asyncRefresh(MyRedbagActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                        @Override
                        public void onRefresh(Context context) {
                            UtilsLog.i("MyRedbagActivity", "getRewardSummary comeback");
                            if (code == 0) {
                                isOKgetRewardSummary = true;
                                rewardSummary = (RewardSummary) obj;
                                if (null != rewardSummary) {
                                    // With code 0 but a null summary the flag is still set and
                                    // nothing is posted, so the view waits for the history
                                    // callback.
                                    mhandler.sendEmptyMessage(msg_show_view);
                                }
                            } else {
                                // Any failure posts msg_finish, which shows a toast and closes the
                                // screen.
                                mhandler.sendEmptyMessage(msg_finish);
                            }
                        }
                    });

                }
            });

            // get reward History
            UtilsLog.i("MyRedbagActivity", "begin to getRewardHistory");
            // -1 asks for the first page; the returned nextid becomes the cursor used by
            // showMoreRewardHistory.
            MoneyViewModel.getInstance().getRewardHistory(-1, new OnAppRequestListenerFriend() {
                @Override
                public void onAppRequestFriend(int code, String message, final Object obj, final int nextid) {
                    AsyncRefreshUIHelper.asyncRefresh(MyRedbagActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                        @Override
                        public void onRefresh(Context context) {
                            UtilsLog.i("MyRedbagActivity", "getRewardHistory comeback");
                            if (code == 0) {
                                isOKgetRewardHistory = true;
                                nextIdRewardHistory = nextid;
                                if (obj != null) {
                                    // Appends into the list redbagsAdapter already holds;
                                    // handleMessage calls notifyDataSetChanged later.
                                    luckyMoneys.addAll((List<Reward>) obj);
                                    mhandler.sendEmptyMessage(msg_show_view);
                                }
                            } else {
                                mhandler.sendEmptyMessage(msg_finish);
                            }
                        }
                    });

                }
            });

        }

    }

    /**
     * Loads the first page of withdraw records each time the withdraw tab is chosen. clear then
     * addAll replaces the contents, so switching tabs again does not duplicate rows. The cursor
     * resets to the server's nextid.
     */
    private void showWithdrawsView() {// get withdraw records and show in listview
        if (!uid.equals("0")) {
            showLoadingDialog("正在加载");
            MoneyViewModel.getInstance().getExtractRecord(-1, new OnAppRequestListenerFriend() {
                @Override
                public void onAppRequestFriend(int code, String message, final Object obj, final int nextid) {
                    AsyncRefreshUIHelper.asyncRefresh(MyRedbagActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                        @Override
                        public void onRefresh(Context context) {
                            cancelLoadingDialog();
                            if (code == 0) {
                                nextIdExtractRecord = nextid;
                                if (obj != null) {
                                    withdraws.clear();
                                    withdraws.addAll((List<WithdrawRecord>) obj);
                                    // The tip is added only when the page is empty; isShown is
                                    // false for a view that is not attached, which stops it from
                                    // being added twice.
                                    if (withdraws.size() == 0 && !tipWithdraw.isShown()) {
                                        listView.addHeaderView(tipWithdraw);
                                    }
                                    withdrawsAdapter.notifyDataSetChanged();
                                }
                            } else {
                                // A failed withdraw request closes the whole screen through
                                // msg_finish.
                                mhandler.sendEmptyMessage(msg_finish);
                            }
                        }
                    });

                }
            });
        }
    }

    /**
     * Appends the next page of withdraw records. A cursor of 0 means the end was reached, so only
     * a toast is shown and the footer is reset.
     */
    private void showMoreExtractRecord() {
        if (nextIdExtractRecord == 0) {
            showToast("没有更多数据了...");
            listView.stopLoadMore();
        } else if (!uid.equals("0")) {
            showLoadingDialog("正在加载");
            MoneyViewModel.getInstance().getExtractRecord(nextIdExtractRecord, new OnAppRequestListenerFriend() {
                @Override
                public void onAppRequestFriend(int code, String message, final Object obj, final int nextid) {
                    AsyncRefreshUIHelper.asyncRefresh(MyRedbagActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                        @Override
                        public void onRefresh(Context context) {
                            // The footer and loading dialog are reset before the result code is
                            // checked, so they clear on success and on failure alike.
                            listView.stopLoadMore();
                            listView.setRefreshTime("刚刚");
                            cancelLoadingDialog();
                            if (code == 0) {
                                // The cursor is updated even when the page is empty; for example
                                // nextid 0 makes the next load-more show the "no more data" toast.
                                nextIdExtractRecord = nextid;

                                List<WithdrawRecord> newWithdraws = (List<WithdrawRecord>) obj;
                                if (newWithdraws == null || newWithdraws.size() == 0) {
                                } else {
                                    if (withdraws == null) {
                                        withdraws = new ArrayList<WithdrawRecord>();
                                    }
                                    withdraws.addAll(newWithdraws);
                                    withdrawsAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });

                }
            });
        }
    }

    /**
     * Same paging as showMoreExtractRecord but for reward history, with no loading dialog. A
     * non-zero code closes the screen.
     */
    private void showMoreRewardHistory() {
        if (nextIdRewardHistory == 0) {
            showToast("没有更多数据了...");
            listView.stopLoadMore();
        } else if (!uid.equals("0")) {
            MoneyViewModel.getInstance().getRewardHistory(nextIdRewardHistory, new OnAppRequestListenerFriend() {
                @Override
                public void onAppRequestFriend(int code, String message, final Object obj, final int nextid) {
                    AsyncRefreshUIHelper.asyncRefresh(MyRedbagActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                        @Override
                        public void onRefresh(Context context) {
                            UtilsLog.i("MyRedbagActivity", "getRewardHistory comeback");
                            listView.stopLoadMore();
                            listView.setRefreshTime("刚刚");
                            if (code == 0) {
                                nextIdRewardHistory = nextid;

                                List<Reward> newLuckyMoneys = (List<Reward>) obj;
                                if (newLuckyMoneys == null || newLuckyMoneys.size() == 0) {

                                } else {
                                    if (luckyMoneys == null) {
                                        luckyMoneys = new ArrayList<Reward>();
                                    }
                                    luckyMoneys.addAll(newLuckyMoneys);
                                    redbagsAdapter.notifyDataSetChanged();
                                }
                            } else {
                                mhandler.sendEmptyMessage(msg_finish);
                            }
                        }
                    });

                }
            });

        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each of the two initData callbacks posts msg_show_view, so this branch usually runs
        // twice.
        if (msg.what == msg_show_view) {
            UtilsLog.i("MyRedbagActivity", "msg_show_view");
            // Example: summary returns first (summary flag true, history flag false) and nothing
            // is built; history returns next, both flags are true and the view is built.
            if (isOKgetRewardSummary && isOKgetRewardHistory) {// build the view once both requests have returned
                // Clearing the history flag means a later msg_show_view skips the build, so the
                // header listeners and tip views are not created again.
                isOKgetRewardHistory = false;
                UtilsLog.i("MyRedbagActivity", "into  ");

                // Both tip views are inflated fresh on each build; the tab handlers add or remove
                // them as list headers.
                tipRedbag = View.inflate(this, R.layout.block_money_no_money_tip, null);
                tipWithdraw = View.inflate(this, R.layout.block_money_no_withdraw_tip, null);

                // The balance comes straight from getBalance; the detail line shows the count
                // inside a fixed message.
                tv_luckmoney.setText(rewardSummary == null ? "" : rewardSummary.getBalance());
                tv_luckmoney_detail.setText(rewardSummary == null ? "" : "共收到" + rewardSummary.getCount() + "个红包");
                if (luckyMoneys == null || luckyMoneys.size() == 0) {
                    if (!tipRedbag.isShown()) {
                        UtilsLog.e("MyRedbagActivity", "tipred");
                        listView.addHeaderView(tipRedbag);
                    }
                } else {
                    redbagsAdapter.notifyDataSetChanged();
                }
                // Load-more is enabled only now, so onLoadMore cannot fire before the cursors hold
                // server values.
                listView.setPullLoadEnable(true);

                // The underline under the tabs; setTablineMargin with 0 puts it under the red
                // packet tab and 0.5 under the withdraw tab.
                final View tablineReward = head.findViewById(R.id.line_redbag_toptab);
                btnRedbag = (RadioButton) head.findViewById(R.id.rbtn_redbag_detail);
                btnRedbag.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Comparing with listViewType makes repeated clicks on the active tab do
                        // nothing.
                        if (listViewType != 1) {
                            listViewType = 1;
                            tablineUtil.setTablineMargin(tablineReward, 0);

                            // Swaps the adapter back and removes the withdraw tip so that only the
                            // tip that matches the tab stays in the header.
                            listView.setAdapter(redbagsAdapter);
                            listView.removeHeaderView(tipWithdraw);
                            if (luckyMoneys.size() == 0 && !tipRedbag.isShown()) {
                                UtilsLog.e("MyRedbagActivity", "click tipred");
                                listView.addHeaderView(tipRedbag);
                            }
                        }
                    }
                });
                btnWithdraw = (RadioButton) head.findViewById(R.id.rbtn_redbag_withdraw_record);
                btnWithdraw.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (listViewType != 2) {
                            // The adapter is switched before loading, so rows appear when
                            // showWithdrawsView calls notifyDataSetChanged.
                            listView.setAdapter(withdrawsAdapter);
                            listView.removeHeaderView(tipRedbag);
                            listViewType = 2;
                            showWithdrawsView();
                            tablineUtil.setTablineMargin(tablineReward, 0.5f);

                        }

                    }
                });

                // The withdraw button only works after a successful build, and it passes the
                // loaded rewardSummary to WithdrawActivity as an extra.
                tvRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent withdrawIntent = new Intent(MyRedbagActivity.this, WithdrawActivity.class);
                        withdrawIntent.putExtra("rewardSummary", rewardSummary);
                        startActivity(withdrawIntent);
                    }
                });

            }
            UtilsLog.i("MyRedbagActivity", "not into summaryinterface=" + isOKgetRewardSummary + ",historyinterface=" + isOKgetRewardHistory);
            // Runs on every msg_show_view, so the loading view is hidden even after the first
            // callback alone.
            loadingControlView.setVisibility(View.GONE);
        } else if (msg.what == msg_finish) {
            if (isOKgetRewardSummary && isOKgetRewardHistory) {
            }

            // Any msg_finish ends the activity with a failure toast.
            showToast("数据加载失败");
            finish();
        }

        // Returning false lets the Handler's own handleMessage run as well; a plain Handler does
        // nothing there.
        return false;
    }

    @Override
    public void onRefresh() {
        // Only stops the refresh indicator, since no data is reloaded on a pull-to-refresh.
        onLoad();
    }

    @Override
    public void onLoadMore() {
        // Calls stopRefresh first, then chooses the loader from the active tab; any other value of
        // listViewType loads nothing.
        onLoad();
        if (listViewType == 1) {
            showMoreRewardHistory();
        } else if (listViewType == 2) {
            showMoreExtractRecord();
        }
    }

    private void onLoad() {
        listView.stopRefresh();

    }


    @Override
    protected void onDestroy() {
        // Drops messages that are still queued, so handleMessage does not touch views or call
        // finish after the activity is gone.
        if (null != mhandler) {
            mhandler.removeMessages(msg_show_view);
            mhandler.removeMessages(msg_finish);
        }
        super.onDestroy();
    }
}
