/*
 * Shows the list of live sessions, loads it when the view is created and again on swipe-down, and
 * opens a different screen for each tapped entry depending on its status. onCreateView registers a
 * broadcast receiver and finds the views. init then builds the adapter over the shared liveList
 * and calls getData, whose answer replaces that list's contents through AsyncRefreshUIHelper. A
 * received broadcast marks the entry at the given position as signed. onDestroyView unregisters
 * the receiver and nulls the views and the list, which the pending response checks before touching
 * anything.
 */
package com.valvivo.ieepteacher.business_modules.live.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.widget.LoadingControlView;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.live.LiveViewModel;
import com.valvivo.ieepteacher.business_modules.live.activity.LiveActivity;
import com.valvivo.ieepteacher.business_modules.live.activity.LivePlanActivity;
import com.valvivo.ieepteacher.business_modules.live.adapter.LiveEntryAdapter;
import com.valvivo.ieepteacher.business_modules.live.entity.Live;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.RecyclerViewOnItemClickLitener;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 带约直播列表
 */

public class LiveListFragment extends BaseFragment {

    private LoadingControlView loadingControlView;
    private RecyclerView mRecyclerView;
    private LiveEntryAdapter liveEntryAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The same list instance the adapter was given, so the list is changed in place and the
     * adapter notified; it is null once the view is destroyed.
     */
    private ArrayList<Live> liveList;
    /**
     * Created and registered per view creation and unregistered in onDestroyView, so each
     * registration has exactly one matching unregister.
     */
    private MyBroadCastReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        receiver = new MyBroadCastReceiver();
        IntentFilter intentFilter = new IntentFilter("ACTION_UPDATE_SIGN_STATE");
        // Registered on the activity, not the fragment, so it must be released explicitly in
        // onDestroyView.
        getActivity().registerReceiver(receiver, intentFilter);

        View layout = inflater.inflate(R.layout.fragment_live_list,container,false);

        loadingControlView = (LoadingControlView) layout.findViewById(R.id.loadingControlView);
        mRecyclerView = (RecyclerView) layout.findViewById(R.id.recyclerView);
        swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipeRefreshLayout);

        // init dereferences all three views found above, so it must run after them.
        init();

        return layout;
    }

    private void init() {
        loadingControlView.setData("努力加载中...", R.drawable.common_loading_anim);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        liveList = new ArrayList<>();
        liveEntryAdapter = new LiveEntryAdapter(getActivity(),liveList);
        mRecyclerView.setAdapter(liveEntryAdapter);

        liveEntryAdapter.setOnItemClickListener(new RecyclerViewOnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                UtilsLog.e("LiveListFragment","position = "+position);
                // Only the LiveActivity intent carries the position, under the same extra name the
                // receiver below reads from its broadcast; the plan screen gets just the entity.
                if("1".equals(liveList.get(position).getStatus())){//直播中
                    Intent intent = new Intent(getActivity(), LiveActivity.class);
                    intent.putExtra("live", liveList.get(position));
                    intent.putExtra("position",position);
                    startActivity(intent);
                }else{//直播未开始
                    Intent intent = new Intent(getActivity(), LivePlanActivity.class);
                    intent.putExtra("live", liveList.get(position));
                    startActivity(intent);
                }
            }
        });

        swipeRefreshLayout.setColorScheme(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                UtilsLog.e("LiveListFragment","onRefresh");
                getData();
            }
        });

        // First load; the loading view stays visible until this answer arrives, whether it
        // succeeds or fails.
        getData();
    }

    /**
     * Always fetches the whole list with no paging, so every answer fully replaces what is shown.
     */
    private void getData() {
        LiveViewModel.getInstance().showLiveGetlist(new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, final String message, final Object data) {
                AsyncRefreshUIHelper.asyncRefresh(getActivity(), new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context context) {
                        // The view, and with it the list, may be gone before the answer comes.
                        if (liveList == null) {
                            return;
                        }
                        // On code 0 the list is cleared before refilling, so a refresh never
                        // duplicates entries; data must be a List of Live for the cast to hold.
                        if(code==0) {
                            liveList.clear();
                            liveList.addAll((List<Live>)data);
                            liveEntryAdapter.notifyDataSetChanged();
                        } else {
                            ((BaseActivity) context).showToast(message);
                        }

                        // Runs on both outcomes, so the spinner and the loading view never stay up
                        // after an answer.
                        swipeRefreshLayout.setRefreshing(false);
                        loadingControlView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Balances the registerReceiver call in onCreateView.
        getActivity().unregisterReceiver(receiver);

        loadingControlView = null;
        mRecyclerView = null;
        swipeRefreshLayout = null;
        // Nulling the list is the signal the response callback checks to skip its UI work.
        liveList = null;
    }

    //广播
    class MyBroadCastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            UtilsLog.e("LiveListFragment","获取广播，设置为已签到");
            // Falls back to index 0 when the broadcast has no position extra.
            int position = intent.getIntExtra("position",0);
            liveList.get(position).setSign("1");
        }
    }
}
