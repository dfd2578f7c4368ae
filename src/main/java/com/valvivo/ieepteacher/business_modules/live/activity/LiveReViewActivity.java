/*
 * Plays back a recorded live show, either in a small window beside a chat fragment or full screen,
 * and runs a review quiz over the show's questions. onCreate binds the views, and init reads the
 * Live from the intent, adds the ChatFragment and logs entry to the server; for status "0" it
 * starts playback and a one-second timer after a delay. The timer samples the play position,
 * re-seeks after a player error, and posts messages to mHandler that pause for a network prompt or
 * resume playback. handleQuestion fetches a question group and caches its questions and answers in
 * the local database; showQuestions and setQuestion then page through them in a popup, and
 * questionEnd shows the results and submits the answers. onDestroy stops the timer, the player and
 * pending messages, and logs the exit.
 */
package com.valvivo.ieepteacher.business_modules.live.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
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
import com.valvivo.ieepteacher.business_modules.live.LiveViewModel;
import com.valvivo.ieepteacher.business_modules.live.MediaController;
import com.valvivo.ieepteacher.business_modules.live.MyLinearLayout;
import com.valvivo.ieepteacher.business_modules.live.adapter.AnswerAdapter;
import com.valvivo.ieepteacher.business_modules.live.adapter.ResultAdapter;
import com.valvivo.ieepteacher.business_modules.live.entity.Answer;
import com.valvivo.ieepteacher.business_modules.live.entity.Chat;
import com.valvivo.ieepteacher.business_modules.live.entity.Live;
import com.valvivo.ieepteacher.business_modules.live.entity.Question;
import com.valvivo.ieepteacher.business_modules.live.entity.QuestionGroup;
import com.valvivo.ieepteacher.business_modules.live.fragment.ChatFragment;
import com.valvivo.ieepteacher.business_modules.live.interfaces.OnDataContactListener;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.XUtils3DbHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public class LiveReViewActivity extends BaseActivity {

    private static final String TAG = "LiveReViewActivity";

    /**
     * Used only to retry the entry log. onDestroy sets it to null, so a failed reply that arrives
     * afterwards schedules no further retry.
     */
    private Handler handler = new Handler();
    /**
     * On any non-zero code it re-sends the entry log 5000 ms later with itself as the listener, so
     * retries repeat every five seconds until a code of 0 comes back or handler is cleared.
     */
    OnAppRequestListener onAppRequestListener = new OnAppRequestListener() {
        @Override
        public void onAppRequest(int code, String message, Object response) {
            if (code == 0) {
                UtilsLog.e(TAG, "记录进入回放 ok");
            } else {
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            UtilsLog.e(TAG, "记录进入回放fail，重新执行");
                            LiveViewModel.getInstance().showReviewLogEnter(liveInfo.getShow_id() + "",
                                    onAppRequestListener);
                        }
                    }, 5000);
                }


            }
        }
    };
    /**
     * Overlay over the chat area; it is hidden once ChatFragment reports that its comments are
     * ready.
     */
    private LoadingControlView loadingControlView;
    private MyLinearLayout layoutLive;
    private ImageView ivBack;
    private TextView tvVisitors;
    /**
     * Copied from the Live in init. "0" selects the replay URL and starts playback; "1" selects
     * the live view URL in playVideo.
     */
    private String status;
    /**
     * Last position sampled by the timer task while playing. The error listener copies it into
     * seekToPosition so a retry can resume there.
     */
    private long currentPosition;

    private PLVideoTextureView mVideoView;

    /**
     * fullScreenWindow receives mVideoView in full screen. smallWindow is the view's original
     * parent, captured in onCreate. smallControlView is re-added alongside the video when
     * returning to the small window.
     */
    private FrameLayout fullScreenWindow;
    private FrameLayout smallWindow;
    private FrameLayout smallControlView;
    private FrameLayout chatContainer;
    private MediaController mMediaController;

    /**
     * Also serves as a first-call flag in playVideo: options, controller and listeners are set up
     * only while it is null, and later calls only reset the path and start.
     */
    private AVOptions videoOptions;

    private Live liveInfo;
    /**
     * The fragment's own list, obtained in init, so insertComment's add shows up once the
     * fragment's refreshUI runs.
     */
    private ArrayList<Chat> mChatDatas;

    private TextView tvRoomStatus;
    private String playurl;

    /**
     * Links ChatFragment back to this activity: it hides the chat loading overlay, and it hands
     * typed comments to createAndSendComment.
     */
    private OnDataContactListener mOnDataContactListener = new OnDataContactListener() {
        @Override
        public void onCommentsReady() {
            loadingControlView.setVisibility(View.GONE);
        }

        @Override
        public void onCommentSend(String comment) {
            createAndSendComment(comment);
        }
    };

    ImageView iv_question;
    /**
     * Set once in init from the show's age. quitFullScreen checks it again, because it makes the
     * quiz button visible before re-hiding it.
     */
    boolean hide_btn_question;
    TextView tv_result_desc;
    private ListView lvResult;
    private TextView tvResultScore;
    private PopupWindow mPopupWindow;
    private View questionLayout;
    private Button btnLeft;
    private Button btnCenter;
    private Button btnRight;
    private View layoutResult;
    private TextView tvQuestionTab;
    private ListView lvAnswers;
    private TextView tvQuestion;
    private Button btnResult;

    private AnswerAdapter mAnswerAdapter;
    /**
     * currentGroup records the group last fetched. currentQuestion is the index into the question
     * list that setQuestion renders; navigation buttons move it by one, and questionEnd resets it
     * to 0.
     */
    int currentGroup = 0;
    int currentQuestion = 0;
    private boolean hasAnswered;
    /**
     * Answers of the question currently shown, loaded by setQuestion. The adapter edits their
     * checked flags, and saveCurrentAnswer writes them back and builds the user answer string from
     * them.
     */
    private List<Answer> answerList = new ArrayList<>();
    /**
     * Set by the zoom listener, so the next showQuestions inflates a fresh question layout after
     * the video has moved between windows.
     */
    private boolean needResetQuestion;
    /**
     * Buffering and message overlay for the video. playVideo shows it with mode 1, while the error
     * path and the network prompt use mode 2 with clickable text.
     */
    private MyLoadingLayout loadingLayout;
    /**
     * Preparation finished, so the buffering overlay is hidden.
     */
    private PLMediaPlayer.OnPreparedListener mOnPreparedListener = new PLMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(PLMediaPlayer mp) {
            UtilsLog.e(TAG, "onPrepared");
            loadingLayout.setVisibility(View.GONE);

        }
    };

    /**
     * When the replay ends, a toast is shown and the quiz for group 0 is opened.
     */
    private PLMediaPlayer.OnCompletionListener mOnCompletionListener = new PLMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(PLMediaPlayer mp) {
            showToast("播放结束！");
            handleQuestion(0);
        }
    };

    /*
 * 定义监听播放出错的接口实例及实现
 */
    private PLMediaPlayer.OnErrorListener mOnErrorListener = new PLMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(PLMediaPlayer mp, int errorCode) {
            // The switch only logs. Every code, including unknown ones, then takes the same retry
            // path below.
            switch (errorCode) {
                case -2:
                    UtilsLog.e(TAG, "Invalid URL !");
                    break;
                case -875574520:
                    UtilsLog.e(TAG, "404 resource not found !");
                    break;
                case -111:
                    UtilsLog.e(TAG, "Connection refused !");
                    break;
                case -110:
                    UtilsLog.e(TAG, "Connection timeout !");
                    break;
                case -541478725:
                    UtilsLog.e(TAG, "Empty playlist !");
                    break;
                case -11:
                    UtilsLog.e(TAG, "Stream disconnected !");
                    break;
                case -5:
                    UtilsLog.e(TAG, "Network IO Error !");
                    break;
                case -825242872:
                    UtilsLog.e(TAG, "Unauthorized Error !");
                    break;
                case -2001:
                    UtilsLog.e(TAG, "Prepare timeout !");
                    break;
                case -2002:
                    UtilsLog.e(TAG, "Read frame timeout !");
                    break;
                case -1:
                default:
                    UtilsLog.e(TAG, "unknown error !");
                    break;
            }
            // Marks a pending seek to the last sampled position. The timer task performs it once
            // the restarted playback reports playing, so a retry resumes near the failure point
            // rather than at the start.
            needSeekTo = true;
            seekToPosition = currentPosition;
            loadingLayout.showView(2, "网络异常,点击重试");
            // The retry listener removes itself after one tap, so later taps on the overlay do not
            // restart playback again.
            loadingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVideo();
                    loadingLayout.setOnClickListener(null);
                }
            });
            // Returning true tells the player that the error has been handled here.
            return true;
        }
    };


    private PLMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = new PLMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(PLMediaPlayer plMediaPlayer, int width, int height) {
            Log.d(TAG, "onVideoSizeChanged: " + width + "," + height);
        }
    };


    /**
     * Toggled by the zoom listener and by quitFullScreen. onBackPressed reads it to decide whether
     * back leaves the screen.
     */
    private boolean isFullScreen = false;

    /**
     * Toggles between windows: it moves the video into fullScreenWindow and asks for landscape, or
     * hands off to quitFullScreen to go back.
     */
    private View.OnClickListener mZoomListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UtilsLog.e(TAG, "mZoomListener");
            needResetQuestion = true;
            if (!isFullScreen) {
                // removeAllViews on smallWindow also detaches smallControlView. resetSmallWindow
                // re-adds both later.
                smallWindow.removeAllViews();
                fullScreenWindow.addView(mVideoView);
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                // The controller is reattached 200 ms after the orientation request, using a new
                // Handler that is separate from mHandler.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mVideoView.setMediaController(mMediaController);
                    }
                }, 200);

                isFullScreen = true;
                // The quiz button is hidden in full screen. quitFullScreen shows it again unless
                // hide_btn_question is set.
                iv_question.setVisibility(View.INVISIBLE);
            } else {
                quitFullScreen();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");
        // On KitKat and later the status bar is made translucent, and the tint manager paints the
        // status and navigation bars half transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setTintColor(getResources().getColor(R.color.half_transparent));
        // Keeps the screen on while this activity is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        setContentView(R.layout.activity_live_review);
        loadingControlView = (LoadingControlView) findViewById(R.id.loadingControlView);
        layoutLive = (MyLinearLayout) findViewById(R.id.rlayout_live);
        mVideoView = (PLVideoTextureView) findViewById(R.id.VideoView);
        ivBack = (ImageView) findViewById(R.id.iv_live_back);
        tvVisitors = (TextView) findViewById(R.id.tv_live_visitors);

        fullScreenWindow = (FrameLayout) findViewById(R.id.fullscreenwindow);
        smallControlView = (FrameLayout) findViewById(R.id.small_window_controll);

        chatContainer = (FrameLayout) findViewById(R.id.fragment_container);
        tvRoomStatus = (TextView) findViewById(R.id.tv_live_roomstatus);
        iv_question = (ImageView) findViewById(R.id.iv_live_question);
        // Captured before any move, so it stays the small-window container that resetSmallWindow
        // re-adds the video to.
        smallWindow = (FrameLayout) mVideoView.getParent();
        init();
    }

    private void init() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        iv_question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShowQuestion();
            }
        });
        // The Live passed under the "live" extra. The rest of the activity dereferences it without
        // further checks.
        liveInfo = (Live) getIntent().getSerializableExtra("live");
        // Shows dated more than 30 days back lose the quiz button, except the show whose id is
        // "39". For example, 31 days with id "12" hides it, while 31 days with id "39" keeps it.
        if (liveInfo.daysBetweenToday() > 30) {
            if (!liveInfo.getShow_id().equals("39")) {
                hide_btn_question = true;
            }
        }
        if (hide_btn_question) {
            iv_question.setVisibility(View.INVISIBLE);

        }
        loadingControlView.setData("努力加载中...", R.drawable.common_loading_anim);
        tvVisitors.setText(liveInfo.getViewer_cnt() + "次观看");
        // Reports one more viewer to the server, with no listener for the result.
        LiveViewModel.getInstance().showUpdateViewerCnt(liveInfo.getShow_id(), 1, null);
        FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
        ChatFragment chatFragment = new ChatFragment();
        // This fragment is later fetched as getFragments().get(0) by resetSmallWindow and
        // insertComment, so it must stay the first fragment.
        trx.add(R.id.fragment_container, chatFragment)
                .show(chatFragment)
                .commitAllowingStateLoss();
        chatFragment.setOnDataContactListener(mOnDataContactListener);
        mChatDatas = chatFragment.getChatDatas();
        status = liveInfo.getStatus();
        loadingLayout = new MyLoadingLayout(this);

        // Playback starts only for status "0". For other statuses the chat is shown, but no video
        // or timer is started here.
        if ("0".equals(status)) {
            UtilsLog.e(TAG, "video start 回放，直接开播");
            // Posted on mHandler, so onDestroy drops it if the user leaves within that second.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The overlay is bound to the video view and used as its buffering indicator
                    // before the first play, so buffering shows from the start. The timer then
                    // begins sampling.
                    loadingLayout.bindView(mVideoView, "");
                    mVideoView.setBufferingIndicator(loadingLayout);
                    playVideo();
                    startTimer();

                }
            }, 1000);

            chatFragment.setReview();
        }

        // Logs entry to the replay. A failure is retried every five seconds by
        // onAppRequestListener.
        LiveViewModel.getInstance().showReviewLogEnter(liveInfo.getShow_id() + "",
                onAppRequestListener);

    }


    /**
     * Pauses any playback and fetches question group 0. The button always opens group 0.
     */
    void onShowQuestion() {
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
        }
        handleQuestion(0);

    }

    /**
     * The first call configures options, controller and listeners. Later calls, for example from
     * the error retry, reuse them and only set the path again and start.
     */
    private void playVideo() {
        if (videoOptions == null) {
            videoOptions = new AVOptions();

            int isLiveStreaming = 0;
            UtilsLog.e(TAG, "status = " + status);
            // Status "1" plays the live view URL as a live stream, and status "0" plays the replay
            // URL. For any other status playurl keeps its previous value.
            if ("1".equals(status)) {
                playurl = liveInfo.getView_url();
                isLiveStreaming = 1;
            } else if ("0".equals(status)) {
                playurl = liveInfo.getReplay_url();
                isLiveStreaming = 0;

                // A missing or empty replay URL falls back to a fixed address.
                if (playurl == null || "".equals(playurl)) {
                    playurl = "http://video.example/lvFp81E3m1Qd-m3vXfEq29Tw28CX";
                }
            }
            // Both timeouts are 10 * 1000 = 10000 ms.
            videoOptions.setInteger("timeout", 10 * 1000);
            videoOptions.setInteger("get-av-frame-timeout", 10 * 1000);
            videoOptions.setInteger("live-streaming", isLiveStreaming);
            if (isLiveStreaming == 1) {
                // Delay optimisation is turned on only for live streams.
                videoOptions.setInteger("delay-optimization", 1);
            }
            // The decoder setting comes from the "mediaCodec" extra, which defaults to 0 when
            // absent.
            int codec = getIntent().getIntExtra("mediaCodec", 0);
            videoOptions.setInteger("mediacodec", codec);
            videoOptions.setInteger("start-on-prepared", 0);
            mVideoView.setAVOptions(videoOptions);
            // The controller's third argument tells it whether the stream is live. Its zoom button
            // drives mZoomListener.
            mMediaController = new MediaController(this, false, isLiveStreaming == 1);
            mVideoView.setMediaController(mMediaController);
            mMediaController.setZoomListener(mZoomListener);
            mVideoView.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
            mVideoView.setOnCompletionListener(mOnCompletionListener);
            mVideoView.setOnErrorListener(mOnErrorListener);
            mVideoView.setOnPreparedListener(mOnPreparedListener);

        }

        // Every call sets the path, starts playback and shows the overlay in mode 1, which
        // onPrepared later hides.
        mVideoView.setVideoPath(playurl);
        mVideoView.start();
        loadingLayout.showView(1, "");
    }



    /**
     * Resets hasAnswered, records the group, and drops the local Question and Answer tables so
     * that only the freshly fetched group is cached. A drop failure is only printed.
     */
    private void handleQuestion(int group) {
        hasAnswered = false;
        currentGroup = group;

        try {
            XUtils3DbHelper.getDB().dropTable(Question.class);
            XUtils3DbHelper.getDB().dropTable(Answer.class);
        } catch (DbException e) {
            e.printStackTrace();
        }

        // The reply is handled through AsyncRefreshUIHelper with this activity, and only code 0 is
        // treated as success.
        LiveViewModel.getInstance().showQuestionGetlist(liveInfo.getShow_id(), group + "",
                new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, String message, final Object data) {
                AsyncRefreshUIHelper.asyncRefresh(LiveReViewActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context context) {
                        if (code == 0) {
                            QuestionGroup questionGroup = (QuestionGroup) data;
                            List<Question> questions = questionGroup.getQuestion();
                            List<Answer> answers = questionGroup.getAnswer();
                            // Save failures are logged, and processing continues with the
                            // in-memory lists.
                            try {
                                XUtils3DbHelper.getDB().save(questions);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "save Question DbException:" + e.getMessage());
                            }
                            try {
                                XUtils3DbHelper.getDB().save(answers);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "save answer DbException:" + e.getMessage());
                            }
                            // Each character of a saved user_answers string is one answer number,
                            // and the matching Answer row is marked checked. For example, "AC" on
                            // question 7 updates rows (7,"A") and (7,"C").
                            KeyValue checked = new KeyValue("checked", true);
                            for (int j = 0; j < questions.size(); j++) {
                                String userAnswer = questions.get(j).getUser_answers();
                                if (userAnswer != null && !"".equals(userAnswer)) {
                                    String qid = questions.get(j).getQuestion_id();

                                    for (int k = 0; k < userAnswer.length(); k++) {
                                        WhereBuilder whereBuilder = WhereBuilder.b("question_id", "=", qid);
                                        char c = userAnswer.charAt(k);
                                        whereBuilder.and("answer_num", "=", c + "");
                                        try {
                                            XUtils3DbHelper.getDB().update(Answer.class, whereBuilder, checked);
                                        } catch (DbException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // A non-empty list opens the quiz popup. Otherwise a toast says that
                            // this replay has no questions set.
                            if (questions != null && questions.size() > 0) {
                                showQuestions(questions);
                            } else {
                                showToastLong("这场回播没有设置问题");
                            }
                        } else {
                            // A failed fetch is only logged, and no popup opens.
                            Log.e(TAG, "获取问题失败");
                        }
                    }
                });

            }
        });

    }

    /**
     * Renders the question at currentQuestion: its text, its type label, a done marker, its
     * answers from the database, and the navigation buttons for its position.
     */
    private void setQuestion(final List<Question> questions) {
        final Question q = questions.get(currentQuestion);
        String type = null;
        // Type "1" is labelled single choice and type "2" multiple choice. The label is coloured
        // blue inside the parentheses.
        if ("1".equals(q.getQuestion_type())) {
            type = "单选";
        } else if ("2".equals(q.getQuestion_type())) {
            type = "多选";
        }
        SpannableStringBuilder style = new SpannableStringBuilder(type);
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), 0, type.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The numbering is 1-based, so index 0 displays as "1.".
        tvQuestion.setText((currentQuestion + 1) + "." + q.getContent() + " (");
        tvQuestion.append(style);
        tvQuestion.append(")");

        // A question counts as answered when its user_answers is non-empty. A red done marker is
        // then appended after the type.
        hasAnswered = q.getUser_answers() != null && !"".equals(q.getUser_answers());
        if (hasAnswered) {
            SpannableStringBuilder doneStyle = new SpannableStringBuilder("<已完成>");
            doneStyle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.maincolor_red)), 0, "<已完成>".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvQuestion.append(doneStyle);
        }

        // Answers are read back from the database ordered by answer_num, so the checked flags set
        // in handleQuestion or saveCurrentAnswer appear. On DbException, answerList keeps its
        // previous contents.
        try {
            answerList = XUtils3DbHelper.getDB().selector(Answer.class)
                    .where("question_id", "=", q.getQuestion_id())
                    .orderBy("answer_num").findAll();
        } catch (DbException e) {
            e.printStackTrace();
            Log.e(TAG, "get answer list DbException:" + e.getMessage());
        }
        // A new adapter is created for each question, in review mode.
        mAnswerAdapter = new AnswerAdapter(this, answerList, false);


        lvAnswers.setAdapter(mAnswerAdapter);
        mAnswerAdapter.setQuestion(q);
        mAnswerAdapter.is_review = true;

        // Picks the buttons by position. With 3 questions, index 0 shows a centre "next" button,
        // index 1 shows left and right with "next", and index 2 shows left and right with
        // "finish". A single question gets a centre "finish" button.
        if (currentQuestion == questions.size() - 1) {
            if (currentQuestion == 0) {
                btnCenter.setVisibility(View.VISIBLE);
                btnLeft.setVisibility(View.GONE);
                btnRight.setVisibility(View.GONE);
                btnCenter.setText("完成");
                btnCenter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each button saves the current selections before changing the index, so
                        // the question being left keeps its answers.
                        saveCurrentAnswer(questions);
                        questionEnd(questions);
                    }
                });
            } else {
                btnCenter.setVisibility(View.GONE);
                btnLeft.setVisibility(View.VISIBLE);
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setText("完成");
                btnRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveCurrentAnswer(questions);
                        questionEnd(questions);
                    }
                });
                // The back button's label is not set here; it keeps the text from the layout.
                btnLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveCurrentAnswer(questions);
                        currentQuestion--;
                        setQuestion(questions);
                    }
                });
            }
        } else {
            if (currentQuestion == 0) {
                btnCenter.setVisibility(View.VISIBLE);
                btnLeft.setVisibility(View.GONE);
                btnRight.setVisibility(View.GONE);
                btnCenter.setText("下一题");
                btnCenter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveCurrentAnswer(questions);
                        currentQuestion++;
                        setQuestion(questions);
                    }
                });
            } else {
                btnCenter.setVisibility(View.GONE);
                btnLeft.setVisibility(View.VISIBLE);
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setText("下一题");
                btnRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveCurrentAnswer(questions);
                        currentQuestion++;
                        setQuestion(questions);
                    }
                });
                btnLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveCurrentAnswer(questions);
                        currentQuestion--;
                        setQuestion(questions);
                    }
                });
            }
        }
    }

    /**
     * Resets the index and hides the question popup. It shows the results from the local answers,
     * then submits all answers and fills in the reward when the reply succeeds.
     */
    private void questionEnd(List<Question> questions) {
        currentQuestion = 0;
        hidePopWindow();
        // showResult runs before the submit, which ensures that tvResultScore and lvResult exist
        // when setScoreResult uses them.
        showResult(questions);
        LiveViewModel.getInstance().showQuestionCommitV2(liveInfo.getShow_id(), "1",
                getAnswerListString(questions),
                new OnAppRequestListener() {
                    @Override
                    public void onAppRequest(final int code, final String message, final Object data) {
                        AsyncRefreshUIHelper.asyncRefresh(LiveReViewActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                            @Override
                            public void onRefresh(Context context) {
                                if (code == 0) {
                                    // On success the reply data is read as the reward amount
                                    // string.
                                    String money = (String) data;
                                    setScoreResult(money, questions);
                                } else {
                                    showToast(message);
                                    Log.e(TAG, "分组提交失败:" + message);
                                }
                            }
                        });
                    }
                });

    }

    /**
     * Builds the submission JSON by string concatenation: question_id is written unquoted and
     * user_answers quoted. For example, ids 5 and 6 with "A" and "" give
     * [{"question_id":5,"user_answers":"A"},{"question_id":6,"user_answers":""}]. An empty list
     * gives "[]".
     */
    private String getAnswerListString(List<Question> questions) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < questions.size(); i++) {
            Question q = questions.get(i);
            String json = "{\"question_id\":" + q.getQuestion_id() + ",\"user_answers\":\"" + q.getUser_answers() + "\"}";
            sb.append(json);
            if (i != questions.size() - 1) {
                sb.append(",");
            }
        }
        sb.append("]");
        UtilsLog.e(TAG, "json = " + sb);
        return sb.toString();
    }

    /**
     * Persists the answer flags, then joins the answer_num of every checked answer in list order,
     * which is answer_num order. The result is stored on the current question in memory and in the
     * database. For example, checked B and D give "BD", and nothing checked gives "".
     */
    private void saveCurrentAnswer(List<Question> questions) {
        try {
            XUtils3DbHelper.getDB().saveOrUpdate(answerList);
        } catch (DbException e) {
            e.printStackTrace();
            Log.e(TAG, "save answer list DbException:" + e.getMessage());
        }
        StringBuilder userAnswer = new StringBuilder();
        for (int i = 0; i < answerList.size(); i++) {
            Answer answer = answerList.get(i);
            if (answer.isChecked()) {
                userAnswer.append(answer.getAnswer_num());
            }
        }
        Question q = questions.get(currentQuestion);
        q.setUser_answers(userAnswer.toString());
        try {
            XUtils3DbHelper.getDB().saveOrUpdate(q);
        } catch (DbException e) {
            e.printStackTrace();
            Log.e(TAG, "save user answer DbException:" + e.getMessage());
        }
    }

    /**
     * If the stored "reward_contents" text contains "积分", the reward is worded as points;
     * otherwise it is worded as a red-envelope amount. Then the per-question result list is
     * filled.
     */
    private void setScoreResult(String money, List<Question> finalQuestions) {
        String title = SharedPreferencesHelper.getInstance(AppContext.getInstance()).getString("reward_contents", null);
        if (title != null && title.contains("积分")) {
            tvResultScore.setText(" 恭喜你获得了" + money + "积分 ");
        } else {
            tvResultScore.setText(" 恭喜你获得了" + money + "元红包 ");
        }

        ResultAdapter resultAdapter = new ResultAdapter(LiveReViewActivity.this, finalQuestions);
        lvResult.setAdapter(resultAdapter);
    }

    /**
     * The video is removed from fullScreenWindow before resetSmallWindow adds it back, since
     * Android refuses to add a view that still has a parent. Portrait is requested only if it is
     * not already set.
     */
    private void quitFullScreen() {
        fullScreenWindow.removeAllViews();
        resetSmallWindow();
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mVideoView.setMediaController(mMediaController);
            }
        }, 200);
        isFullScreen = false;
        // The quiz button is made visible, then hidden again when the show is exempt from the
        // quiz.
        iv_question.setVisibility(View.VISIBLE);
        if (hide_btn_question) {
            iv_question.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The video is added before the controls, so the controls sit above it in the small window.
     * The first fragment, the chat, is then refreshed.
     */
    public void resetSmallWindow() {
        smallWindow.addView(mVideoView);
        smallWindow.addView(smallControlView);
        ((ChatFragment) getSupportFragmentManager().getFragments().get(0)).refreshUI();
    }

    /**
     * Pauses playback. The question layout is inflated on the first call, or again after a window
     * move, with tvQuestion added as the answer list's header.
     */
    public void showQuestions(List<Question> questions) {
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
        }
        if (questionLayout == null || needResetQuestion) {
            questionLayout = View.inflate(this, R.layout.dialog_live_question, null);
            tvQuestionTab = (TextView) questionLayout.findViewById(R.id.tv_live_question_tab);
            lvAnswers = (ListView) questionLayout.findViewById(R.id.lv_live_question_answers);
            tvQuestion = new TextView(this);
            lvAnswers.addHeaderView(tvQuestion);
            btnCenter = (Button) questionLayout.findViewById(R.id.btn_live_question_center);
            btnLeft = (Button) questionLayout.findViewById(R.id.btn_live_question_left);
            btnRight = (Button) questionLayout.findViewById(R.id.btn_live_question_right);
            needResetQuestion = false;
            tvQuestionTab.setText("课题环节");
            TextView tv_min = (TextView) questionLayout.findViewById(R.id.tv_live_question_minute);
            TextView tv_sp = (TextView) questionLayout.findViewById(R.id.textView);
            TextView tv_sec = (TextView) questionLayout.findViewById(R.id.tv_live_question_second);
            // The minute and second views and the separator between them are hidden in this review
            // quiz.
            tv_min.setVisibility(View.INVISIBLE);
            tv_sp.setVisibility(View.INVISIBLE);
            tv_sec.setVisibility(View.INVISIBLE);

        }
        mPopupWindow = getPopupWindow(1);
        mPopupWindow.setContentView(questionLayout);
        // The popup is shown centred over the live layout.
        mPopupWindow.showAtLocation(layoutLive, Gravity.CENTER, 0, 0);
        mPopupWindow.update();
        // This overrides the tab text set during inflation on every show.
        tvQuestionTab.setText("              课题回答环节");
        setQuestion(questions);

    }

    /**
     * The result layout and its counts are built only while layoutResult is null. The close button
     * clears it, so the next quiz rebuilds and recounts.
     */
    public void showResult(final List<Question> questions) {
        if (layoutResult == null) {
            layoutResult = View.inflate(this, R.layout.dialog_live_result, null);
            View layoutResultHeader = View.inflate(this, R.layout.block_live_result_header, null);
            tvResultScore = (TextView) layoutResultHeader.findViewById(R.id.tv_live_result_title);
            lvResult = (ListView) layoutResult.findViewById(R.id.lv_live_result);
            lvResult.addHeaderView(layoutResultHeader);
            btnResult = (Button) layoutResult.findViewById(R.id.btn_live_question_center);
            btnResult.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hidePopWindow();
                    layoutResult = null;
                }
            });
            tv_result_desc = (TextView) layoutResult.findViewById(R.id.tv_result_desc);
            int correct_count = 0;
            for (Question question : questions) {
                // A question counts as correct only when its correct answers string equals the
                // user's string exactly. For example, with correct answers "AB", the answer "AB"
                // matches, but "BA" or "A" do not.
                if (question.getCorrect_answers().equals(question.getUser_answers())) {
                    correct_count++;
                }
            }
            int wrong_count = questions.size() - correct_count;
            // The HTML template colours both counts. For example, 5 questions with 3 correct read
            // 3 right and 2 wrong.
            String mask = "答对了 <font color='#284767'>%d</font> 道题目!<br><br>答错了 <font color='#ae2c2e'>%d</font> 道题目!<br><br>";
            String text = String.format(mask, correct_count, wrong_count);
            tv_result_desc.setText(Html.fromHtml(text));
        }
        mPopupWindow = getPopupWindow(1);
        mPopupWindow.setContentView(layoutResult);
        mPopupWindow.showAtLocation(layoutLive, Gravity.CENTER, 0, 0);
        mPopupWindow.update();

    }

    /**
     * Sends the comment to the server and inserts it locally at once under the nickname "我",
     * without waiting for the reply. A failure only shows the server message as a toast.
     */
    private void createAndSendComment(String comment) {
        Chat chat = new Chat();
        SharedPreferencesHelper.getAccount();
        LiveViewModel.getInstance().showMessageSend(liveInfo.getShow_id(), comment, new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, final String message, Object data) {
                AsyncRefreshUIHelper.asyncRefresh(LiveReViewActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context context) {
                        if (code != 0) {
                            showToast(message);

                        }
                    }
                });
            }
        });
        chat.setNickname("我");
        chat.setContents(comment);
        insertComment(chat);
    }

    /**
     * New comments go to index 0 of the fragment's list, so the newest appears first. The fragment
     * is then refreshed.
     */
    private void insertComment(Chat chat) {
        mChatDatas.add(0, chat);
        ((ChatFragment) getSupportFragmentManager().getFragments().get(0)).refreshUI();
    }

    /**
     * Runs on the Timer's own thread once per second. It samples the position, performs any
     * pending seek, and drives the network prompt state.
     */
    TimerTask task = new TimerTask() {
        public void run() {
            //execute the task
            if (mVideoView.isPlaying()) {
                currentPosition = mVideoView.getCurrentPosition();
                UtilsLog.e(TAG, "currentPosition =" + currentPosition);
            }
            // The seek waits until the retried playback reports playing, and the flag is cleared
            // so it happens once.
            if (needSeekTo && mVideoView.isPlaying()) {
                mVideoView.seekTo(seekToPosition);
                needSeekTo = false;
            }

            // allowPlay -1 means not yet asked, 0 means prompt shown and paused, and 1 means the
            // user chose to continue. When playing at -1 and checkNetwork returns 2, the state
            // moves to 0 and message 291 is posted. At 0, a return of 1 moves it back to -1 and
            // posts message 1110. At 1 no further checks run.
            if (mVideoView.isPlaying()) {
                if (allowPlay == -1) {
                    if (AppUtil.checkNetwork(AppContext.getInstance()) == 2) {
                        allowPlay = 0;
                        mHandler.sendEmptyMessage(291);
                    }
                }
            }
            if (allowPlay == 0) {
                if (AppUtil.checkNetwork(AppContext.getInstance()) == 1) {
                    allowPlay = -1;
                    mHandler.sendEmptyMessage(1110);
                }
            }
        }
    };

    /**
     * A Timer can run only once. stopTimer cancels it and clears it, after which startTimer does
     * nothing.
     */
    Timer timer = new Timer();


    /**
     * Created on the main thread, so view work posted from the timer thread runs here. Message
     * 1110 resumes playback and message 291 pauses it and shows the mobile-network prompt.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1110:
                    // The null check covers messages that arrive after onDestroy has cleared
                    // mVideoView.
                    if (mVideoView != null) {
                        mVideoView.start();
                        mVideoView.setVisibility(View.VISIBLE);
                        loadingLayout.setVisibility(View.GONE);
                    }
                    break;
                case 291:
                    mVideoView.pause();
                    mVideoView.setVisibility(View.INVISIBLE);
                    String str = "您当前正在使用移动网络，继续可能产生流量费用\n点击继续";
                    // The span colours the text from "点击继续" (tap to continue) to the end in blue.
                    int indexOfStart = str.indexOf("点击继续");
                    SpannableStringBuilder style = new SpannableStringBuilder(str);
                    style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), indexOfStart, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    loadingLayout.showView(2, style);
                    // A tap sets allowPlay to 1 so the timer stops prompting, resumes playback,
                    // and removes this listener so it fires once.
                    loadingLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            allowPlay = 1;
                            mVideoView.start();
                            mVideoView.setVisibility(View.VISIBLE);
                            loadingLayout.setVisibility(View.GONE);
                            loadingLayout.setOnClickListener(null);
                        }
                    });
                    break;
            }
        }
    };

    /**
     * The play-permission state read and written by the timer task, mHandler and onResume; it
     * starts at -1.
     */
    private int allowPlay = -1;

    /**
     * The task runs with no initial delay and a 1000 ms period. It is started from init's delayed
     * runnable.
     */
    private void startTimer() {
        if (timer != null) {
            timer.schedule(task, 0, 1000);
        }

    }

    /**
     * Cancels both the timer and the task and clears them, so startTimer and any later checks see
     * null.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Set by the error listener and consumed by the timer task once playback resumes.
     */
    private boolean needSeekTo;
    private long seekToPosition;

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is paused whenever the activity leaves the foreground. onResume restarts it
        // unless the network prompt is holding it.
        mVideoView.pause();
        Log.e(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the mobile-network prompt holds playback, only the user's tap (or wifi) starts it.
        if (allowPlay != 0) {
            mVideoView.start();
        }
        Log.e(TAG, "onResume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        // The timer goes first, so no tick finds the video view already cleared.
        stopTimer();
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView = null;
        }
        // Drops pending 291/1110 messages and a delayed start so none arrive after the activity is
        // gone.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        // Clearing this makes the entry-log listener skip any further retry.
        handler = null;
        // Logs the exit from the replay, with no listener for the result.
        LiveViewModel.getInstance().showReviewLogExit(liveInfo.getShow_id() + "", null);

    }


    /**
     * onBackPressed（返回键监听）
     *
     */
    @Override
    public void onBackPressed() {
        Log.e(TAG, "onBackPressed");
        // In full screen, back returns to the small window instead of leaving the activity.
        if (isFullScreen) {
            quitFullScreen();
        } else {
            super.onBackPressed();
        }
    }
}
