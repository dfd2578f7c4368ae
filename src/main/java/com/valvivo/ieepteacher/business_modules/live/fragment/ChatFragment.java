/*
 * Shows one live session's chat list and, on a second tab, its detail pane. It also holds a reply
 * popup and a sign-in button that opens in the ten minutes before the start. onCreateView looks up
 * the views and calls init, which reads the Live passed in the activity's "live" extra, wires the
 * tabs, fills the details, picks the sign-in state and loads the chat history. The countdown
 * shares its remaining seconds through the TaskTimerUtil singleton: TimeLeftTask reads and
 * decrements it on the timer thread and posts ticks to mHandler, which updates the views on the
 * thread that created the fragment. setReview must be called before the view is created, because
 * init reads the review flag.
 */
package com.valvivo.ieepteacher.business_modules.live.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.NestedScrollView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.net.OnAppRequestListenerFriend;
import com.valvivo.core.util.TimeUtil;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.live.LiveViewModel;
import com.valvivo.ieepteacher.business_modules.live.activity.LiveActivity;
import com.valvivo.ieepteacher.business_modules.live.adapter.ChatAdapter;
import com.valvivo.ieepteacher.business_modules.live.entity.Chat;
import com.valvivo.ieepteacher.business_modules.live.entity.Live;
import com.valvivo.ieepteacher.business_modules.live.interfaces.OnDataContactListener;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.fragment.BaseFragment;
import com.valvivo.ieepteacher.util.ScreenSizeHolder;
import com.valvivo.ieepteacher.util.TaskTimerUtil;
import com.valvivo.ieepteacher.widget.MyReplyLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TimerTask;

public class ChatFragment extends BaseFragment {

