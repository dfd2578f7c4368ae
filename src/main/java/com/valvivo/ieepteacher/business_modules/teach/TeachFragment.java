/*
 * Builds the teaching-and-research tab: a vertical list of six entries, each an icon and a label,
 * and routes a tap on an entry to a screen or a web page. onCreateView inflates the layout, keeps
 * the title and list views, then calls init. init fills two parallel lists and hands them to
 * TeachAdapter. Its click listener reads the label at the tapped position and chooses the target
 * by comparing that text.
 */
package com.valvivo.ieepteacher.business_modules.teach;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvivo.core.log.UtilsLog;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.live.activity.LiveEntryActivity;
import com.valvivo.ieepteacher.business_modules.teach.activity.CourseActivity;
import com.valvivo.ieepteacher.business_modules.teach.activity.CoursePlanActivity;
import com.valvivo.ieepteacher.business_modules.teach.activity.IEEPLibActivity;
import com.valvivo.ieepteacher.business_modules.teach.adapter.TeachAdapter;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.RecyclerViewOnItemClickLitener;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.fragment.BaseFragment;
import com.valvivo.ieepteacher.util.WebViewUtil;

import java.util.ArrayList;
import java.util.List;

public class TeachFragment extends BaseFragment {
    public static final String TAG = "TeachFragment";
    private TextView tvTitle;
    private RecyclerView recyclerView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        UtilsLog.e(TAG,"onCreateView");
        // 设置布局文件
        View root = inflater.inflate(R.layout.fragment_teach, container, false);
        // Both views are stored in fields before init runs, because init writes to them; calling
        // init any earlier would reach null fields.
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
        tvTitle = (TextView) root.findViewById(R.id.navigation_title);
        init();
        return root;
    }

    private void init(){
        tvTitle.setText("教研");
        // resIdList and nameList are parallel: the icon at index n belongs to the label at index
        // n. The click handler maps a position back to a label through nameList, so an entry added
        // to one list must go at the same index in the other.
        List<Integer> resIdList = new ArrayList<Integer>();
        final List<String> nameList = new ArrayList<String>();
        resIdList.add(R.drawable.teach_icon_courseschedule);
        resIdList.add(R.drawable.teach_icon_todaycourse);
        resIdList.add(R.drawable.teach_icon_homework);
        resIdList.add(R.drawable.teach_icon_live);
        resIdList.add(R.drawable.teach_icon_feedback);
        resIdList.add(R.drawable.teach_icon_ieeplib);
        nameList.add("课程安排");
        nameList.add("本日课程");
        nameList.add("家庭作业");
        nameList.add("集体教研");
        nameList.add("微课");
        nameList.add("IEEP资源库");
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        TeachAdapter adapter = new TeachAdapter(getActivity(),resIdList,nameList);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new RecyclerViewOnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                // Targets are chosen by label text, not by position, so changing a label string
                // above means changing the matching equals check too. A label with no matching
                // branch does nothing on tap.
                String name = nameList.get(position);
                // These casts require the host activity to be a BaseActivity, whose openActivity
                // is used to start the chosen screen.
                if (name.equals("课程安排")){
                    ((BaseActivity)getActivity()).openActivity(CoursePlanActivity.class);
                }else if (name.equals("本日课程")){
                    ((BaseActivity)getActivity()).openActivity(CourseActivity.class);
                }else if (name.equals("家庭作业")){
                    // The homework and micro-course entries open a web page whose address is read
                    // from shared preferences under a fixed key, with an empty string as the
                    // default when the key is absent.
                    WebViewUtil.getInstance().openWebBrowser(getActivity(),SharedPreferencesHelper.getInstance(AppContext.getInstance()).getString("course_homework_url",""),null);
                }else if (name.equals("集体教研")){
                    ((BaseActivity)getActivity()).openActivity(LiveEntryActivity.class);
                }else if (name.equals("微课")){
                    WebViewUtil.getInstance().openWebBrowser(getActivity(),SharedPreferencesHelper.getInstance(AppContext.getInstance()).getString("micro_course",""),null);
                }else if (name.equals("IEEP资源库")){
                    ((BaseActivity)getActivity()).openActivity(IEEPLibActivity.class);
                }
            }
        });
    }
}
