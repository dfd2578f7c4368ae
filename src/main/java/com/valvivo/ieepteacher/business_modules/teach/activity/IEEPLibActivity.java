/*
 * Shows a fixed menu of six resource categories, each an icon plus a name, in a RecyclerView. On a
 * tap, the tapped name is matched to a SharedPreferences key, the stored URL is read, and it is
 * opened with WebViewUtil only if it is non-empty. The menu is built entirely in init and never
 * loads from the network.
 */
package com.valvivo.ieepteacher.business_modules.teach.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.teach.adapter.TeachResLibAdapter;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.RecyclerViewOnItemClickLitener;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.util.WebViewUtil;

import java.util.ArrayList;
import java.util.List;

public class IEEPLibActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private TextView tvTitle;
    private ImageView ivLeft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ieeplib);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        tvTitle = (TextView) findViewById(R.id.navigation_title);
        ivLeft = (ImageView) findViewById(R.id.navigation_left_iv);

        init();
    }

    private void init() {
        // The title and back button are the only navigation set up; this screen shows no loading
        // view.
        tvTitle.setText("资源库");
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ivLeft.setVisibility(View.VISIBLE);

        // The two lists are parallel by index: entry i of resIdList is the icon for entry i of
        // nameList, so an addition must go into both at the same position.
        List<Integer> resIdList = new ArrayList<>();
        // This list is final because the click listener captures it to look up the tapped name.
        final List<String> nameList = new ArrayList<>();
        resIdList.add(R.drawable.teach_icon_reslib_files);
        resIdList.add(R.drawable.teach_icon_reslib_story);
        resIdList.add(R.drawable.teach_icon_reslib_song);
        resIdList.add(R.drawable.teach_icon_reslib_music);
        resIdList.add(R.drawable.teach_icon_reslib_story);
        resIdList.add(R.drawable.teach_icon_reslib_song);
        nameList.add("IEEP课程资源");
        nameList.add("IEEP睡前故事");
        nameList.add("IEEP名曲欣赏");
        nameList.add("IEEP常规音乐");
        nameList.add("世界经典绘本故事");
        nameList.add("常用儿歌资源");
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        TeachResLibAdapter adapter = new TeachResLibAdapter(this, resIdList, nameList);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new RecyclerViewOnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position maps to a name, and the name, not the position, selects the key, so
                // reordering the lists keeps each name's URL.
                String name = nameList.get(position);
                String url = null;
                // The preferences are read on every tap, so the URL opened is whatever value is
                // stored at that moment.
                SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(AppContext.getInstance());
                // Names must match the strings added above character for character; a name with no
                // matching branch leaves url null.
                if(name.equals("IEEP课程资源")) {
                    url = helper.getString("resources_course_url", "");
                } else if(name.equals("IEEP睡前故事")) {
                    url = helper.getString("resources_sleepstory_url", "");
                } else if(name.equals("IEEP名曲欣赏")) {
                    url = helper.getString("resources_greatmusic_url", "");
                } else if(name.equals("IEEP常规音乐")) {
                    url = helper.getString("resources_music_url", "");
                } else if(name.equals("世界经典绘本故事")) {
                    url = helper.getString("resources_story_url", "");
                } else if(name.equals("常用儿歌资源")) {
                    url = helper.getString("resources_song_url", "");
                }

                // A missing key returns the "" default and an unmatched name leaves null, and in
                // both cases the tap does nothing.
                if(url != null && url.length() > 0) {
                    WebViewUtil.getInstance().openWebBrowser(IEEPLibActivity.this, url, null);
                }
            }
        });

    }
}
