/*
 * Lets the user write and send the homework for one course, identified by the "courseId" intent
 * extra. On open it asks CourseViewModel.courseHomeworkGetmodel for the course and, if homework
 * exists, fills the text box, title and date from it. Saving runs two requests in a chain:
 * courseHomeworkUpdate first, then courseHomeworkSend only if the update returned code 0. Each
 * callback goes through AsyncRefreshUIHelper.asyncRefresh before it touches any view. A successful
 * send returns RESULT_OK with the courseId and closes the screen.
 */
package com.valvivo.ieepteacher.business_modules.teach.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.util.TimeUtil;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.teach.CourseViewModel;
import com.valvivo.ieepteacher.business_modules.teach.entity.Course;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;

/**增加作业
 */
public class PublishHomeworkActivity extends BaseActivity {
    private TextView tvTitle;
    private ImageView ivLeft;

    private TextView tvDate;
    private TextView tvHomework;
    private EditText etContent;
    private Button btnSave;

    /**
     * Raw "state" extra; only the value "3" is tested, and it turns the screen read-only.
     */
    private String state;
    /**
     * Sent with all three requests and handed back in the result intent, so it must be read from
     * the intent before getData runs.
     */
    private String courseId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_homework);
        tvTitle = (TextView) this.findViewById(R.id.navigation_title);
        ivLeft = (ImageView) this.findViewById(R.id.navigation_left_iv);

        tvDate = (TextView) this.findViewById(R.id.tv_course_homework_date);
        tvHomework = (TextView) this.findViewById(R.id.tv_course_homework_title);
        etContent = (EditText) this.findViewById(R.id.et_course_homework_content);
        btnSave = (Button) this.findViewById(R.id.btn_course_homework_save);

        init();
    }

    private void init(){
        tvTitle.setText("家庭作业");
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Both extras are read here, ahead of the button setup and getData below, because both
        // depend on them.
        courseId = this.getIntent().getStringExtra("courseId");
        state = this.getIntent().getStringExtra("state");
        // For state "3" the button is dimmed to 0.2 alpha and never gets a click listener, and the
        // text field cannot take focus, so the loaded homework can only be viewed.
        if("3".equals(state)){
            btnSave.setText("已发送");
            btnSave.setAlpha(0.2f);
            etContent.setFocusable(false);
        }else {
            btnSave.setText("保存并发送");
            btnSave.setAlpha(1.0f);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String homework = etContent.getText().toString();
                    // Only an exactly empty string is rejected; text made only of spaces passes
                    // and is sent.
                    if("".equals(homework)){
                        showToast("请添加作业内容");
                    }else{
                        // The dialog stays up across both requests and is closed on each end path:
                        // update failure, or either outcome of the send.
                        showLoadingDialog("正在保存...");
                        CourseViewModel.getInstance().courseHomeworkUpdate(courseId, homework, new OnAppRequestListener() {
                            @Override
                            public void onAppRequest(final int code, final String message, Object obj) {
                                AsyncRefreshUIHelper.asyncRefresh(PublishHomeworkActivity.this,
                                        new AsyncRefreshUIHelper.OnRefreshUIListener() {

                                            @Override
                                            public void onRefresh(Context context) {
                                                // Sending only after a successful update means the
                                                // homework that is sent is the text just saved.
                                                if (code == 0) {
                                                    CourseViewModel.getInstance().courseHomeworkSend(courseId, new OnAppRequestListener() {
                                                        @Override
                                                        public void onAppRequest(final int code, final String message, Object obj) {
                                                            AsyncRefreshUIHelper.asyncRefresh(PublishHomeworkActivity.this
                                                                    , new AsyncRefreshUIHelper.OnRefreshUIListener() {

                                                                        @Override
                                                                        public void onRefresh(Context context) {
                                                                            // On success the result is set and finish() is
                                                                            // called, yet the toast and dialog close below still
                                                                            // run, so the server message is shown on both
                                                                            // outcomes.
                                                                            if(code==0){
                                                                                Intent intent = new Intent();
                                                                                intent.putExtra("courseId",courseId);
                                                                                setResult(RESULT_OK,intent);
                                                                                finish();
                                                                            }
                                                                            showToast(message);
                                                                            cancelLoadingDialog();
                                                                        }
                                                                    });
                                                        }
                                                    });
                                                } else {
                                                    showToast(message);
                                                    cancelLoadingDialog();
                                                }
                                            }
                                        });
                            }
                        });
                    }
                }
            });
        }
        getData();
    }
    /**
     * Fills the form with the stored homework; it runs for both states, so a read-only screen
     * still shows the saved text.
     */
    private void getData(){
        CourseViewModel.getInstance().courseHomeworkGetmodel(courseId, new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, final String message, final Object obj) {
                AsyncRefreshUIHelper.asyncRefresh(PublishHomeworkActivity.this,
                        new AsyncRefreshUIHelper.OnRefreshUIListener() {

                            @Override
                            public void onRefresh(Context context) {
                                if (code == 0) {
                                    // On code 0, obj is cast to Course.
                                    Course course = (Course) obj;
                                    // When the course has no homework, the title and date views
                                    // are also left unchanged, not only the text box.
                                    if(course.getHomework()!=null){
                                        etContent.setText(course.getHomework());
                                        tvHomework.setText(course.getActivity());
                                        tvDate.setText(TimeUtil.getTimeYMD(course.getWeek_time()));
                                    }
                                } else {
                                    showToast(message);
                                }
                            }
                        });
            }
        });
    }
}
