/*
 * Plays a live or replay video stream for one show, with a chat list, a visitor count and timed
 * quiz popups the viewer answers during the broadcast. After init adds the ChatFragment, its
 * onCommentsReady callback starts everything else. A live room fetches IM parameters, starts a
 * ShowManager and, two seconds later, schedules a one-second status task. A replay room plays at
 * once. Each status tick posts message 0 to mHandler, which starts or stops playback and loads new
 * question groups. A group is stored in the local DB, walked one question at a time, counted down
 * from 120 seconds and finally submitted. allowPlay, isError, isFullScreen, currentGroup and
 * currentQuestion are shared between the timer threads, the player callbacks and the UI handlers.
 */
package com.valvivo.ieepteacher.business_modules.live.activity;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.util.AppUtil;
import com.valvivo.core.widget.LoadingControlView;
import com.valvivo.core.widget.MyLoadingLayout;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.live.IM.ShowManager;
import com.valvivo.ieepteacher.business_modules.live.IM.ShowManagerDelegate;
import com.valvivo.ieepteacher.business_modules.live.LiveViewModel;
import com.valvivo.ieepteacher.business_modules.live.MyLinearLayout;
import com.valvivo.ieepteacher.business_modules.live.adapter.AnswerAdapter;
import com.valvivo.ieepteacher.business_modules.live.adapter.ChatFullscreenAdapter;
import com.valvivo.ieepteacher.business_modules.live.adapter.ResultAdapter;
import com.valvivo.ieepteacher.business_modules.live.entity.Answer;
import com.valvivo.ieepteacher.business_modules.live.entity.Chat;
import com.valvivo.ieepteacher.business_modules.live.entity.IMParam;
import com.valvivo.ieepteacher.business_modules.live.entity.Live;
import com.valvivo.ieepteacher.business_modules.live.entity.Question;
import com.valvivo.ieepteacher.business_modules.live.entity.QuestionGroup;
import com.valvivo.ieepteacher.business_modules.live.fragment.ChatFragment;
import com.valvivo.ieepteacher.business_modules.live.interfaces.OnDataContactListener;
import com.valvivo.ieepteacher.business_modules.mymoney.activity.MyMoneyActivity;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.XUtils3DbHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.entity.Account;
import com.valvivo.ieepteacher.widget.MyReplyLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

/**
 * 直播页面
 */
public class LiveActivity extends BaseActivity {

    /**
     * The video view moves between fullScreenWindow and smallWindow when the zoom state changes;
     * smallWindow is taken from the video view's layout parent in onCreate.
     */
    private FrameLayout fullScreenWindow;
    private FrameLayout chatContainer;
    private FrameLayout smallControlView;
    /**
     * smallControlView is re-added after the video view in resetSmallWindow, so it is drawn over
     * the video.
     */
    private FrameLayout smallWindow;

