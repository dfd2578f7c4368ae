package com.valvivo.ieepteacher.business_modules.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.widget.LoadingControlView;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.home.adapter.HomeAdapter;
import com.valvivo.ieepteacher.business_modules.home.entity.Message;
import com.valvivo.ieepteacher.business_modules.home.entity.Mission;
import com.valvivo.ieepteacher.business_modules.home.entity.MyMessageEntity;
import com.valvivo.ieepteacher.business_modules.live.activity.LiveEntryActivity;
import com.valvivo.ieepteacher.business_modules.mymoney.activity.MyMoneyActivity;
import com.valvivo.ieepteacher.business_modules.teach.activity.CourseActivity;
import com.valvivo.ieepteacher.business_modules.teach.activity.PublishHomeworkActivity;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.DbHelper;
import com.valvivo.ieepteacher.common.RecyclerViewOnItemClickLitener;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.entity.Account;
import com.valvivo.ieepteacher.common.fragment.BaseFragment;
import com.valvivo.ieepteacher.util.WebViewUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class HomeFragment extends BaseFragment {
    private TextView tvTitle;
    private TextView tvRight;
    List<Mission> mDatas;
    private HomeAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LoadingControlView loadingControlView;
    private long lastBellRing;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        tvTitle = (TextView) view.findViewById(R.id.navigation_title);
        tvRight = (TextView) view.findViewById(R.id.navigation_right_tv);
        loadingControlView = (LoadingControlView) view.findViewById(R.id.loadingControlView);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        init();
        return view;
    }

    private void init() {
        loadingControlView.setData("努力加载中...", R.drawable.common_loading_anim);
        tvTitle.setText(getResources().getText(R.string.app_name));
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText("发通知");
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewUtil.getInstance().openWebBrowser(getActivity(),
                        SharedPreferencesHelper.getInstance(AppContext.getInstance()).getString("send_notice_url",null),null);
            }
        });

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mDatas = new ArrayList<>();
        mAdapter = new HomeAdapter(getActivity(), mDatas);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new RecyclerViewOnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                UtilsLog.e("HomeFragment","position = "+position);
                Mission entity = mDatas.get(position);
                String url = entity.getUrl();
                String key = entity.getMission_type() + "_" + entity.getMissiondate();
                SharedPreferencesHelper spf = SharedPreferencesHelper.getInstance(AppContext.getInstance(), "user_"+AppContext.getInstance().getCurrentUid());
                String mission_read = spf.getString("mission_read", "");
                UtilsLog.e("HomeFragment", "取 missionRead ="+mission_read);
                if (!HomeAdapter.isRead(mission_read, key)) {
                    if (("&" + mission_read).contains("&" + entity.getMission_type()+"_")){//更新最新i已点击状态
                        mission_read = mission_read.replaceFirst("(?<=^|&)" + entity.getMission_type()+"_[^&]*&",key+"&");
                    }else{
                        mission_read = mission_read + key + "&";//新
                    }
                    spf.setString("mission_read", mission_read);
                    UtilsLog.e("HomeFragment", "存 missionRead ="+mission_read);
                }
                if (url != null && !"".equals(url)) {
                    WebViewUtil.getInstance().openWebBrowser(getActivity(), url, null);
                } else {
                    if ("1".equals(entity.getMission_type())){
                        ((BaseActivity) getActivity()).openActivity(MyMoneyActivity.class);
                    }else
                    if ("4".equals(entity.getMission_type())){
                        Intent intent = new Intent(getActivity(), MyMessageActivity.class);
                        startActivityForResult(intent, 14);

                    }else
                    if ("2".equals(entity.getMission_type())){
                        ((BaseActivity) getActivity()).openActivity(LiveEntryActivity.class);
                    }else
                    if ("7".equals(entity.getMission_type())){
                        ((BaseActivity) getActivity()).openActivity(CourseActivity.class);
                    }else
                    if ("8".equals(entity.getMission_type())){
                        String keyword = entity.getKey_word();
                        try {
                            JSONObject param = new JSONObject(keyword).getJSONObject("param");
                            Intent intent = new Intent(getActivity(),PublishHomeworkActivity.class);
                            intent.putExtra("courseId",""+param.get("courseid"));
                            intent.putExtra("state",""+param.get("state"));
                            startActivity(intent);
                        }catch (Exception e){
                            Log.e("HomeFragment", "发送家庭作业设置跳转，json解析异常："+e.getMessage());
                        }
                    }
                }
                // 2S后刷新列表
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mAdapter.notifyDataSetChangedOverride();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 2 * 1000);

            }
        });
        int color1 = getResources().getColor(R.color.color1);
        int color2 = getResources().getColor(R.color.color2);
        int color3 = getResources().getColor(R.color.color3);
        int color4 = getResources().getColor(R.color.color4);
        swipeRefreshLayout.setColorSchemeColors(color1, color2, color3, color4);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                UtilsLog.e("HomeFragment","onRefresh");
                getData();
            }
        });
        try {
            DbHelper.getDB(AppContext.getInstance()).delete(Message.class,WhereBuilder.b("date","<","2017-03-13"));
        }catch (DbException e) {
            Log.e("HomeFragment", "DbException:" + e.getMessage());
        }
        getData();

    }

    public void getData() {
        HomeViewModel.getInstance().ieepMissionGetList(new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, final String message, final Object obj) {
                AsyncRefreshUIHelper.asyncRefresh(getActivity(), new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context context) {
                        if (code == 0) {
                            List<Mission> missionList = (List<Mission>) obj;
                            int index_reward = -1;
                            mDatas.clear();
                            for (int i = 0; i < missionList.size(); i++) {
                                Mission mission = missionList.get(i);
                                if (mission != null && mission.getTitle()!=null && mission.getTitle().equals("红包")){
                                    index_reward = i;
                                }
                                if ("4".equals(missionList.get(i).getMission_type())) {
                                    missionList.get(i).setContents("今天有未读消息0条");
                                    missionList.get(i).setKey_word("0");
                                    if (index_reward != -1) {
                                        break;
                                    }
                                }
                            }
                            Account user = SharedPreferencesHelper.getAccount();
                            boolean hide_Reward = false;
                            if(user != null && user.getHide_Reward() != null){
                                if (user.getHide_Reward().equals("1")){
                                    hide_Reward = true;
                                }
                            }
                            if (hide_Reward && index_reward != -1){
                                Log.e("HomeFragment","hide reward");
                                missionList.remove(index_reward);
                            }
                            mDatas.addAll(missionList);
                            try {
                                mAdapter.notifyDataSetChangedOverride();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            for (Mission mission : missionList) {
                                try {
                                    DbHelper.getDB(AppContext.getContext()).save(mission);
                                } catch (Exception e) {
                                    Log.e("HomeFragment", "db fail: " + e.getMessage());
                                }
                            }
                        } else {
                            Log.e("HomeFragment", "get net missionlist fail");
                            ((BaseActivity) getActivity()).showToast(message + ",请稍后尝试下拉刷新");
                            if (mDatas.size() == 0) {
                                try {
                                    List<Mission> dbMissionList = DbHelper.getDB(AppContext.getInstance()).findAll(Selector.from(Mission.class).orderBy("missiondate", true).limit(100));
                                    if (dbMissionList != null && dbMissionList.size() != 0) {
                                        mDatas.addAll(dbMissionList);
                                        try {
                                            mAdapter.notifyDataSetChangedOverride();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Log.e("HomeFragment", "local missionlist no data");
                                    }

                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                        swipeRefreshLayout.setRefreshing(false);
                        loadingControlView.setVisibility(View.GONE);
                        getNewMessage();
                    }
                });
            }
        });
    }

    private void getNewMessage() {
        HomeViewModel.getInstance().getNewMessages(new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, final String message, final Object obj) {
                AsyncRefreshUIHelper.asyncRefresh(getActivity(), new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context context) {
                        if (code == 0) {
                            UtilsLog.e("HomeFragment", "get net messagelist success");
                            MyMessageEntity messages = (MyMessageEntity) obj;
                            List<Message> saveMsgList = new ArrayList<Message>();
                            List<Message> publics = messages.getPublics();
                            List<Message> systems = messages.getSystems();
                            saveMsgList.addAll(systems);
                            saveMsgList.addAll(publics);

                            try {
                                for (Message message : saveMsgList) {
                                    try {
                                        DbHelper.getDB(AppContext.getInstance()).save(message);
                                    } catch (Exception e) {
                                        Log.e("HomeFragment", "db fail: " + e.getMessage());
                                    }
                                }
                                //删除本地action为-1的消息
                                DbHelper.getDB(AppContext.getInstance()).delete(Message.class,WhereBuilder.b("action","=","-1"));
                                UtilsLog.e("HomeFragment", "save net messagelist success");
                            } catch (DbException e) {
                                Log.e("HomeFragment", "DbException:" + e.getMessage());
                            }
                        } else {
                            Log.e("HomeFragment", "get net messagelist fail");
                        }
                        checkMessage();
                    }
                });
            }
        });
    }

    /**
     * 获取3天前的时间 yyyy-MM-dd HH:mm:ss
     *
     * @return
     */
    String getLast3Day() {
        Date date = new Date();//取时间
        long time = date.getTime();//把时间转换为毫秒数
        //取当天零点后减去8小时（28800000毫秒）对齐中国时区
        long newtime = time - (time % (24 * 3600 * 1000)) - 8 * 3600000L - 3 * 24 * 3600 * 1000L;
        //减去3天的毫秒数
        Date ndate = new Date(newtime);
        SimpleDateFormat sdf1 = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String sd = sdf1.format(ndate);//把时间转换为你所需要的格式
        return sd;
    }

    public void checkMessage() {
        String showMsg = SharedPreferencesHelper.getInstance(AppContext.getInstance()).getString("show_msg", "1");
        if ("1".equals(showMsg)) {
            try {
                String last3day = getLast3Day();
                List<Message> unReadMsgs = DbHelper.getDB(AppContext.getInstance()).findAll(Selector.from(Message.class).where("status", "=", "0").and("date", ">", last3day));
                if (unReadMsgs != null) {
                    UtilsLog.e("HomeFragment", "findall  messages unread = " + unReadMsgs.size());
                    mAdapter.updateMyMessage(unReadMsgs.size());
                    //铃铛 震动
                    long currentBellRing = System.currentTimeMillis();
                    if (unReadMsgs.size() != 0 && currentBellRing - lastBellRing > 3 * 1000) {
                        lastBellRing = currentBellRing;
                        AppContext.getInstance().getMediaPlayer().start();
                        Vibrator vibrator = (Vibrator) AppContext.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
                        long[] pattern = {300, 500};
                        // 震动一次
                        vibrator.vibrate(pattern, -1);
                    }
                } else {
                    UtilsLog.e("HomeFragment", "findall  messages unread = 0 ");
                }
            } catch (DbException e) {
                Log.e("HomeFragment", "findAll messages unread DbException:" + e.getMessage());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 14) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    mAdapter.updateMyMessage(0);
                    mAdapter.notifyDataSetChanged();//消息阅读完毕，刷新“我的消息”条目
                    break;
                case Activity.RESULT_CANCELED:
                    break;
            }
        }
    }

}
