/*
 * Shows a paged class news feed in a RecyclerView, with pull-to-refresh, loading of more pages
 * when scrolled to the bottom, and a banner counting children who did not log in last week. The
 * paging cursor nextId starts at -1 for the first page and is replaced by each successful
 * response; a value of 0 stops further loading. mHasRequested blocks overlapping page loads. The
 * adapter is given this fragment so that the comment methods here can be reached from list items.
 * Those methods show a reply box and a reply/delete selector in popups taken from
 * BaseActivity.getPopupWindow(2). Both popups are stored in mPopupWindow, so the most recently
 * shown one is the one that gets dismissed.
 */
package com.valvivo.ieepteacher.business_modules.myclass.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.net.OnAppRequestListenerFriend;
import com.valvivo.core.widget.LoadingControlView;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.myclass.ClassViewModel;
import com.valvivo.ieepteacher.business_modules.myclass.HidingScrollListener;
import com.valvivo.ieepteacher.business_modules.myclass.adaper.ClassNewsAdapter;
import com.valvivo.ieepteacher.business_modules.myclass.entity.ClassNew;
import com.valvivo.ieepteacher.business_modules.myclass.entity.Comment;
import com.valvivo.ieepteacher.business_modules.myclass.entity.NoLogon;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.entity.Account;
import com.valvivo.ieepteacher.common.fragment.BaseFragment;
import com.valvivo.ieepteacher.util.WebViewUtil;
import com.valvivo.ieepteacher.widget.MyReplyLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClassNewsFragment extends BaseFragment {
    /**
     * -1 means "first page": the next successful response clears the list before adding rows.
     * After a success it holds the cursor the server returned, and 0 makes onLoadMore stop with a
     * "no more" toast.
     */
    private int nextId = -1;//HTTP请求参数
    private LoadingControlView loadingControlView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ClassNewsAdapter mAdapter;
    private RecyclerView mRecyclerView;
    //数据源
    private ArrayList<ClassNew> news;
    //请求HTTP标志位
    private boolean mHasRequested;
    private PopupWindow mPopupWindow;
    /**
     * Created on the first showEditFrame call and reused afterwards. clearEditText depends on it
     * already existing.
     */
    private MyReplyLayout layoutReply;
    //输入框正在编辑的评论
    private Comment editComment;
    /**
     * Inflated once by showSelector and reused. Only its reply and delete listeners are replaced
     * on each call.
     */
    private View layoutSelector;
    private Button btnReply;
    private Button btnDelete;
    private RelativeLayout layoutTip;
    private TextView tvTip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_class_news, container, false);
        loadingControlView = (LoadingControlView) view.findViewById(R.id.loadingControlView);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        layoutTip = (RelativeLayout) view.findViewById(R.id.rlayout_classnews_tip);
        tvTip = (TextView) view.findViewById(R.id.tv_classnews_tip);

        init();
        return view;
    }

    private void init() {
        loadingControlView.setData("努力加载中...", R.drawable.common_loading_anim);
        //设置布局管理器
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        //设置Adapter
        news = new ArrayList<>();
        mAdapter = new ClassNewsAdapter(getActivity(), news, this);
        mRecyclerView.setAdapter(mAdapter);
        //注册Scroll事件以侦测RecyclerView的滚动
        mRecyclerView.addOnScrollListener(mOnScrollListener);
        //延迟500ms隐藏自定义的footerView
        mRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapter.hideFooterView();
            }
        }, 500);

        swipeRefreshLayout.setColorScheme(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                UtilsLog.e("ClassNewsFragment", "onRefresh");
                // Resetting the cursor makes the response clear the current list, so the refresh
                // replaces the feed instead of appending to it.
                nextId = -1;
                getData();
            }
        });
        getData();
        // A separate request from the news load. Its result only changes the tip banner.
        getTip();
    }

    private void getTip() {
        ClassViewModel.getInstance().childNoLoginCnt(new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, final String message, final Object obj) {
                AsyncRefreshUIHelper.asyncRefresh(getActivity(), new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context context) {
                        if (code == 0) {
                            final List<NoLogon> list = (List<NoLogon>) obj;
                            // The banner stays hidden unless the first entry has a non-null count
                            // other than "0". For example, a count of "3" produces
                            // "上周没有登录的小朋友3人，点击查看明细".
                            if (list == null
                                    || list.size() == 0
                                    || list.get(0).getStucnt() == null
                                    || "0".equals(list.get(0).getStucnt())) {
                                layoutTip.setVisibility(View.GONE);
                            } else {
                                String fmt = "上周没有登录的小朋友" + list.get(0).getStucnt() + "人，点击查看明细";
                                tvTip.setText(fmt);
                                layoutTip.setVisibility(View.VISIBLE);

                                // The click listener is set again on each response so that it
                                // opens the url from that response's first entry.
                                layoutTip.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        WebViewUtil.getInstance().openWebBrowser(
                                                getActivity(), list.get(0).getUrl(), null);
                                    }
                                });
                            }
                        } else {
                            Log.e("ClassNewsFragment", "获取小朋友未登录信息失败");
                        }
                    }
                });
            }
        });
    }

    private void getData() {
        // The flag is raised before the request goes out, so scroll events that arrive while it is
        // pending cannot start a second load.
        mHasRequested = true;
        ClassViewModel.getInstance().getGroupTwitters(nextId, new OnAppRequestListenerFriend() {
            @Override
            public void onAppRequestFriend(final int code, final String message, final Object obj, final int nextid) {
                AsyncRefreshUIHelper.asyncRefresh(getActivity(), new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context context) {
                        if (code == 0) {
                            // nextId changes only further down, after the rows are added, so at
                            // this point it still tells whether this response is for the first
                            // page.
                            if (nextId == -1) {
                                news.clear();
                                mAdapter.notifyDataSetChanged();
                            }
                            ArrayList<ClassNew> temp = (ArrayList<ClassNew>) obj;
                            // An empty page adds nothing and shows the "no news yet" message. On a
                            // first-page load the list has already been emptied above.
                            if (temp == null || temp.size() == 0) {
                                loadingControlView.setData("暂无班级动态，快来发布第一条吧～", R.drawable.class_icon_news_nocontent, 1);
                            } else {
                                news.addAll((Collection<? extends ClassNew>) obj);
                                mAdapter.notifyDataSetChanged();
                                loadingControlView.setVisibility(View.GONE);
                            }
                            // The returned cursor is stored even when the page is empty, so a
                            // returned 0 ends further loading.
                            nextId = nextid;
                        } else {
                            ((BaseActivity) context).showToast(message);
                            loadingControlView.setVisibility(View.GONE);
                        }
                        // Cleanup for both outcomes: stop the spinner, allow the next load, and
                        // hide the footer shown by onLoadMore.
                        swipeRefreshLayout.setRefreshing(false);
                        mHasRequested = false;
                        mAdapter.hideFooterView();
                    }
                });
            }
        });
    }

    /**
     * Reloads the feed from the first page. The current rows stay until the response clears and
     * replaces them.
     */
    public void notifyNewsDataChanged() {
        nextId = -1;
        getData();
    }

    /**
     * Opens the reply box at the bottom of the screen. The reply layout and its listeners are
     * created only on the first call, so the comment being written and its target post are read
     * from editComment and the view tag, which are set on every call.
     */
    public void showEditFrame(final Comment comment, final ClassNew classNew, final String hint) {
        if (layoutReply == null) {
            layoutReply = new MyReplyLayout(getActivity());
            // Tapping the area outside the reply box hides the keyboard and dismisses whichever
            // popup is currently stored in mPopupWindow.
            View layoutOuter = layoutReply.findViewById(R.id.view_popup_outside);
            layoutOuter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    layoutReply.hideKeyboard();
                    mPopupWindow.dismiss();

                }
            });

            layoutReply.setOnReplyListener(new MyReplyLayout.OnReplyListener() {
                @Override
                public void onReply(String content) {
                    // The typed text is written into editComment, and the comment is handed to the
                    // adapter together with the post that showEditFrame stored as the view tag.
                    editComment.setContent(content);
                    ClassNew classNew = (ClassNew) layoutReply.getTag();
                    mAdapter.sendComment(editComment, classNew);
                }
            });
        }

        layoutReply.setTag(classNew);
        editComment = comment;
        // A popup is fetched again on every call and replaces mPopupWindow, so the outside-tap
        // handler and clearEditText act on this latest one.
        mPopupWindow = ((BaseActivity) getActivity()).
                getPopupWindow(2);
        mPopupWindow.setContentView(layoutReply);
        mPopupWindow.showAtLocation(
                mRecyclerView,
                Gravity.BOTTOM, 0, 0);
        mPopupWindow.update();

        // Visibility is restored here because clearEditText sets the reply box to GONE.
        layoutReply.setVisibility(View.VISIBLE);
        layoutReply.showKeyboard(hint);
    }

    /**
     * Must be called only after showEditFrame, which creates layoutReply and sets mPopupWindow.
     */
    public void clearEditText() {
        layoutReply.resetKeyboard();
        layoutReply.setVisibility(View.GONE);
        mPopupWindow.dismiss();
    }

    //--------------------------------------------------------------------------
    // 跟新闻列表点击评论功能对应的显示选择框方法
    public void showSelector(int pos, final ClassNew classNew) {
        // pos indexes the post's comment list. That comment is captured by the reply and delete
        // listeners set below.
        final Comment comment = classNew.getComments().get(pos);
        // The cancel listener does not depend on the comment, so it is attached only once, when
        // the selector is inflated.
        if (null == layoutSelector) {
            layoutSelector = View.inflate(
                    getActivity(), R.layout.block_class_news_commentclick, null);
            btnReply = (Button) layoutSelector.findViewById(R.id.btn_classnews_comment_reply);
            btnDelete = (Button) layoutSelector.findViewById(R.id.btn_classnews_comment_delete);
            Button btnCancel = (Button) layoutSelector.findViewById(R.id.btn_classnews_comment_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity)getActivity()).hidePopWindow();
                }
            });
        }

        //回复键
        btnReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)getActivity()).hidePopWindow();

                // The reply is a new comment addressed to the tapped comment's author, sent as the
                // current account, and attached to the same twrid. The reply box hint is "@"
                // followed by the author's name, for example "@X".
                Account account = SharedPreferencesHelper.getAccount();
                Comment replyComment = new Comment();
                replyComment.setTouid(comment.getUid());
                replyComment.setTorealname(comment.getRealname());
                replyComment.setUid(account.getUid());
                replyComment.setRealname(account.getRealname());
                replyComment.setTwrid(comment.getTwrid());
                showEditFrame(replyComment, classNew, "@" + comment.getRealname());
            }
        });

        //删除键
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes by the comment's cmtid. The toast with the server message is shown on
                // both success and failure, but the comment is removed locally only on code 0.
                ClassViewModel.getInstance().delComment(comment.getCmtid(), new OnAppRequestListener() {
                    @Override
                    public void onAppRequest(final int code, final String message, final Object obj) {
                        AsyncRefreshUIHelper.asyncRefresh(getActivity(), new AsyncRefreshUIHelper.OnRefreshUIListener() {
                            @Override
                            public void onRefresh(Context context) {
                                if (code == 0) {
                                    classNew.getComments().remove(comment);
                                    // Posting through a new Handler defers the list refresh and
                                    // the popup dismissal until the current callback has returned.
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mAdapter.notifyDataSetChanged();
                                            ((BaseActivity)getActivity()).hidePopWindow();
                                        }
                                    });
                                }
                                ((BaseActivity)getActivity()).showToast(message);
                            }
                        });
                    }
                });
            }
        });

        // Only one action is offered: your own comments show delete only, and everyone else's
        // comments show reply only.
        if (comment.getUid().equals(AppContext.getInstance().getCurrentUid())) {
            btnReply.setVisibility(View.GONE);
            btnDelete.setVisibility(View.VISIBLE);
        } else {
            btnReply.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.GONE);
        }

        // The selector popup also replaces mPopupWindow.
        mPopupWindow = ((BaseActivity) getActivity()).
                getPopupWindow(2);
        mPopupWindow.setContentView(layoutSelector);
        mPopupWindow.showAtLocation(mRecyclerView, Gravity.BOTTOM, 0, 0);
        mPopupWindow.update();
    }

    //RecyclerView的Scroll监听器，实现自定义上拉加载
    HidingScrollListener mOnScrollListener = new HidingScrollListener() {
        @Override
        public void onShow() {
            UtilsLog.e("ClassNewsFragment", "onShow");
        }

        @Override
        public void onHide() {
            UtilsLog.e("ClassNewsFragment", "onHide");
        }

        //当RecyclerView滚动到底部时执行
        @Override
        public void onLoadMore() {
            UtilsLog.e("ClassNewsFragment", "onLoadMore");
            // While a request is pending, the event is dropped. A cursor of 0 means the last page
            // was already reached. Any other value, including -1, shows the footer and fetches the
            // page that nextId names; getData hides the footer again when the response is handled.
            if (!mHasRequested) {
                if (nextId == 0) {
                    ((BaseActivity) getActivity()).showToast("没有更多了");
                    mHasRequested = false;
                    mAdapter.hideFooterView();
                } else {
                    mAdapter.showFooterView();
                    getData();
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            UtilsLog.e("ClassNewsFragment", "onScrollStateChanged");
            super.onScrollStateChanged(recyclerView, newState);
        }
    };
}