    /**
     * loading页面
     */
    private LoadingControlView loadingControlView;
    private ImageView ivBack;
    private PLVideoTextureView mVideoView;
    private TextView tvVisitors;
    private ChatFragment chatFragment;
    private Live liveInfo;
    /**
     * Inflated on the first switch to fullscreen and reused on every later switch, together with
     * the views looked up from it.
     */
    private View fullScreenController;
    private ImageView ivZoom2Big;
    private View ivZoom2Small;
    /**
     * Created on the main thread, so every message runs there. What values: 0 is the status tick,
     * 1 a chat message, 2 the visitor count, 3 the mobile-data prompt, 4 starts the status timer,
     * 5 a countdown tick and 6 resumes after the network check changes back. Timer threads and IM
     * callbacks only post here and never touch views themselves.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case 0:
                    // msg.obj is the string returned by show_manager.ShowStatus(), shown as it is
                    // in tvRoomStatus.
                    String roomStatus = (String)msg.obj;
                    UtilsLog.e("LiveActivity", "connect status = " + roomStatus);
                    tvRoomStatus.setText(roomStatus);
                    // Auto-start needs five things: the room is pushing, the view is not playing,
                    // the player has not failed, the mobile-data prompt is not holding playback
                    // (allowPlay 0) and the screen is in front. While isError is set, only the retry
                    // tap in mOnErrorListener starts playback again; at the prompt, only the user's
                    // tap or a return to wifi; after onPause, onResume.
                    if (show_manager.IsPushing() && !mVideoView.isPlaying() && !isError && allowPlay != 0
                            && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        UtilsLog.e("LiveActivity", "video start ");
                        playVideo();
                    } else if (!show_manager.IsPushing() && mVideoView.isPlaying()) {
                        UtilsLog.e("LiveActivity", "video end ");
                        mVideoView.pause();
                        if (isFullScreen) {
                            // performClick runs mZoomListener, which sees isFullScreen true and
                            // moves the video back to the small portrait window before the notice
                            // is shown.
                            ivZoom2Big.performClick();
                        }
                        loadingLayout.showView(2, "直播已结束");
                    } else if (!show_manager.IsPushing() && !mVideoView.isPlaying()) {
                        UtilsLog.e("LiveActivity", "video no start ");
                        loadingLayout.showView(2, "直播未开启");
                        String endTime = liveInfo.getEnd_time();
                        if (endTime != null) {
                            // The end time is parsed in the device's default time zone; a string
                            // that does not match the pattern throws, and the catch leaves the
                            // "not started" text in place.
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    //设置日期格式
                            try {
                                Date dateEnd = df.parse(endTime);
                                Date dateNow = new Date();
                                if (dateNow.getTime() >dateEnd.getTime()) {
                                    loadingLayout.showView(2, "直播已结束");
                                }
                            } catch (Exception e) {
                            }                        }
                        mVideoView.setVisibility(View.INVISIBLE);
                    }

                    // The question group is polled on every tick. handleQuestion ignores a group
                    // equal to currentGroup, so each new non-zero group is loaded once (again only
                    // after a failed fetch).
                    if (show_manager.GetCurrentQuestionGroup() != 0) {
                        handleQuestion(show_manager.GetCurrentQuestionGroup());
                    }
                    break;
                case 1:
                    // Sent by onGotMsg for each incoming IM message.
                    Chat chat = (Chat)msg.obj;
                    UtilsLog.e("LiveActivity", "msg1 = " + chat.getContents());
                    insertComment(chat);
                    break;
                case 2:
                    // Only the total count is shown; tvVisitorsBig exists only after the first
                    // switch to fullscreen, hence the null check.
                    int total = (Integer)msg.obj;
                    tvVisitors.setText(total + "人观看");

                    if (tvVisitorsBig != null) {
                        tvVisitorsBig.setText(total + "人观看");
                    }
                    break;
                case 3:
                    // Message 3 is sent by the status task, which has already set allowPlay to 0,
                    // so auto-start in message 0 stays blocked until the user taps or the network
                    // check changes back.
                    mVideoView.pause();
                    mVideoView.setVisibility(View.INVISIBLE);
                    loadingLayout.showView(2, "您当前正在使用移动网络，继续可能产生流量费用\n点击继续");
                    loadingLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // allowPlay 1 satisfies neither the task's prompt condition (needs -1)
                            // nor its resume condition (needs 0), so after this tap the prompt
                            // never appears again for this screen.
                            allowPlay = 1;
                            mVideoView.start();
                            mVideoView.setVisibility(View.VISIBLE);
                            loadingLayout.setVisibility(View.GONE);
                            loadingLayout.setOnClickListener(null);
                        }
                    });
                    break;
                case 4:
                    // Posted two seconds after show_manager.start(); from then on the status task
                    // runs every 1000 ms, starting 1000 ms from now.
                    if (timer != null) {
                        timer.schedule(task, 1000, 1000);
                    }
                    break;
                case 5:
                    // Sent once a second by QuestionTimerTask. At 0 or below the group ends as if
                    // the user had tapped finish. Otherwise 75 seconds shows "01" and "15", and 5
                    // seconds shows "00" and "05". The minute is always prefixed with "0", which
                    // fits while totalDuration stays at or below 120.
                    if (totalDuration <= 0) {
                        questionEnd(g_questions);
                    } else {
                        tvMinute.setText("0"+totalDuration/60);
                        tvSecond.setText((totalDuration%60<10?"0":"")+totalDuration%60);
                    }
                    break;
                case 6:
                    // Message 6 is sent by the status task after it has set allowPlay back to -1,
                    // so a later switch to mobile data prompts again.
                    if (mVideoView != null) {
                        mVideoView.start();
                        mVideoView.setVisibility(View.VISIBLE);
                        loadingLayout.setVisibility(View.GONE);
                    }
                    break;

            }
        }
    };

    TimerTask task = new TimerTask() {
        // Runs on the Timer's thread. It only reads state and posts messages, and show_manager is
        // already set because the task is scheduled only after it is created.
        public void run() {
            Message message = new Message();
            message.what = 0;
            message.obj = show_manager.ShowStatus();
            mHandler.sendMessage(message);

            // Only the first switch is caught, while allowPlay is still -1. checkNetwork returning
            // 2 during playback is the case the handler answers with the mobile-data prompt.
            if (mVideoView.isPlaying() && allowPlay == -1 &&
                    AppUtil.checkNetwork(AppContext.getInstance()) == 2) {
                allowPlay = 0;
                mHandler.sendEmptyMessage(3);
            }

            // Undoes the prompt when checkNetwork reports 1 while playback is held at allowPlay 0.
            if (allowPlay == 0 && AppUtil.checkNetwork(AppContext.getInstance()) == 1) {
                allowPlay = -1;
                mHandler.sendEmptyMessage(6);
            }
        }
    };
    // Timer
    Timer timer = new Timer(true);

    /**
     * Stays null until the IM parameters arrive for a live room, and is null for replays;
     * createAndSendComment and onDestroy check for that.
     */
    ShowManager show_manager;

