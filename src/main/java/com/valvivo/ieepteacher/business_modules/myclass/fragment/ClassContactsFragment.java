/*
 * Shows a class's teachers and parents in a list with pinned section headers, loaded in one
 * request and reloaded on pull-to-refresh. onCreateView finds the views before init runs, because
 * init wires the adapter, refresh listener and click listener onto them and starts the first load.
 * contactList is shared state: getData rebuilds it as header rows followed by their contact rows,
 * and the click listener looks up the tapped row in it by position. Tapping a GroupItem row opens
 * the user's own profile screen or a contact detail screen that receives the uid.
 */
package com.valvivo.ieepteacher.business_modules.myclass.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.widget.LoadingControlView;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.me.activity.MeInfoActivity;
import com.valvivo.ieepteacher.business_modules.myclass.ClassViewModel;
import com.valvivo.ieepteacher.business_modules.myclass.activity.ContactInfoActivity;
import com.valvivo.ieepteacher.business_modules.myclass.adaper.ClassContactAdapter;
import com.valvivo.ieepteacher.business_modules.myclass.entity.ClassContact;
import com.valvivo.ieepteacher.business_modules.myclass.entity.Group;
import com.valvivo.ieepteacher.business_modules.myclass.entity.GroupItem;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.fragment.BaseFragment;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;

public class ClassContactsFragment extends BaseFragment {
    /**
     * List view whose rows come from contactList, with Group objects placed before each section's
     * contacts.
     */
    private PinnedSectionListView listview;
    private LoadingControlView loadingControlView;
    private SwipeRefreshLayout swipeRefreshLayout;
    //数据源
    private List<Object> contactList;
    //适配器
    private ClassContactAdapter classContactAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_class_contacts, container, false);
        loadingControlView = (LoadingControlView) view.findViewById(R.id.loadingControlView);
        listview = (PinnedSectionListView) view.findViewById(R.id.pinnedSectionListView);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        init();
        return view;
    }

    private void init() {
        // The loading view stays on screen until the first response, whether it succeeds or fails,
        // and then getData hides it.
        loadingControlView.setData("努力加载中...", R.drawable.common_loading_anim);

        // getData empties and refills this same list in place and then notifies the adapter, so
        // the list is never replaced with a new object.
        contactList = new ArrayList<>();
        classContactAdapter = new ClassContactAdapter(getActivity(), contactList);
        listview.setAdapter(classContactAdapter);
        listview.setShadowVisible(false);
        // The listener is a field initialised at construction, so it already exists when init
        // assigns it here.
        listview.setOnItemClickListener(contactClickListener);

        swipeRefreshLayout.setColorScheme(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                UtilsLog.e("ClassContactsFragment", "onRefresh");
                getData();
            }
        });
        // Starts the first load without waiting for a swipe. Each later swipe calls getData again
        // and rebuilds the whole list.
        getData();
    }

    private void getData() {
        ClassViewModel.getInstance().getTeachersAndParentsByCid(new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, final String message, final Object obj) {
                AsyncRefreshUIHelper.asyncRefresh(getActivity(), new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context context) {
                        // Code 0 is treated as success, and obj is then read as a list whose first
                        // element carries the whole address book.
                        if (code == 0) {
                            // The old rows are cleared first, so a refresh replaces the list
                            // instead of adding to it.
                            contactList.clear();
                            ClassContact bean = (ClassContact) ((List) obj).get(0);
                            // The rows go in a fixed order: the teacher header, the teachers, a
                            // header named after the class, then the parents. For example, 3
                            // teachers and 20 parents give 25 rows: a header at 0, teachers at
                            // 1–3, a header at 4 and parents at 5–24. The header labels show the
                            // counts, here "3人" and "20人".
                            contactList.add(new Group("老师", bean.getTeachers().size() + "人"));
                            contactList.addAll(bean.getTeachers());
                            contactList.add(new Group(bean.getCname(), bean.getParents().size() + "人"));
                            contactList.addAll(bean.getParents());
                            classContactAdapter.notifyDataSetChanged();
                        } else {
                            Log.e("ClassContactsFragment", "获取班级通讯录失败");
                            ((BaseActivity) getActivity()).showToast(message);
                        }
                        // This runs in both branches, so a failed request still stops the refresh
                        // spinner and removes the loading view.
                        swipeRefreshLayout.setRefreshing(false);
                        loadingControlView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    private AdapterView.OnItemClickListener contactClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes contactList directly because the adapter shows that list row
            // for row. Only GroupItem rows respond to a tap, so header rows do nothing.
            Object obj = contactList.get(position);
            if (obj instanceof GroupItem) {
                GroupItem bean = (GroupItem) obj;
                // If the tapped contact's uid is the current user's uid, the user's own profile
                // screen opens instead of the contact screen.
                if (bean.getUid().equals(AppContext.getInstance().getCurrentUid())) {
                    UtilsLog.e("ClassContactsFragment", "goto MeInfoActivity");
                    ((BaseActivity)getActivity()).openActivity(MeInfoActivity.class);
                } else {
                    UtilsLog.e("ClassContactsFragment", "goto ContactInfoActivity");
                    Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
                    // ContactInfoActivity receives the contact under the extra key "uid".
                    intent.putExtra("uid", bean.getUid());
                    startActivity(intent);
                }
            }
        }
    };
}