    private RelativeLayout view;
    private ListView lvChat;
    private NestedScrollView svDetail;
    private RadioButton rbtnChat;
    private RadioButton rbtnDetail;
    private TextView tvDetialTitle;
    private TextView tvDetialContent;
    private ImageView ivDetialAvatar;
    private TextView tvDetialName;
    private View tabline;
    private View ivSign;
    private MyReplyLayout layoutReply;
    private PopupWindow mPopupWindow;
    private View tvChat;
    private View layoutTime;
    private TextView tvSecond;
    private TextView tvMinute;
    private Live liveInfo;
    private ChatAdapter chatAdapter;
    /**
     * Message list shared with chatAdapter and returned by getChatDatas, so whoever adds to it
     * must then call refreshUI.
     */
    private ArrayList<Chat> mDatas = new ArrayList<>();
    /**
     * Receives onCommentsReady when history loading ends and onCommentSend when the user submits a
     * reply.
     */
    private OnDataContactListener mOnDataContactListener;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = (RelativeLayout) inflater.inflate(R.layout.fragment_chat, container, false);
        lvChat = (ListView) view.findViewById(R.id.lv_chat);
        svDetail = (NestedScrollView) view.findViewById(R.id.scrollview_live_detail);
        rbtnChat = (RadioButton) view.findViewById(R.id.rbtn_live_chat);
        rbtnDetail = (RadioButton) view.findViewById(R.id.rbtn_live_detail);
        tvDetialTitle = (TextView) view.findViewById(R.id.tv_live_detail_title);
        tvDetialContent = (TextView) view.findViewById(R.id.tv_live_detail_content);
        ivDetialAvatar = (ImageView) view.findViewById(R.id.iv_live_detail_avatar);
        tvDetialName = (TextView) view.findViewById(R.id.tv_live_detail_name);
        tabline = view.findViewById(R.id.tabline_chat);
        tvChat = view.findViewById(R.id.tv_chat_smallwindow);
        layoutTime = view.findViewById(R.id.rlayout_redbag_time);
        tvSecond = (TextView) view.findViewById(R.id.tv_redbag_second);
        tvMinute = (TextView) view.findViewById(R.id.tv_redbag_minute);
        ivSign = view.findViewById(R.id.iv_sign);
        init();
        return view;
    }

    private void init() {
        // Requires the hosting activity's intent to carry a Live under "live"; the later calls on
        // liveInfo depend on it.
        liveInfo = (Live) getActivity().getIntent().getSerializableExtra("live");
        chatAdapter = new ChatAdapter(getActivity(), mDatas);
        lvChat.setAdapter(chatAdapter);
        // The chat tab starts visible with the detail pane hidden.
        svDetail.setVisibility(View.GONE);

        rbtnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!rbtnChat.isChecked()) {
                    rbtnChat.setChecked(true);
                }
            }
        });
        rbtnDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!rbtnDetail.isChecked()) {
                    rbtnDetail.setChecked(true);
                }
            }
        });

        // Detail-pane visibility and the tab underline follow only this button's checked state:
        // checked shows chat, unchecked shows details.
        rbtnChat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    svDetail.setVisibility(View.GONE);
                    setTablineMargin(tabline, 0.0f);
                } else {
                    svDetail.setVisibility(View.VISIBLE);
                    setTablineMargin(tabline, 0.5f);
                }
            }
        });

        tvChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditFrame();
            }
        });

        tvDetialTitle.setText(liveInfo.getTitle());
        tvDetialContent.setText("课程介绍 | " + liveInfo.getDesc());
        tvDetialName.setText("讲师：" + liveInfo.getAnchor_nickname());
        Glide.with(AppContext.getInstance())
                .load(liveInfo.getAnchor_headpic_url())
                .into(ivDetialAvatar);

        // Review mode hides the chat entry, the countdown and the sign-in icon, skipping all
        // sign-in logic.
        if (review) {
            UtilsLog.e("ChatFragment", "回放不显示签到");
            tvChat.setVisibility(View.GONE);
            layoutTime.setVisibility(View.GONE);
            ivSign.setVisibility(View.GONE);
        } else {
            // Milliseconds until the start; it is negative once the session has begun.
            long lDiff = TimeUtil.getTimeMillis(liveInfo.getStart_time()) - System.currentTimeMillis();
            // 直播前十分钟才能签到
            if (lDiff > 0 && lDiff <= 10 * 60 * 1000) {
                // Inside the window, for example 330000 ms before the start with sign "0", the
                // countdown starts at 330 seconds and the icon shows unselected; already signed
                // shows it selected with no countdown.
                if ("0".equals(liveInfo.getSign())) {
                    UtilsLog.e("ChatFragment", "倒计时中未签到");
                    layoutTime.setVisibility(View.VISIBLE);
                    ivSign.setVisibility(View.VISIBLE);
                    ivSign.setSelected(false);
                    // 启动倒计时
                    TaskTimerUtil.getInstance().setTotalDuration((int) (lDiff / 1000));
                    TaskTimerUtil.getInstance().createTimer(new TimeLeftTask());
                } else {
                    UtilsLog.e("ChatFragment", "倒计时中已签到");
                    layoutTime.setVisibility(View.GONE);
                    ivSign.setVisibility(View.VISIBLE);
                    ivSign.setSelected(true);
                }
                ivSign.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ("0".equals(liveInfo.getSign())) { // 未签到状态
                            // Selected before the request so the icon reacts at once; a non-zero
                            // ret reverts it and shows the server message.
                            ivSign.setSelected(true);
                            LiveViewModel.getInstance().showSign(liveInfo.getShow_id(), new OnAppRequestListener() {
                                @Override
                                public void onAppRequest(int ret, String msg, Object obj) {
                                    if (ret != 0) {
                                        ivSign.setSelected(false);
                                        Toast.makeText(AppContext.getInstance(), msg, Toast.LENGTH_SHORT).show();
                                    } else {
                                        // onDestroyView clears liveInfo if the user left before the reply.
                                        if (liveInfo != null) {
                                            liveInfo.setSign("1");
                                        }
                                        // On success the countdown is hidden, but the timer keeps
                                        // running until it reaches 0 or the view is destroyed.
                                        layoutTime.setVisibility(View.GONE);
                                        LiveActivity activity = (LiveActivity) getActivity();
                                        if (activity != null) {
                                            activity.showSign();
                                            // 广播签到状态的更新
                                            Intent intent = new Intent("ACTION_UPDATE_SIGN_STATE");
                                            // Sends back the position the activity was started
                                            // with, defaulting to 0, so receivers of the broadcast
                                            // can tell which entry changed.
                                            intent.putExtra("position", activity.getIntent().getIntExtra("position", 0));
                                            activity.sendBroadcast(intent);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            } else {
                // Outside the window an unsigned user sees no icon and a signed user sees it
                // selected; no click listener is set in this branch.
                if ("0".equals(liveInfo.getSign())) {
                    UtilsLog.e("ChatFragment", "过期未签到");
                    layoutTime.setVisibility(View.GONE);
                    ivSign.setVisibility(View.GONE);
                } else {
                    UtilsLog.e("ChatFragment", "过期已签到");
                    layoutTime.setVisibility(View.GONE);
                    ivSign.setVisibility(View.VISIBLE);
                    ivSign.setSelected(true);
                }
            }
        }

        getData();
    }

    private void getData() {
        // The answer may arrive on another thread, so asyncRefresh runs the view updates through
        // the activity.
        LiveViewModel.getInstance().showMessageGetlist(liveInfo.getShow_id(), -1, new OnAppRequestListenerFriend() {
            @Override
            public void onAppRequestFriend(final int code, final String message, final Object obj, int extra) {
                AsyncRefreshUIHelper.asyncRefresh(getActivity(), new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context context) {
                        if (code == 0) {
                            // New messages are appended to the existing list, and the view scrolls
                            // to the last one.
                            mDatas.addAll((Collection<? extends Chat>) obj);
                            chatAdapter.notifyDataSetChanged();
                            scrollToBottom();
                        } else {
                            BaseActivity activity = (BaseActivity) context;
                            activity.showToast(message);
                        }
                        // Runs after success and after failure alike, so the listener learns that
                        // loading ended either way.
                        if (mOnDataContactListener != null) {
                            mOnDataContactListener.onCommentsReady();
                        }
                    }
                });
            }
        });
    }


    /**
     * The underline's left margin is a share of the screen width, for example 0.5 × 1080 px = 540
     * px for the detail tab and 0 for chat.
     */
    private void setTablineMargin(View tabline, float percent) {
        int marginLeft = (int) (ScreenSizeHolder.screenWidth * percent);
        UtilsLog.e("ChatFragment", "setTablineMargin,marginLeft = " + marginLeft);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tabline.getLayoutParams();
        lp.leftMargin = marginLeft;
    }

    private void scrollToBottom() {
        // The null checks cover the view being destroyed before this call (a late chat-list answer)
        // or during the 200 ms delay, because onDestroyView clears lvChat.
        if (lvChat == null) {
            return;
        }
        lvChat.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (lvChat != null)
                    lvChat.setSelection(chatAdapter.getCount() - 1);
            }
        }, 200);
    }

    public ArrayList<Chat> getChatDatas() {
        return mDatas;
    }

    public void setOnDataContactListener(OnDataContactListener onDataContactListener) {
        mOnDataContactListener = onDataContactListener;

    }

    /**
     * Redraws the list after outside changes to mDatas and scrolls to the newest entry.
     */
    public void refreshUI() {
        chatAdapter.notifyDataSetChanged();
        scrollToBottom();
        if (layoutReply != null) {
        }
    }

    public void showEditFrame() {
        // The reply layout is built once and reused; only the popup is fetched again from the
        // activity each time.
        if (layoutReply == null) {
            layoutReply = new MyReplyLayout(getActivity());
            View layoutOuter = layoutReply.findViewById(R.id.view_popup_outside);
            layoutOuter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping outside the input closes the keyboard along with the popup.
                    layoutReply.hideKeyboard();
                    mPopupWindow.dismiss();
                }
            });
            layoutReply.setOnReplyListener(new MyReplyLayout.OnReplyListener() {
                @Override
                public void onReply(String content) {
                    // Replies go only to the listener; this fragment does not add them to mDatas
                    // itself.
                    if (mOnDataContactListener != null)
                        mOnDataContactListener.onCommentSend(content);
                }
            });
        }
        BaseActivity activity = (BaseActivity) getActivity();
        mPopupWindow = activity.getPopupWindow(2);
        mPopupWindow.setContentView(layoutReply);
        mPopupWindow.showAtLocation(lvChat, Gravity.BOTTOM, 0, 0);
        mPopupWindow.update();
        layoutReply.showKeyboard("我来说两句");
        // Switches to the chat tab so the conversation is visible while typing.
        rbtnChat.setChecked(true);
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            switch (message.what) {
                case 0: // 倒计时处理
                    int duration = message.arg1;
                    // For 330 seconds left, the minute text becomes "05" and the second text "30";
                    // 7 seconds left shows "00" and "07".
                    tvMinute.setText("0" + duration / 60);
                    tvSecond.setText((duration % 60 < 10 ? "0" : "") + duration % 60);
                    if (duration > 0) {
                        duration--;
                        // A late tick must not set back what the timer thread counted down since.
                        TaskTimerUtil.getInstance().setTotalDuration(Math.min(duration, TaskTimerUtil.getInstance().getTotalDuration()));
                    }
                    break;
                case 1: // 结束倒计时
                    // 取消签到倒计时计时器
                    TaskTimerUtil.getInstance().cancelTimer();
                    layoutTime.setVisibility(View.GONE);
                    // When the countdown ends, the icon stays only if sign-in succeeded.
                    if ("0".equals(liveInfo.getSign())) {
                        ivSign.setVisibility(View.GONE);
                    } else {
                        ivSign.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    /**
     * Runs on the timer thread, so it only posts messages and changes the shared counter; views
     * are touched in mHandler.
     */
    class TimeLeftTask extends TimerTask {

        @Override
        public void run() {
            int duration = TaskTimerUtil.getInstance().getTotalDuration();
            // Once the counter reaches 0, each run posts message 1 instead, which cancels the
            // timer.
            if (duration > 0) {
                Message message = mHandler.obtainMessage();
                message.what = 0;
                message.arg1 = duration;
                mHandler.sendMessage(message);

                duration--;
                TaskTimerUtil.getInstance().setTotalDuration(duration);
            } else {
                mHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Read once in init, so it has no effect after the view has been created.
     */
    boolean review = false;

    public void setReview() {
        review = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view.removeAllViews();
        // Cancelling stops TimeLeftTask from posting ticks that would update views of a destroyed
        // layout.
        TaskTimerUtil.getInstance().cancelTimer();

        // The fields are cleared so pending callbacks find nulls; the sign-in reply and
        // scrollToBottom check for them.
        view = null;
        lvChat = null;
        svDetail = null;
        rbtnChat = null;
        rbtnDetail = null;
        tabline = null;
        layoutReply = null;
        mPopupWindow = null;
        tvChat = null;
        liveInfo = null;
        tvDetialTitle = null;
        tvDetialContent = null;
        ivDetialAvatar = null;
        tvDetialName = null;

    }
}
