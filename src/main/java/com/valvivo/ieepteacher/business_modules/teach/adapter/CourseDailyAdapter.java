/*
 * Renders one day's course list as rows with a morning or afternoon header, theme, viewpoint,
 * attachment counts and a homework status label. notifyDataSetChangedOverride first runs
 * handleData, which moves every "pm" course to the end of mDatas and fills pmList, and then
 * refreshes the list. getView relies on that order and on the size of pmList to decide where
 * headers and dividers go. Taps either open a course evaluation page through WebViewUtil or start
 * PublishHomeworkActivity for a result.
 */
package com.valvivo.ieepteacher.business_modules.teach.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvivo.core.util.TimeUtil;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.teach.activity.PublishHomeworkActivity;
import com.valvivo.ieepteacher.business_modules.teach.entity.Course;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.util.WebViewUtil;

import java.util.ArrayList;
import java.util.List;

public class CourseDailyAdapter extends BaseAdapter {

    Context context;
    /**
     * This is the caller's own list; handleData reorders it in place, so the caller sees the new
     * order too.
     */
    List<Course> mDatas;

    public CourseDailyAdapter(Context context, List<Course> mDatas) {
        this.context = context;
        this.mDatas = mDatas;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Holds the afternoon courses found by the last handleData call. While it is empty, a
     * non-empty list gets only a morning header at row 0.
     */
    List<Course> pmList = new ArrayList<>();
    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        View itemView = View.inflate(context, R.layout.item_teach_course, null);
        TextView tvTitle = (TextView) itemView.findViewById(R.id.tv_course_item_title);
        TextView tvDate = (TextView) itemView.findViewById(R.id.tv_course_item_date);
        TextView tvWriteRecord = (TextView) itemView.findViewById(R.id.textView2);
        TextView tvContent = (TextView) itemView.findViewById(R.id.tv_course_item_content);
        TextView tvMore = (TextView) itemView.findViewById(R.id.tv_course_item_more);
        TextView tvSendHomework = (TextView) itemView.findViewById(R.id.textView3);
        TextView tvHomework = (TextView) itemView.findViewById(R.id.tv_course_item_homework);
        TextView tvNoHomework = (TextView) itemView.findViewById(R.id.tv_course_item_no_homework);
        View ivNoHomework =  itemView.findViewById(R.id.imageView2);

        TextView tvTheme = (TextView) itemView.findViewById(R.id.tv_course_item_theme);
        View divider = itemView.findViewById(R.id.llayout_divider);

        // The week_time value is formatted by TimeUtil.getTimeYMD before it goes into the header.
        final Course course = mDatas.get(i);
        String date = course.getWeek_time();
        date = TimeUtil.getTimeYMD(date);
        // Only the first row and the first afternoon row show a header. With 5 courses, 2 of them
        // afternoon, the headers are at 0 (上午) and 3 (下午). With no afternoon courses, the second
        // index equals size and never matches; with only afternoon courses, row 0 is 下午.
        if (i == 0 && pmList.size() < mDatas.size()) {
            tvTitle.setBackgroundColor(Color.parseColor("#ae2c2e"));
            tvDate.setText(date + " 上午");
        } else if (i == mDatas.size() - pmList.size()) {
            tvTitle.setBackgroundColor(Color.parseColor("#006838"));
            tvDate.setText(date + " 下午");
        } else {
            tvTitle.setVisibility(View.GONE);
            tvDate.setVisibility(View.GONE);
        }

        // Hides the divider under the last morning row and under the last row. In the 5-course,
        // 2-afternoon case, rows 2 and 4 lose it.
        if (i == mDatas.size() - pmList.size() - 1 ||
                i == mDatas.size() - 1
                ) {
            divider.setVisibility(View.GONE);
        }

        // A ctype of "2" marks an important course, which is shown with an icon and red text.
        if ("2".equals(course.getCtype())) {
            tvTheme.setText(getImportantText(course.getActivity()));
        } else {
            tvTheme.setText(course.getActivity());
        }

        tvContent.setText(course.getViewpoint());

        tvWriteRecord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The URL template must already be stored under "course_assess_url" before the
                // tap, because replace is called on the value read here.
                String saveCourseEvaluationUrl = SharedPreferencesHelper.getInstance(AppContext.getInstance()).getString("course_assess_url", null);
                // Every "{ids}" placeholder is replaced with this course's ID.
                saveCourseEvaluationUrl = saveCourseEvaluationUrl.replace("{ids}", course.getID());
                WebViewUtil.getInstance().openWebBrowser(context, saveCourseEvaluationUrl, null);
            }
        });
        // Shows the attachment count (getCnt) and the text count (getCcnt).
        String text = "附件：" + course.getCnt() + "个；文字：" + course.getCcnt() + "个";
        tvMore.setText(text);
        String status = course.getStatus();
        // A state of "3" forces the sent status, whatever getStatus returns.
        if ("3".equals(course.getState())) {
            status = "3";
        }
        // "0" means no homework. "1" shows the unselected 布置 (assign) label, "2" the unselected
        // 待发送 (to be sent) label, and "3" the selected 已发送 (sent) label. Any other value leaves
        // both labels as the layout inflates them.
        if ("0".equals(status)) {
            tvHomework.setVisibility(View.GONE);
            tvNoHomework.setVisibility(View.VISIBLE);
        } else if ("1".equals(status)) {
            tvHomework.setVisibility(View.VISIBLE);
            tvNoHomework.setVisibility(View.GONE);
            tvHomework.setSelected(false);
            tvHomework.setText("布置");
        } else if ("2".equals(status)) {
            tvHomework.setVisibility(View.VISIBLE);
            tvNoHomework.setVisibility(View.GONE);
            tvHomework.setSelected(false);
            tvHomework.setText("待发送");
        } else if ("3".equals(status)) {
            tvHomework.setVisibility(View.VISIBLE);
            tvNoHomework.setVisibility(View.GONE);
            tvHomework.setSelected(true);
            tvHomework.setText("已发送");
        }

        if (!"0".equals(status)) {
            // Copied into a final local so the anonymous listener can read it.
            final String finalStatus = status;
            tvSendHomework.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context must be a BaseActivity, because the launch is cast to it and
                    // started with request code 17; the effective status is passed as "state".
                    Intent intent = new Intent(context, PublishHomeworkActivity.class);
                    intent.putExtra("courseId", course.getID());
                    intent.putExtra("state", finalStatus);
                    ((BaseActivity) context).startActivityForResult(intent, 17);
                }
            });
        } else {
            // With no homework, the send control gets no listener and its icon is hidden.
            ivNoHomework.setVisibility(View.GONE);
        }

        return itemView;
    }

    private SpannableString getImportantText(String title) {
        // Two leading spaces are added: the first is covered by the icon, and the second plus the
        // title are coloured red. For "Art" the string is "  Art", the image spans 0..1 and the
        // colour spans 1..5.
        SpannableString spanString = new SpannableString("  " + title);

        Drawable d = context.getResources().getDrawable(R.drawable.teach_icon_important);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
        spanString.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan span1 = new ForegroundColorSpan(context.getResources().getColor(R.color.maincolor_red));
        spanString.setSpan(span1, 1, title.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanString;
    }

    // Moves afternoon courses to the end of the list
    private void handleData() {
        // Cleared first so that repeated calls do not collect afternoon courses twice.
        pmList.clear();
        for(int i = 0; i< mDatas.size();i++){
            Course course = mDatas.get(i);
            if("pm".equals(course.getMeridiem())){
                pmList.add(course);
            }
        }
        mDatas.removeAll(pmList);
        // Appended in the order they were found, so afternoon courses keep their relative order at
        // the end.
        mDatas.addAll(pmList);
    }

    /**
     * Call this instead of notifyDataSetChanged alone whenever mDatas changes, so pmList and the
     * row order match the list.
     */
    public void notifyDataSetChangedOverride() throws Exception {

        handleData();
        notifyDataSetChanged();
    }
}
