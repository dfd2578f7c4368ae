/*
 * Shows the past live sessions as a paged list. getData asks LiveViewModel for the page at cursor
 * nextId, where -1 asks for the first page. On success it replaces the list for a first-page
 * request, otherwise appends, and then stores the cursor the server returned. Scrolling calls
 * onLoadMore, which does nothing while a request is pending, stops with a toast when nextId is 0,
 * and otherwise shows the footer and fetches the next page. Swipe refresh resets the cursor to -1.
 * Tapping an entry updates it locally, then opens LiveReViewActivity.
 */
package com.valvivo.ieepteacher.business_modules.live.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.OnAppRequestListenerFriend;
import com.valvivo.core.widget.LoadingControlView;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.live.LiveViewModel;
import com.valvivo.ieepteacher.business_modules.live.activity.LiveReViewActivity;
import com.valvivo.ieepteacher.business_modules.live.adapter.LiveReviewAdapter;
import com.valvivo.ieepteacher.business_modules.live.entity.Live;
import com.valvivo.ieepteacher.business_modules.myclass.HidingScrollListener;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.fragment.BaseFragment;
import com.valvivo.ieepteacher.widget.CustomRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 带约回顾
 */
public class LiveReviewFragment extends BaseFragment {

    private LoadingControlView loadingControlView;
    private RecyclerView mRecyclerView;
    private LiveReviewAdapter liveReviewAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    private ArrayList<Live> liveList;
    /**
     * True from the start of getData until its answer is handled; onLoadMore checks it so two page
     * requests never overlap.
     */
    private boolean mHasRequested;
    /**
     * -1 requests the first page, 0 means no more pages, and any other value is the cursor the
     * last successful answer returned.
     */
    private int nextId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_live_list,container,false);

        loadingControlView = (LoadingControlView) layout.findViewById(R.id.loadingControlView);
        mRecyclerView = (RecyclerView) layout.findViewById(R.id.recyclerView);
        swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipeRefreshLayout);

        init();

        return layout;
    }

    private void init() {
        loadingControlView.setData("努力加载中...", R.drawable.common_loading_anim);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        liveList = new ArrayList<>();
        // A new view starts from the first page.
        nextId = -1;
        liveReviewAdapter = new LiveReviewAdapter(getActivity(),liveList);
        mRecyclerView.setAdapter(liveReviewAdapter);

        // The only trigger for fetching further pages.
        mRecyclerView.addOnScrollListener(mOnScrollListener);

        liveReviewAdapter.setOnItemClickListener(new CustomRecyclerViewAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, Object data, int position) {
                UtilsLog.e("LiveReviewFragment","position = "+position);
                Intent intent = new Intent(getActivity(), LiveReViewActivity.class);
                //播放次数+1
                liveList.get(position).setStatus("0");
                // The count is held as a string: for example "12" parses to 12, becomes 13 and is
                // stored as "13"; a non-numeric string makes Integer.valueOf throw
                // NumberFormatException.
                int cnt = Integer.valueOf(liveList.get(position).getViewer_cnt()) + 1;
                liveList.get(position).setViewer_cnt(cnt + "");

                // The entity is changed before it is put into the intent, so the opened screen
                // gets the updated status and count.
                intent.putExtra("live", liveList.get(position));
                startActivity(intent);
            }
        });

        swipeRefreshLayout.setColorScheme(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                UtilsLog.e("LiveReviewFragment","onRefresh");
                // Resetting the cursor makes the next answer clear the list rather than append to
                // it.
                nextId = -1;
                getData();
            }
        });

        getData();
    }

    private void getData() {
        mHasRequested = true;
        // The cursor this request asks with; a refresh may reset nextId before a load-more answers.
        final int requestedId = nextId;
        LiveViewModel.getInstance().showReviewGetlist(nextId, new OnAppRequestListenerFriend() {
            @Override
            public void onAppRequestFriend(final int code, final String message, final Object data,final int nextid) {
                AsyncRefreshUIHelper.asyncRefresh(getActivity(), new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context context) {
                        // The view, and with it the list, may be gone before the answer comes.
                        if (liveList == null) {
                            return;
                        }
                        if(code==0) {
                            // For example, a first load with -1 clears and fills the list and the
                            // server returns nextid 7; scrolling then asks with 7, and that answer
                            // is appended.
                            if(requestedId == -1) {
                                liveList.clear();
                            }
                            liveList.addAll((List<Live>)data);
                            liveReviewAdapter.notifyDataSetChanged();
                            // The cursor changes only on success, so a failed page is asked for
                            // again with the same cursor.
                            nextId = nextid;
                        } else {
                            ((BaseActivity) context).showToast(message);
                        }

                        // Cleared on both outcomes, so loading more is possible again after a
                        // failure.
                        mHasRequested = false;
                        swipeRefreshLayout.setRefreshing(false);
                        // Hides the footer that onLoadMore showed before the request.
                        liveReviewAdapter.hideFooterView();
                        loadingControlView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loadingControlView = null;
        mRecyclerView = null;
        swipeRefreshLayout = null;
        liveList = null;

    }

    /**
     * Only onLoadMore does real work here; the other callbacks just log, and the superclass
     * decides when each is called.
     */
    HidingScrollListener mOnScrollListener = new HidingScrollListener() {

        public void onHide() {
            UtilsLog.e("LiveReviewFragment", "onHide");
        }

        @Override
        public void onShow() {
            UtilsLog.e("LiveReviewFragment","onShow");
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            UtilsLog.e("LiveReviewFragment", "onScrollStateChanged");
            super.onScrollStateChanged(recyclerView, newState);

        }

        @Override
        public void onLoadMore() {
            UtilsLog.e("LiveReviewFragment","onLoadMore");
            // Ignores the scroll while a page or refresh is still pending.
            if (mHasRequested) {
                return;
            }

            // A cursor of 0 from the last answer means the server has no further pages.
            if (nextId == 0) {
                ((BaseActivity) getActivity()).showToast("没有更多了");
                return;
            }

            // The footer is shown before the request, and the response callback hides it again.
            liveReviewAdapter.showFooterView();
            getData();
        }
    };

}