    /**
     * Handed to the ChatFragment in init. onCommentSend forwards text typed in the fragment, and
     * onCommentsReady starts playback or the IM connection.
     */
    private OnDataContactListener mOnDataContactListener = new OnDataContactListener() {

        @Override
        public void onCommentSend(String comment) {
            createAndSendComment(comment);
        }

        @Override
        public void onCommentsReady() {
            // The initial loading view gives way to loadingLayout, which is bound to the video
            // view and also serves as the player's buffering indicator.
            loadingControlView.setVisibility(View.GONE);
            loadingLayout.bindView(mVideoView, "");
            mVideoView.setBufferingIndicator(loadingLayout);

            // Only a live room (status "1") joins the IM server. Status polling, and with it
            // auto-play and questions, depends on this path. A replay (status "0") plays at once.
            if ("1".equals(status)) {
                UtilsLog.e("LiveActivity", "live init");
                LiveViewModel.getInstance().showIMGetinfo(new OnAppRequestListener() {

                    @Override
                    public void onAppRequest(final int code, final String message, final Object data) {

                        // The request result is brought back through asyncRefresh before any view
                        // or field is used.
                        AsyncRefreshUIHelper.asyncRefresh(LiveActivity.this,new AsyncRefreshUIHelper.OnRefreshUIListener(){
                            @Override
                            public void onRefresh(Context ctx) {
                                if (code == 0) {
                                    List<IMParam> imParamList = (List<IMParam>) data;
                                    // With no IM parameters the method returns quietly: no
                                    // ShowManager, no status timer, so the room never auto-plays
                                    // or loads questions.
                                    if (imParamList == null || imParamList.size() == 0) {
                                        return ;
                                    }
                                    // Only the first parameter set is used. Port, current uid and
                                    // show id go through Integer.valueOf, which throws
                                    // NumberFormatException on text that is not a decimal int.
                                    IMParam imParam = imParamList.get(0);
                                    show_manager = new ShowManager();
                                    show_manager.setDatas(imParam.getServer_ip(),
                                            Integer.valueOf(imParam.getServer_port()),
                                            Integer.valueOf(AppContext.getInstance().getCurrentUid()),
                                            Integer.valueOf(liveInfo.getShow_id()));

                                    // The delegate never touches views; each callback only wraps
                                    // its data into message 1 (chat) or 2 (visitor total) for
                                    // mHandler.
                                    show_manager.SetDelegate(new ShowManagerDelegate() {

                                        @Override
                                        public void onGotMsg(long fromuid, String nickname, String msg) {
                                            UtilsLog.e("LiveActivity", "onGotMsg:" + String.format("%d, %s, %s", fromuid, nickname, msg));
                                            Message message = new Message();
                                            message.what = 1;
                                            message.obj = new Chat(nickname, msg);
                                            mHandler.sendMessage(message);
                                        }

                                        @Override
                                        public void onGotVisitors(int total, int current) {
                                            UtilsLog.e("LiveActivity", "onGotVisitors:" + String.format("total = %d,current = %d", total, current));
                                            Message message = new Message();
                                            message.what = 2;
                                            message.obj = total;
                                            mHandler.sendMessage(message);
                                        }

                                    }, "" + SharedPreferencesHelper.getAccount().getRealname());
                                    show_manager.start();

                                    // The status timer is started two seconds after the connection
                                    // starts, through message 4, so that scheduling also happens
                                    // on the main thread.
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mHandler.sendEmptyMessage(4);
                                        }
                                    }, 2000);
                                } else {
                                    // A failed IM lookup only shows the server's message; it is
                                    // not retried.
                                    showToast(message);
                                }
                            }
                        });
                    }
                });
            } else if ("0".equals(status)) {
                // A status other than "1" or "0" takes neither branch, so nothing plays.
                playVideo();
            }

        }
    };
    /**
     * The chat list obtained from chatFragment, also given to the fullscreen adapter;
     * insertComment puts each new chat at index 0.
     */
    private ArrayList<Chat> mChatDatas;
    /**
     * Used only to post entry-log retries; set to null in onDestroy so no new retry is scheduled
     * after that.
     */
    private Handler handler = new Handler();
    private boolean hasAnswered;
    /**
     * The current group's questions, shared with setQuestion, saveCurrentAnswer and questionEnd;
     * the countdown ending submits this list.
     */
    List<Question> g_questions;
    /**
     * currentGroup is the loaded group number, with 0 meaning none (or a failed fetch to retry);
     * currentQuestion indexes g_questions and is reset to 0 by questionEnd.
     */
    int currentGroup = 0, currentQuestion = 0;
    /**
     * One popup reference shared by the question, result, sign-in and reply dialogs; each show
     * replaces it, so hidePopWindow and dismiss act on whichever was shown last.
     */
    private PopupWindow mPopupWindow;
    private View questionLayout;
    private TextView tvQuestionTab;
    private TextView tvMinute;
    private TextView tvSecond;
    private TextView tvQuestion;
    private ListView lvAnswers;
    private AnswerAdapter mAnswerAdapter;
    private Button btnCenter;
    private Button btnLeft;
    private Button btnRight;
    private View layoutResult;
    private TextView tvResultScore;
    private ListView lvResult;
    private Button btnResult;
    /**
     * The anchor for every centred popup.
     */
    private MyLinearLayout layoutLive;
    private TextView tvRoomStatus;

    /**
     * Countdown in seconds, 120 = 2 minutes. It is decremented by QuestionTimerTask and set back
     * when a group's countdown starts.
     */
    private int totalDuration = 120;
    /**
     * Set by each zoom toggle so the next showQuestions inflates a fresh question layout after the
     * orientation change.
     */
    private boolean needResetQuestion;

    private String playurl;

    /**
     * Built on the first playVideo call; non-null afterwards means the player is already
     * configured and only the path is reset.
     */
    private AVOptions videoOptions;

    private MyLoadingLayout loadingLayout;
    /**
     * Read from the Live extra: "1" is taken as a live room and "0" as a replay in onCommentsReady
     * and playVideo.
     */
    private String status;

    // -1: 尚未提示移动网络；0: 因移动网络暂停播放；1: 用户已允许使用移动网络播放
    private int allowPlay = -1;
    /**
     * True from a player error until the next onPrepared; while set, status ticks do not
     * auto-start playback.
     */
    private boolean isError  = false;

    /**
     * Null when no countdown runs; startQuestionTimer replaces it and questionEnd cancels and
     * clears it.
     */
    Timer questionTimer = null;

    /**
     * Prepare success hides the overlay and clears isError, which re-enables auto-start from the
     * status ticks.
     */
    private PLMediaPlayer.OnPreparedListener mOnPreparedListener = new PLMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(PLMediaPlayer plMediaPlayer) {
            UtilsLog.e("LiveActivity", "onPrepared");
            loadingLayout.setVisibility(View.GONE);
            isError = false;

        }
    };

    private PLMediaPlayer.OnCompletionListener mOnCompletionListener = new PLMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(PLMediaPlayer plMediaPlayer) {
            showToast("Play Completed !");

        }
    };

    View layoutSign;
    View tvClose;
    View tvJump2MyMoney;

    /**
     * Wait between retries of the room-entry log, in milliseconds.
     */
    private static final long delayMillis = 5000;
    OnAppRequestListener onAppRequestListener = new OnAppRequestListener() {

        // On failure the same listener is posted again after five seconds, so the entry log is
        // retried until the server returns code 0 or handler is cleared in onDestroy.
        @Override
        public void onAppRequest(int code, String message, Object data) {
            if (code == 0) {
                UtilsLog.e("LiveActivity", "记录进入直播间 ok");

            } else {
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            UtilsLog.e("LiveActivity", "记录进入直播间fail，重新执行");
                            LiveViewModel.getInstance().showRoomLogEnter("" + liveInfo.getShow_id(), onAppRequestListener);
                        }
                    }, delayMillis);
                }
            }
        }
    };
    TextView tv_result_desc;
    private MyReplyLayout layoutReply;
    private ImageView ivChatBig;
    private ListView lvFullScreenChat;
    private ChatFullscreenAdapter chatFullscreenAdapter;
    private View ivBackBig;
    private TextView tvVisitorsBig;
    /**
     * Taken from the group's first question in handleQuestion and passed to every AnswerAdapter of
     * that group.
     */
    boolean has_user_answer;

    private PLMediaPlayer.OnErrorListener mOnErrorListener = new PLMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(PLMediaPlayer mp, int errorCode) {
            // The error code only chooses the log text; every code leads to the same retry overlay
            // below.
            switch (errorCode) {
                case -2:
                    UtilsLog.e("LiveActivity", "Invalid URL !");
                    break;
                case -875574520:
                    UtilsLog.e("LiveActivity", "404 resource not found !");
                    break;
                case -111:
                    UtilsLog.e("LiveActivity", "Connection refused !");
                    break;
                case -110:
                    UtilsLog.e("LiveActivity", "Connection timeout !");
                    break;
                case -541478725:
                    UtilsLog.e("LiveActivity", "Empty playlist !");
                    break;
                case -11:
                    UtilsLog.e("LiveActivity", "Stream disconnected !");
                    break;
                case -5:
                    UtilsLog.e("LiveActivity", "Network IO Error !");
                    break;
                case -825242872:
                    UtilsLog.e("LiveActivity", "Unauthorized Error !");
                    break;
                case -2001:
                    UtilsLog.e("LiveActivity", "Prepare timeout !");
                    break;
                case -2002:
                    UtilsLog.e("LiveActivity", "Read frame timeout !");
                    break;
                case -1:
                    UtilsLog.e("LiveActivity", "unknown error !");
                    break;
                default:
                    UtilsLog.e("LiveActivity", "unknown error !");
                    break;
            }
            // The tap listener removes itself before calling playVideo, which reuses the
            // configured options and only reloads the path, so a double tap does not start two
            // loads.
            isError = true;
            loadingLayout.showView(2, "网络异常,点击重试");
            loadingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadingLayout.setOnClickListener(null);
                    playVideo();
                }
            });
            return true;
        }
    };
    private PLMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = new PLMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(PLMediaPlayer plMediaPlayer, int width, int height) {
            Log.d("LiveActivity", "onVideoSizeChanged: "+width+","+height);
        }
    };
    /**
     * Flipped only inside mZoomListener; the back button, ivBackBig and the live-ended branch all
     * toggle by clicking the zoom button.
     */
    private boolean isFullScreen = false;

    /**
     * Serves both ivZoom2Big and ivZoom2Small, so one click toggles between windows in either
     * direction.
     */
    private View.OnClickListener mZoomListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UtilsLog.e("LiveActivity", "mZoomListener");
            needResetQuestion = true;
            if (!isFullScreen) {
                // The old container is emptied first because a view can have only one parent, and
                // addView on a child that still has one throws IllegalStateException.
                smallWindow.removeAllViews();
                resetFullScreenWindow();
                // Orientation is only requested when it differs, avoiding a second configuration
                // change.
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                // 屏幕方向切换需要一定时间，延时后再绑定加载视图
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayout.bindView(mVideoView, "");
                    }
                }, 500);
                // Set after the move, so a click during the 500 ms delay still toggles from the
                // correct state.
                isFullScreen = true;
            } else {
                // Removes the video view and the fullscreen controller so resetSmallWindow can add
                // them back to the small window.
                fullScreenWindow.removeAllViews();
                resetSmallWindow();
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayout.bindView(mVideoView, "");
                    }
                }, 500);
                isFullScreen = false;
            }
        }
    };
    /**
     * Answers of the question on screen, reloaded from the DB in setQuestion; saveCurrentAnswer
     * reads their checked flags.
     */
    private List<Answer> answerList =  new ArrayList<>();
    /**
     * Chinese numerals zero to five, indexed by currentGroup for the countdown title; groups 6 and
     * above leave the title as it was.
     */
    private String[] numArray = new String[]{"零","一","二","三","四","五"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilsLog.e("LiveActivity", "onCreate");
        // On KitKat and later the status bar is made translucent and tinted half transparent, so
        // the layout extends behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setTintColor(getResources().getColor(R.color.half_transparent));

        // Keeps the screen on while the room is open.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_live);
        loadingControlView = (LoadingControlView)findViewById(R.id.loadingControlView);
        layoutLive = (MyLinearLayout)findViewById(R.id.rlayout_live);
        mVideoView = (PLVideoTextureView)findViewById(R.id.VideoView);
        ivBack = (ImageView)findViewById(R.id.iv_live_back);
        tvVisitors = (TextView)findViewById(R.id.tv_live_visitors);
        ivZoom2Big = (ImageView)findViewById(R.id.iv_live_zoom_fullscreen);
        fullScreenWindow = (FrameLayout)findViewById(R.id.fullscreenwindow);
        smallControlView = (FrameLayout)findViewById(R.id.small_window_controll);
        chatContainer = (FrameLayout)findViewById(R.id.fragment_container);
        tvRoomStatus = (TextView)findViewById(R.id.tv_live_roomstatus);
        // Captured while the video view is still in its layout parent, before any zoom removes it,
        // so the small window can be restored later.
        smallWindow = (FrameLayout)mVideoView.getParent();
        init();
    }

    private void init() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The Live passed as the "live" extra; init and later callbacks dereference it without a
        // null check.
        liveInfo = (Live)getIntent().getSerializableExtra("live");
        loadingControlView.setData("努力加载中...", R.drawable.common_loading_anim);
        chatFragment = new ChatFragment();
        FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
        // The chat fragment is added before the listener is set; its onCommentsReady callback is
        // what starts the rest of the room.
        trx.add(R.id.fragment_container, chatFragment).show(chatFragment).commitAllowingStateLoss();
        chatFragment.setOnDataContactListener(mOnDataContactListener);

        mChatDatas = chatFragment.getChatDatas();
        status = liveInfo.getStatus();
        loadingLayout = new MyLoadingLayout(this);
        ivZoom2Big.setOnClickListener(mZoomListener);
        // Logs the entry at once; onAppRequestListener retries it every five seconds on failure.
        LiveViewModel.getInstance().showRoomLogEnter("" + liveInfo.getShow_id(), onAppRequestListener);
    }


    private void playVideo() {
        mVideoView.setVisibility(View.VISIBLE);
        // First call only: chooses the URL and stream options from status and attaches the player
        // listeners. Later calls from retry taps or status ticks reuse them.
        if (videoOptions == null) {

            videoOptions = new AVOptions();
            int isLiveStreaming = 0;
            UtilsLog.e("LiveActivity", "status = " + status);
            if ("1".equals(status)) {
                playurl = liveInfo.getView_url();
                isLiveStreaming = 1;
            } else if ("0".equals(status)) {
                // A replay without its own URL falls back to a fixed URL.
                playurl = liveInfo.getReplay_url();
                isLiveStreaming = 0;
                if (playurl == null || "".equals(playurl)) {
                    playurl = "http://video.example/lvFp81E3m1Qd-m3vXfEq29Tw28CX";
                }
            }
            // the unit of timeout is ms
            videoOptions.setInteger("timeout", 10 * 1000);
            videoOptions.setInteger("get-av-frame-timeout", 10 * 1000);
            // Some optimization with buffering mechanism when be set to 1
            videoOptions.setInteger("live-streaming", isLiveStreaming);
            if (isLiveStreaming == 1) {
                videoOptions.setInteger("delay-optimization", 1);
            }

            // 1 -> hw codec enable, 0 -> disable [recommended]
            int codec = getIntent().getIntExtra("mediaCodec", 0);
            videoOptions.setInteger("mediacodec", codec);
            videoOptions.setInteger("start-on-prepared", 0);
            mVideoView.setAVOptions(videoOptions);

            // Set some listeners
            mVideoView.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
            mVideoView.setOnCompletionListener(mOnCompletionListener);
            mVideoView.setOnErrorListener(mOnErrorListener);
            mVideoView.setOnPreparedListener(mOnPreparedListener);

        }
        // Each call reloads the path and starts; the loading overlay stays until onPrepared hides
        // it or onError replaces it.
        mVideoView.setVideoPath(playurl);
        mVideoView.start();
        loadingLayout.showView(1, "");
    }

    /**
     * Does nothing when the group has not changed. On a change, both tables are dropped before the
     * fetch, so the DB only ever holds the current group's questions and answers. A failed fetch
     * sets currentGroup back to 0, so the group is fetched again.
     */
    private void handleQuestion(int group) {
        if (group != currentGroup) {
            // A new group starts with no answered question.
            hasAnswered = false;
            currentGroup = group;

            //先清空问题和答案列表
            try {
                // Drop failures are only printed; the fetch still runs.
                XUtils3DbHelper.getDB().dropTable(Question.class);
                XUtils3DbHelper.getDB().dropTable(Answer.class);
            } catch (DbException e) {
                e.printStackTrace();
            }

            LiveViewModel.getInstance().showQuestionGetlist(liveInfo.getShow_id(), group + "", new OnAppRequestListener() {
                @Override
                public void onAppRequest(final int code, String message, final Object data) {
                    AsyncRefreshUIHelper.asyncRefresh(LiveActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                        @Override
                        public void onRefresh(Context ctx) {
                            // Success path: store the group, mark stored choices, show the first
                            // question, start the countdown.
                            if (code == 0) {
                                QuestionGroup questionGroup = (QuestionGroup)data;
                                List<Question> questions = questionGroup.getQuestion();
                                List<Answer> answers = questionGroup.getAnswer();

                                g_questions = questions;
                                if (questions.size() > 0) {
                                    Question q = questions.get(0);
                                    // has_user_answer is decided by the first question of each
                                    // group and is passed to every AnswerAdapter of the group.
                                    has_user_answer = q.getUser_answers() != null && q.getUser_answers().length() > 0;
                                }

                                try {
                                    XUtils3DbHelper.getDB().save(questions);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("LiveActivity", "save Question DbException:"+e.getMessage());
                                }

                                try {
                                    XUtils3DbHelper.getDB().save(answers);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("LiveActivity", "save answer DbException:"+e.getMessage());
                                }

                                // Rebuilds checked flags from stored answers. Each character of
                                // user_answers is matched against answer_num. For question 7 with
                                // user_answers "ab", two updates run: rows with question_id 7 and
                                // answer_num "a", then answer_num "b", each set checked.
                                KeyValue keyValue = new KeyValue("checked",true);
                                for (int j=0;j<questions.size();j++) {
                                    String userAnswer = questions.get(j).getUser_answers();
                                    if (userAnswer != null && !"".equals(userAnswer)) {
                                        String qid = questions.get(j).getQuestion_id();
                                        for (int k = 0;k<userAnswer.length();k++) {
                                            WhereBuilder whereBuilder = WhereBuilder.b("question_id","=",qid);
                                            char c = userAnswer.charAt(k);
                                            whereBuilder.and("answer_num", "=", ""+c);
                                            try {
                                                XUtils3DbHelper.getDB().update(Answer.class, whereBuilder, keyValue);
                                            } catch (DbException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }

                                // Questions are shown before the countdown starts, since tick
                                // messages update tvMinute and tvSecond, which showQuestions
                                // creates.
                                showQuestions(questions);
                                //开始答题倒计时
                                startQuestionTimer();
                            } else {
                                Log.e("LiveActivity", "获取问题失败");
                                // Not handled after all: the next status tick asks for the group again.
                                currentGroup = 0;
                            }
                        }

                    });
                }
            });
        }
    }

    /**
     * 为活动设置题目
     */
    private void setQuestion(final List<Question> questions) {
        // An index past the list ends the dialog with a notice instead of throwing.
        if (currentQuestion >= questions.size()) {
            hidePopWindow();
            showToast("貌似出现了点小差错，可以重新进入直播进行答题！");
        } else {
            Question q = questions.get(currentQuestion);
            String type = null;
            if ("1".equals(q.getQuestion_type())) {
                type = "单选";
            } else if ("2".equals(q.getQuestion_type())) {
                type = "多选";
            }
            SpannableStringBuilder style = new SpannableStringBuilder(type);
            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), 0, type.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Header text: question 0 with type "1" reads "1.content (单选)", with the type coloured
            // blue.
            tvQuestion.setText((currentQuestion+1)+"."+q.getContent()+" (");
            tvQuestion.append(style);
            tvQuestion.append(")");

            // A question counts as answered once its user_answers is non-empty, and gets the red
            // done tag.
            hasAnswered = q.getUser_answers() != null && !"".equals(q.getUser_answers());
            if (hasAnswered) {
                SpannableStringBuilder doneStyle = new SpannableStringBuilder("<已完成>");
                doneStyle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.maincolor_red)), 0, "<已完成>".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvQuestion.append(doneStyle);
            }

            //从db中获取问题对应的答案列表
            try {
                // Answers come from the DB ordered by answer_num; if the query throws, answerList
                // keeps the previous question's answers.
                answerList = XUtils3DbHelper.getDB().selector(Answer.class)
                        .where("question_id", "=", q.getQuestion_id())
                        .orderBy("answer_num")
                        .findAll();
            } catch (DbException e) {
                e.printStackTrace();
                Log.e("LiveActivity", "get answer list DbException:"+e.getMessage());
            }

            // A new adapter is built for each question, with the group-wide has_user_answer.
            mAnswerAdapter = new AnswerAdapter(this, answerList, has_user_answer);
            lvAnswers.setAdapter(mAnswerAdapter);

            mAnswerAdapter.setQuestion(q);

            // Button layout depends on position. A single question shows only a centre "完成". In a
            // group of three, question 0 shows a centre "下一题", question 1 shows left and right
            // with right "下一题", and question 2 shows left and right with right "完成".
            if (currentQuestion == questions.size()-1) {
                if (currentQuestion == 0) {
                    //答案视图状态控制/事件处理:单一问题时，展现【完成】
                    btnCenter.setVisibility(View.VISIBLE);
                    btnLeft.setVisibility(View.GONE);
                    btnRight.setVisibility(View.GONE);

                    btnCenter.setText("完成");
                    btnCenter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //事件响应回调
                            saveCurrentAnswer(questions);
                            questionEnd(g_questions);
                        }
                    });

                } else {
                    //答案视图状态控制/事件处理：分组问题，最后问题时，展现【完成】
                    btnCenter.setVisibility(View.GONE);
                    btnLeft.setVisibility(View.VISIBLE);
                    btnRight.setVisibility(View.VISIBLE);

                    btnRight.setText("完成");
                    //事件响应回调
                    btnRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveCurrentAnswer(questions);
                            questionEnd(g_questions);
                        }
                    });

                    //分组问题时, 展现【上一题】
                    //事件响应回调
                    btnLeft.setOnClickListener(new
                                                       View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View v) {
                                                               // Saving before moving back keeps the current
                                                               // choices; setQuestion reloads them from the DB on
                                                               // return.
                                                               saveCurrentAnswer(questions);
                                                               currentQuestion--;
                                                               setQuestion(questions);
                                                           }
                                                       });
                }
            } else {//非最后一题
                if (currentQuestion == 0) {
                    //答案视图状态控制/事件处理：初始第一题时，展现【下一题】，事件处理：回调
                    btnCenter.setVisibility(View.VISIBLE);
                    btnLeft.setVisibility(View.GONE);
                    btnRight.setVisibility(View.GONE);

                    btnCenter.setText("下一题");
                    btnCenter.setOnClickListener(new
                                                         View.OnClickListener() {
                                                             @Override
                                                             public void onClick(View v) {
                                                                 saveCurrentAnswer(questions);
                                                                 currentQuestion++;
                                                                 setQuestion(questions);
                                                             }
                                                         });
                } else {
                    //答案视图状态控制/事件处理：分组问题，展现【上一题】【下一题】，事件处理：回调
                    btnCenter.setVisibility(View.GONE);
                    btnLeft.setVisibility(View.VISIBLE);
                    btnRight.setVisibility(View.VISIBLE);

                    btnRight.setText("下一题");
                    btnRight.setOnClickListener(new
                                                        View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                saveCurrentAnswer(questions);
                                                                currentQuestion++;
                                                                setQuestion(questions);
                                                            }
                                                        });

                    //事件响应回调
                    btnLeft.setOnClickListener(new
                                                       View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View v) {
                                                               saveCurrentAnswer(questions);
                                                               currentQuestion--;
                                                               setQuestion(questions);
                                                           }
                                                       });
                }
            }
        }
    }

    /**
     * 问题结束
     */
    private void questionEnd(List<Question> questions) {
        // Resets the dialog for the next group, hides the question popup and stops its countdown
        // before showing the result.
        currentQuestion = 0;
        hidePopWindow();
        questionTimer.cancel();
        questionTimer = null;

        // Correct and wrong counts are shown right away from local answers; the reward header is
        // filled in only when the submit succeeds.
        showResult(questions);

        LiveViewModel.getInstance().showQuestionCommitV2(liveInfo.getShow_id(), "0", getAnswerListString(questions), new OnAppRequestListener() {

            @Override
            public void onAppRequest(final int code, final String message, final Object data) {
                AsyncRefreshUIHelper.asyncRefresh(LiveActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context ctx) {
                        if (code == 0) {
                            String money = (String)data;
                            // On success the data is the reward amount as a string, shown by
                            // setScoreResult.
                            setScoreResult(money, questions);
                        } else {
                            showToast(message);
                            Log.e("LiveActivity", "分组提交失败:"+message);
                        }
                    }

                });
            }
        });
    }

    private String getAnswerListString(List<Question> questions) {
        // Builds the JSON array by hand. Questions 5 and 6 with answers "a" and "" give
        // [{"question_id":5,"user_answers":"a"},{"question_id":6,"user_answers":""}]. The id is
        // written unquoted, a null answer becomes the text "null", and an empty list gives "[]".
        StringBuilder sb = new StringBuilder("[");
        for (int i=0;i<questions.size();i++) {
            Question q = questions.get(i);
            String json = "{"+
                    "\"question_id\":"+q.getQuestion_id()+","+
                    "\"user_answers\":\""+q.getUser_answers()+"\"}";
            sb.append(json);
            if (i!=questions.size()-1) sb.append(",");
        }
        sb.append("]");

        UtilsLog.e("LiveActivity" ,"json = "+sb);
        return sb.toString();
    }

    /**
     * 存储当前问题答案
     */
    private void saveCurrentAnswer(List<Question> questions) {
        try {
            // Persists the checked flags of the current answers so they come back when the user
            // moves back to this question.
            XUtils3DbHelper.getDB().saveOrUpdate(answerList);
        } catch (DbException e) {
            e.printStackTrace();
            Log.e("LiveActivity", "save answer list DbException:"+e.getMessage());
        }

        // The checked answer_num values are concatenated in list order, which is answer_num order
        // from setQuestion's query; no choice gives "".
        StringBuilder userAnswer = new StringBuilder();
        for (int i=0;i<answerList.size();i++) {
            Answer answer = answerList.get(i);
            if (answer.isChecked()) {
                userAnswer.append(answer.getAnswer_num());
            }
        }
        // This is the same Question object that questionEnd submits and showResult compares.
        Question q = questions.get(currentQuestion);
        q.setUser_answers(userAnswer.toString());
        try {
            XUtils3DbHelper.getDB().saveOrUpdate(q);
        } catch (DbException e) {
            e.printStackTrace();
            Log.e("LiveActivity", "save user answer DbException:"+e.getMessage());
        }
    }

    /**
     * 设置分数结果弹出层
     */
    private void setScoreResult(String money, List<Question> finalQuestions) {
        String title = SharedPreferencesHelper.getInstance(AppContext.getInstance()).getString("reward_contents", null);
        // The reward wording depends on the stored "reward_contents" text: containing "积分" shows
        // points, anything else, including no value, shows a red packet in yuan.
        if (title != null && title.contains("积分")) {
            tvResultScore.setText(" 恭喜你获得了" + money + "积分 ");
        } else
            tvResultScore.setText(" 恭喜你获得了" + money + "元红包 ");
        ResultAdapter resultAdapter = new ResultAdapter(LiveActivity.this, finalQuestions);
        lvResult.setAdapter(resultAdapter);
    }

    public void startQuestionTimer() {
        // Every group starts at 120 seconds. The first tick runs without delay, so the display
        // starts at 119, shown as "01" and "59".
        totalDuration = 120;
        // A group that arrives while the last one's countdown still runs replaces that countdown.
        if (questionTimer != null) {
            questionTimer.cancel();
        }
        questionTimer = new Timer();
        questionTimer.schedule(new QuestionTimerTask(), 0,1000);

    }

    public void resetSmallWindow() {
        // The video view is added first and the control overlay second, so the overlay is drawn on
        // top.
        smallWindow.addView(mVideoView);
        smallWindow.addView(smallControlView);

        if (chatFragment != null) {
            // The chat fragment is refreshed on return to the small window, since messages may
            // have arrived while it was hidden.
            chatFragment.refreshUI();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        UtilsLog.e("LiveActivity", "onConfigurationChanged");
    }

    public void resetFullScreenWindow() {
        if (fullScreenController == null) {
            fullScreenController = View.inflate(this,R.layout.block_live_chat_horizontal, null);
            ivBackBig = fullScreenController.findViewById(R.id.iv_live_fullscreen_back);
            ivBackBig.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fullscreen back icon toggles the zoom exactly like the zoom button.
                    ivZoom2Big.performClick();
                }
            });
            tvVisitorsBig = (TextView)fullScreenController.findViewById(R.id.tv_live_fullscreen_visitors);
            initFullScreenController();
        }

        // Video first, controller second, so the controller is drawn on top of the video.
        fullScreenWindow.addView(mVideoView);
        fullScreenWindow.addView(fullScreenController);
        mVideoView.setMediaController(null);

        // Tapping the fullscreen area shows or hides the controller overlay.
        fullScreenWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fullScreenController.isShown()) {
                    fullScreenController.setVisibility(View.GONE);
                } else {
                    fullScreenController.setVisibility(View.VISIBLE);
                }
            }
        });

        // 滚动到聊天列表底部
        scrollToBottom();
    }

    private void initFullScreenController() {
        ivZoom2Small = fullScreenController.findViewById(R.id.iv_live_zoom2small);
        lvFullScreenChat = (ListView)fullScreenController.findViewById(R.id.lv_fullscreen_chat);
        ivChatBig = (ImageView)fullScreenController.findViewById(R.id.iv_chat_bigwindow);

        ivZoom2Small.setOnClickListener(mZoomListener);

        ivChatBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditFrame();
            }
        });

        // The fullscreen adapter shares the chat list with the fragment, so both show the same
        // messages.
        chatFullscreenAdapter = new ChatFullscreenAdapter(this, mChatDatas);
        lvFullScreenChat.setAdapter(chatFullscreenAdapter);

    }

    private void scrollToBottom() {
        if (lvFullScreenChat != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Selects the last row after a 200 ms delay, once the list has laid out its
                    // new count.
                    lvFullScreenChat.setSelection(chatFullscreenAdapter.getCount() - 1);
                }
            }, 200);
        }
    }

    public void showEditFrame() {
        // The reply layout is built once; tapping outside it hides the keyboard and the popup, and
        // a reply goes through createAndSendComment.
        if (layoutReply == null) {
            layoutReply = new MyReplyLayout(this);
            View layoutOuter = layoutReply.findViewById(R.id.view_popup_outside);
            layoutOuter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    layoutReply.hideKeyboard();
                    hidePopWindow();
                }
            });

            layoutReply.setOnReplyListener(new MyReplyLayout.OnReplyListener() {
                @Override
                public void onReply(String content) {
                    createAndSendComment(content);
                }
            });

        }

        mPopupWindow = getPopupWindow(2);
        mPopupWindow.setContentView(layoutReply);
        // Anchored to the fullscreen chat list, which exists here because this is only reached
        // from ivChatBig in the fullscreen controller.
        mPopupWindow.showAtLocation(lvFullScreenChat, Gravity.BOTTOM,0,0);
        mPopupWindow.update();
        layoutReply.showKeyboard("我来说两句");
    }

    public void showQuestions(List<Question> questions) {
        // The layout is re-inflated after a zoom toggle; tvQuestion is added as the answer list's
        // header, so the question scrolls with its answers.
        if (questionLayout == null || needResetQuestion) {
            questionLayout = View.inflate(this, R.layout.dialog_live_question, null);
            tvQuestionTab = (TextView)questionLayout.findViewById(R.id.tv_live_question_tab);
            tvMinute = (TextView)questionLayout.findViewById(R.id.tv_live_question_minute);
            tvSecond = (TextView)questionLayout.findViewById(R.id.tv_live_question_second);

            lvAnswers = (ListView)questionLayout.findViewById(R.id.lv_live_question_answers);
            tvQuestion = new TextView(this);
            lvAnswers.addHeaderView(tvQuestion);

            btnCenter = (Button)questionLayout.findViewById(R.id.btn_live_question_center);
            btnLeft = (Button)questionLayout.findViewById(R.id.btn_live_question_left);
            btnRight = (Button)questionLayout.findViewById(R.id.btn_live_question_right);
            needResetQuestion = false;
        }

        mPopupWindow = getPopupWindow(1);
        mPopupWindow.setContentView(questionLayout);
        mPopupWindow.showAtLocation(layoutLive, Gravity.CENTER, 0, 0);
        mPopupWindow.update();

        // Group 2 gives the title "第二环节倒计时".
        if (currentGroup < numArray.length) {
            tvQuestionTab.setText("第" + numArray[currentGroup] + "环节倒计时");
        }



        setQuestion(questions);

    }

    /**
     * 展现答题结果页面
     */
    public void showResult(List<Question> questions) {
        if (layoutResult == null) {
            layoutResult = View.inflate(this, R.layout.dialog_live_result, null);

            View layoutResultHeader = View.inflate(this, R.layout.block_live_result_header, null);
            tvResultScore = (TextView)layoutResultHeader.findViewById(R.id.tv_live_result_title);
            lvResult = (ListView)layoutResult.findViewById(R.id.lv_live_result);
            lvResult.addHeaderView(layoutResultHeader);
            btnResult = (Button)layoutResult.findViewById(R.id.btn_live_question_center);
            btnResult.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hidePopWindow();
                }
            });

            tv_result_desc = (TextView)layoutResult.findViewById(R.id.tv_result_desc);
        }

        // The layout is inflated once; the correct and wrong counts are computed for each group.
        int correct_count = 0;
        for (Question question:questions) {
            // Answers count as correct only when the strings are equal. Three questions with two
            // matches show 2 correct and 1 wrong.
            if (question.getCorrect_answers().equals(question.getUser_answers()))
                correct_count++;
        }

        int wrong_count = questions.size()-correct_count;
        String mask = "答对了 <font color='#284767'>%d</font> 道题目!<br><br>答错了 <font color='#ae2c2e'>%d</font> 道题目!<br><br>";
        String text = String.format(mask, correct_count, wrong_count);
        tv_result_desc.setText(Html.fromHtml(text));
        mPopupWindow = getPopupWindow(1);
        mPopupWindow.setContentView(layoutResult);
        mPopupWindow.showAtLocation(layoutLive, Gravity.CENTER, 0, 0);
        mPopupWindow.update();
    }

    /**
     * 展现签到提醒页面
     */
    public void showSign() {
        if (layoutSign == null) {
            layoutSign = View.inflate(this, R.layout.dialog_live_sign, null);
            tvJump2MyMoney = layoutSign.findViewById(R.id.tv_signtip_mymoney);
            tvClose = layoutSign.findViewById(R.id.tv_signtip_close);
            // Leaving for the balance screen also dismisses the popup, which is the sign-in dialog
            // when shown last.
            tvJump2MyMoney.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openActivity(MyMoneyActivity.class);
                    mPopupWindow.dismiss();
                }
            });

            tvClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupWindow.dismiss();
                }
            });
        }
        mPopupWindow = getPopupWindow(1);
        mPopupWindow.setContentView(layoutSign);
        mPopupWindow.showAtLocation(layoutLive, Gravity.CENTER, 0, 0);
        mPopupWindow.update();
    }


    private void createAndSendComment(String content) {
        final Chat chat = new Chat();

        Account account = SharedPreferencesHelper.getAccount();
        // Live rooms also send the text over the IM connection; the server call below runs for
        // both live and replay.
        if (show_manager != null) {
            show_manager.sendMsg(account.getRealname(), content);
        }
        LiveViewModel.getInstance().showMessageSend(liveInfo.getShow_id(), content, new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, final String message, final Object data) {
                AsyncRefreshUIHelper.asyncRefresh(LiveActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context ctx) {
                        if (code != 0) {
                            showToast(message);
                        }
                    }
                });
            }
        });

        // The comment is shown locally as "我" at once, without waiting for the server; a failure
        // only shows a toast.
        chat.setNickname("我");
        chat.setContents(content);
        insertComment(chat);
    }

    private void insertComment(Chat chat) {
        // Index 0 holds the newest chat; the fullscreen adapter is refreshed only if fullscreen
        // has been opened.
        mChatDatas.add(0, chat);
        if (chatFullscreenAdapter != null) {
            chatFullscreenAdapter.notifyDataSetChanged();
        }
        // 滚动到列表底部
        scrollToBottom();

        if (layoutReply != null) {
        }

        // chatFragment is null after onDestroy, so a late chat does not refresh it.
        if (chatFragment != null) {
            chatFragment.refreshUI();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        UtilsLog.e("LiveActivity", "onPause");
        // Playback pauses on leaving the foreground; message 0 also checks for RESUMED, so status
        // ticks do not restart it.
        mVideoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UtilsLog.e("LiveActivity", "onResume");
        // The loading overlay is hidden on every resume, except while the mobile-data prompt holds
        // playback: then the prompt stays until the user taps it.
        if (allowPlay != 0) {
            mVideoView.start();
            loadingLayout.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        UtilsLog.e("LiveActivity", "onStop");
    }

    @Override
    protected void onStart() {
        super.onStart();
        UtilsLog.e("LiveActivity", "onStart");
    }

    /**
     * 释放播放器、计时器和IM连接
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        UtilsLog.e("LiveActivity", "onDestroy");
        // Teardown order: stop the player, then drop queued messages so no late tick touches
        // views. Clearing handler stops further entry-log retries. Then the status timer, a running
        // question countdown and the IM connection stop, and the exit is logged last.
        mVideoView.stopPlayback();

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        handler = null;
        timer.cancel();
        timer = null;
        if (questionTimer != null) {
            questionTimer.cancel();
        }

        if (show_manager != null) {

            show_manager.stop();
            show_manager = null;
        }

        chatFragment = null;

        // The exit log passes no listener, so its result is ignored and it is not retried.
        LiveViewModel.getInstance().showRoomLogExit("" + liveInfo.getShow_id(), null);
    }


    @Override
    public void onBackPressed() {
        UtilsLog.e("LiveActivity", "onBackPressed");
        // In fullscreen, back returns to the small window instead of leaving the screen.
        if (isFullScreen) {
            ivZoom2Big.performClick();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 问题计时
     */
    class QuestionTimerTask extends TimerTask {

        @Override
        public void run() {
            // Runs on questionTimer's thread; it only counts down and posts message 5, and the
            // handler updates the display and ends the group at zero.
            totalDuration--;
            mHandler.sendEmptyMessage(5);
        }
    }
}
