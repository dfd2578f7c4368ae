/*
 * Lets a teacher write a class post with text, an optional video and an optional course from
 * today's schedule to sync it to. A video comes either from the local chooser, which fills both
 * videoPath and video and shows a thumbnail, or from setVideo, which sets only the path. publish()
 * builds a ClassNew from these fields. A text-only post goes straight to
 * ClassViewModel.postTwitter and returns the post to the activity. A video post first checks free
 * storage, then either transcodes through FfmpegUtils, whose handler calls addTask on success, or
 * calls addTask at once; addTask queues a background upload and opens the upload list. Today's
 * courses are prefetched at start or fetched on demand, and the popup selector sets lastChecked,
 * which supplies the post's activity id and the words button.
 */
package com.valvivo.ieepteacher.business_modules.myclass.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duanqu.qupai.android.app.QupaiServiceImpl;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.util.BitmapUtil;
import com.valvivo.core.util.FileUtil;
import com.valvivo.core.util.TimeUtil;
import com.valvivo.core.video.chooser.Video;
import com.valvivo.core.video.chooser.VideoSelectedActivity;
import com.valvivo.core.video.record.QupaiUtil;
import com.valvivo.core.video.videoplayer.PLVideoTextureActivity;
import com.valvivo.ffmpeg.FfmpegUtils;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.myclass.ClassViewModel;
import com.valvivo.ieepteacher.business_modules.myclass.adaper.CourseSelectAdapter;
import com.valvivo.ieepteacher.business_modules.myclass.entity.ClassNew;
import com.valvivo.ieepteacher.business_modules.teach.CourseViewModel;
import com.valvivo.ieepteacher.business_modules.teach.entity.Course;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.entity.Account;
import com.valvivo.ieepteacher.common.fragment.BaseFragment;
import com.valvivo.ieepteacher.util.AppUtils;
import com.valvivo.ieepteacher.util.GlideUtil;
import com.valvivo.kindergaten.upload.BackUploads.Activity.MyBackUploadActivity;
import com.valvivo.kindergaten.upload.BackUploads.Model.BackUploadAgent;
import com.valvivo.kindergaten.upload.BackUploads.Model.BackUploadManager;
import com.valvivo.kindergaten.upload.BackUploads.Model.BackUploadPool;
import com.valvivo.kindergaten.upload.BackUploads.Model.VideoUploader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shared state decides the publish path: a non-null videoPath means a video is attached, and a
 * non-null video means it came from the chooser and must be transcoded first.
 */
public class PublishVideoFragment extends BaseFragment {

    /**
     * Anchor view for the course popup, shown at its top.
     */
    private View layoutBody;

    /**
     * Course selector content, inflated on first use and reused by every later showSelector call.
     */
    View layoutCourseSelector;

    private EditText etContent;

    private ImageView ivAddVideo;

    private ImageView ivThumbnail;

    private ImageView ivPlay;

    private ImageView ivDelete;

    private RelativeLayout layoutVideo;

    private View layoutSelect;

    private TextView tvSelect;

    /**
     * Appends the confirmed course's words to the text; it stays invisible until a course with
     * non-empty words is confirmed.
     */
    private TextView tv_words;

    /**
     * Row currently highlighted in the popup, not yet confirmed; it starts at the last course in
     * the list.
     */
    Course selectItem;

    /**
     * Course confirmed with the popup's sure button; while it is null, publish sends activity id
     * "0".
     */
    Course lastChecked;

    CourseSelectAdapter mAdapter;

    /**
     * A null list means not loaded yet, so a click on the selector fetches it; an empty list means
     * loaded with no courses, so the click only shows a toast.
     */
    private List<Course> courseList = null;

    /**
     * Rebuilt on each publish; addVideoTask and the text-only success path both read it afterward.
     */
    private ClassNew classNew;

    /**
     * After a successful transcode this is replaced by the output path, so the upload sends the
     * transcoded file.
     */
    private String videoPath;

    /**
     * Set only by the chooser result; setVideo and the delete button leave or make it null, so
     * publish skips transcoding.
     */
    private Video video;

    /**
     * Overwritten with the video's duration before transcoding and used as the divisor for
     * progress; the non-zero default keeps the division defined before that.
     */
    private int duration = 1;

    /**
     * Fetched anew from the activity on every showSelector call; the cancel and sure listeners
     * dismiss whichever window is current.
     */
    private PopupWindow mPopupWindow;

    public PublishVideoFragment() {
        Log.e("jump", getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_publish_video, container, false);
        layoutBody = view.findViewById(R.id.layout_body);
        etContent = (EditText) view.findViewById(R.id.et_publish_news);
        ivAddVideo = (ImageView) view.findViewById(R.id.iv_add_video);
        ivThumbnail = (ImageView) view.findViewById(R.id.iv_video_thumbnail);
        ivPlay = (ImageView) view.findViewById(R.id.iv_video_play);
        ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
        layoutVideo = (RelativeLayout) view.findViewById(R.id.layout_video);
        layoutSelect = view.findViewById(R.id.rlayout_select);
        tvSelect = (TextView) view.findViewById(R.id.tv_select);
        tv_words = (TextView) view.findViewById(R.id.tv_words);
        // Hidden until showSelector's sure button confirms a course that has words.
        tv_words.setVisibility(View.INVISIBLE);
        tv_words.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnClick(v);
            }
        });
        // Runs after all views are found, because it attaches listeners to them and starts the
        // course prefetch.
        init();
        return view;
    }

    /**
     * Appends lastChecked's words only when they are non-empty and not already in the text. For
     * example, text "Today" with words "Song" becomes "TodaySong", and a second click changes
     * nothing because the text now contains "Song".
     */
    public void onBtnClick(View view) {
        if (tv_words == view) {
            if (lastChecked != null &&
                    lastChecked.getWords() != null &&
                    lastChecked.getWords().length() >= 1) {
                // 不能重复自动添加
                String text = etContent.getText().toString();
                if (!text.contains(lastChecked.getWords())){
                    etContent.setText(text + lastChecked.getWords());
                }
            }
        }
    }

    private void init() {
        //设置点击事件
        ivAddVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Item 0 opens the recorder; any other item opens the local chooser with request
                // code 6 and need_transcode false, so the chosen file arrives untranscoded and is
                // transcoded later in publish.
                CharSequence[] items = {"录制视频", "本地视频"};
                ((BaseActivity) getActivity()).showDialogItems(items,
                        "选择视频文件(视频太大上传很慢，建议上传时长不超过3分钟)",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                if (item == 0) {
                                    toQupaiRecordPage();
                                } else {
                                    //启动本地视频选择
                                    Intent intent = new Intent(getActivity(), VideoSelectedActivity.class);
                                    intent.putExtra("need_transcode", false);
                                    startActivityForResult(intent, 6);
                                }
                            }
                        }, null);
            }
        });
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears both the path and the Video, so a following publish takes the text-only
                // branch.
                layoutVideo.setVisibility(View.GONE);
                ivAddVideo.setVisibility(View.VISIBLE);
                videoPath = null;
                video = null;
                if (videoClassNew != null) {
                    videoClassNew.setVideoid(null);
                }
            }
        });
        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays only when a video path is attached; the player gets the path plus the
                // mediaCodec and liveStreaming flags set to 0.
                if (videoPath != null) {
                    Intent intent = new Intent(getActivity(), PLVideoTextureActivity.class);
                    intent.putExtra("videoPath", videoPath);
                    intent.putExtra("mediaCodec", 0);
                    intent.putExtra("liveStreaming", 0);
                    startActivity(intent);
                }
            }
        });
        //选择同步到课程
        layoutSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null list triggers a fetch that opens the selector itself. An empty list only
                // shows the no-courses toast, and a filled list opens the selector directly.
                if (courseList == null) {
                    getCoursesToSelect();
                } else {
                    if (courseList.size() == 0) {
                        ((BaseActivity) getActivity()).showToast("本日没有可以同步的课程！");
                    } else {
                        showSelector();
                    }
                }
            }
        });
        //获取当前日的所有课程信息
        getCourses();
    }

    /**
     * Opens the recording page with request code 7; onActivityResult here acts only on code 6.
     */
    private void toQupaiRecordPage() {
        QupaiServiceImpl qupaiService = QupaiUtil.getQupaiService();
        // 启动录制页面
        qupaiService.showRecordPage(getActivity(), 7);
    }

    /**
     * 接收来自选择本地视频界面传递过来的信息
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful chooser result (code 6) is handled. It stores the path and the Video,
        // saves a compressed thumbnail and swaps the add button for the video preview.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 6:
                if (getActivity().RESULT_OK == resultCode) {
                    videoPath = data.getStringExtra("video_path");
                    video = (Video) data.getSerializableExtra("video");
                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                    String thumb = "";
                    if (bitmap != null) {
                        thumb = BitmapUtil.getCompressImagePath(bitmap);
                        // Recycled once compressed, since only the saved image path is used
                        // afterwards.
                        bitmap.recycle();
                    }
                    ivAddVideo.setVisibility(View.GONE);
                    layoutVideo.setVisibility(View.VISIBLE);
                    GlideUtil.loadRoundCornerImage(thumb, ivThumbnail);
                }
                break;
        }
    }

    /**
     * Sets a path without a Video object, so publish uploads this file directly without
     * transcoding.
     */
    public void setVideo(String videoPath, String thumb) {
        this.videoPath = videoPath;
        ivAddVideo.setVisibility(View.GONE);
        layoutVideo.setVisibility(View.VISIBLE);
        GlideUtil.loadRoundCornerImage(thumb, ivThumbnail);
    }

    /**
     * Builds a fresh ClassNew from the current text and the confirmed course (lastChecked).
     * Without a video it posts at once and finishes the activity with RESULT_OK on code 0.
     */
    public void publish() {
        final BaseActivity activity = ((BaseActivity) getActivity());
        if (activity != null) {
            // Trimmed, so whitespace-only text counts as empty; text is required even when a video
            // is attached.
            final String content = etContent.getText().toString().trim();
            if ("".equals(content)) {
                activity.showToast("请输入内容");
            } else {
                classNew = new ClassNew();
                classNew.setFtype("0");
                classNew.setContent(content);
                classNew.setImgs("");
                classNew.setVideoid("");
                // "0" is also the ID that the selector shows as not synced.
                if (lastChecked == null) {
                    classNew.setActivityid("0");
                } else {
                    classNew.setActivityid(lastChecked.getID());
                }
                // Text-only post: ftype stays "0" and the fields go straight to postTwitter.
                if (videoPath == null) {//只有文本类型
                    activity.showLoadingDialog("正在发布...");
                    ClassViewModel.getInstance().postTwitter(classNew.getContent(),
                            classNew.getImgs(),
                            classNew.getFtype(),
                            classNew.getVideoid(),
                            classNew.getActivityid(), new OnAppRequestListener() {
                                @Override
                                public void onAppRequest(int code, String message, Object obj) {
                                    // The result is moved onto the UI via AsyncRefreshUIHelper. On
                                    // code 0 the activity returns the new ClassNew with RESULT_OK
                                    // and closes; on any other code the dialog closes and the user
                                    // stays on the page.
                                    AsyncRefreshUIHelper.asyncRefresh(getActivity(), new AsyncRefreshUIHelper.OnRefreshUIListener() {

                                        @Override
                                        public void onRefresh(Context context) {
                                            ((BaseActivity) getActivity()).showToast(message);
                                            activity.cancelLoadingDialog();
                                            if (code == 0) {
                                                Intent intent = new Intent();
                                                intent.putExtra("classnew", classNew);
                                                activity.setResult(Activity.RESULT_OK, intent);
                                                activity.finish();
                                            }
                                        }
                                    });
                                }
                            });
                } else {//上传视频
                    // Video posts use ftype "3"; this value is carried into the upload parameters.
                    classNew.setFtype("3");
                    // A Video object exists only when it came from the local chooser. Then the
                    // file is transcoded first, and the upload is queued when TRANSCODE_SUCCESS arrives.
                    if (video != null) {
                        long video_size = AppUtils.getFileSize(video.getPath());
                        long sd_size = AppUtils.getSdRestSpace();
                        Log.e("space", String.format("video: %d, sd: %d", video_size, sd_size));
                        // Requires free space of at least twice the file size. For a 150 MiB file
                        // (157286400 bytes), need is 300 + 1 = 301 MB when the check fails.
                        if (video_size * 2 > sd_size) {
                            int need = (int) (2 * video_size / 1024 / 1024) + 1;
                            if (need < 1) {
                                need = 1;
                            }
                            String message = String.format("手机存储卡空间不足，至少需要 %dMB 的剩余空间，请清理存储卡", need);
                            AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.getContext());
                            builder.setTitle("");
                            builder.setPositiveButton("确定", null);
                            builder.setIcon(R.drawable.logo);
                            builder.setMessage(message);
                            builder.show();
                            // Returns before hideSoftInputView; nothing is transcoded or queued,
                            // and the user can free space and publish again.
                            return;
                        } else {
                            // The upload is not queued here; mHandler calls addTask once
                            // TRANSCODE_SUCCESS arrives.
                            transcode();
                        }
                    } else {
                        long video_size = AppUtils.getFileSize(videoPath);
                        long sd_size = AppUtils.getSdRestSpace();
                        Log.e("space", String.format("video: %d, sd: %d", video_size, sd_size));
                        if (video_size * 2 > sd_size) {
                            int need = (int) (2 * video_size / 1024 / 1024) + 1;
                            if (need < 1) {
                                need = 1;
                            }
                            String message = String.format("手机存储卡空间不足，至少需要 %dMB 的剩余空间，请清理存储卡", need);
                            AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.getContext());
                            builder.setTitle("");
                            builder.setPositiveButton("确定", null);
                            builder.setIcon(R.drawable.logo);
                            builder.setMessage(message);
                            builder.show();
                            return;
                        } else {
                            // No Video object, so the file at videoPath is queued as it is.
                            addTask(activity);
                        }
                    }
                }
                // Reached after a text-only post starts or a video is queued or starts
                // transcoding.
                activity.hideSoftInputView();
            }
        }
    }

    /**
     * addVideoTask reads classNew and videoPath, so it runs before finish(); the upload list opens
     * even when addVideoTask returns without queueing.
     */
    private void addTask(BaseActivity activity) {
        addVideoTask(classNew);
        activity.openActivity(MyBackUploadActivity.class);
        activity.finish();
    }

    /**
     * Shows a progress dialog whose cancel asks for confirmation. Yes cancels the ffmpeg job, and
     * no reopens the dialog. Results come back only through mHandler.
     */
    private void transcode() {
        UtilsLog.e("PublishVideoFragment", "开始转码。。。");
        final BaseActivity activity = ((BaseActivity) getActivity());
        if (activity != null) {
            activity.showProgressLoadingDialog("正在转码");
            activity.setProgressLoadingCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    UtilsLog.e("PublishVideoFragment", "取消转码");
                    activity.showDialog("是否确定取消转码？", "是", "否"
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FfmpegUtils.cancellTranscode();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.showProgressLoadingDialog("正在转码");
                                }
                            });
                }
            });
            // Stored before the transcode starts, so the first progress message already divides by
            // the real duration.
            duration = video.getDuration();
            FfmpegUtils.transcode(mHandler, video.getPath(), video.getWidth(), video.getHeight(), video.getType());
        }
    }

    /**
     * Bound to the looper of the thread that builds the fragment. Codes: TRANSCODE_PROGRESS with
     * elapsed time in arg1, TRANSCODE_SUCCESS with the transcoded file's path in obj, and TRANSCODE_FAILED with the text in obj.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 转码进度
                case FfmpegUtils.TRANSCODE_PROGRESS:
                    int time = msg.arg1;
                    // With arg1 and duration in the same unit, arg1 30000 and duration 120000 give
                    // 25.00%.
                    float percent = (float) (time * 100.0 / duration);
                    ((BaseActivity) getActivity()).showProgressLoadingDialog(String.format("正在转码 %.2f%%", percent));
                    UtilsLog.e("PublishVideoFragment", "转码进度：" + percent);
                    break;

                // 转码成功
                case FfmpegUtils.TRANSCODE_SUCCESS:
                    UtilsLog.e("PublishVideoFragment", "转码成功！");
                    // Replaces the chosen file's path with the transcoded output before addTask,
                    // because addVideoTask uploads whatever videoPath holds.
                    videoPath = (String) msg.obj;
                    // addTask finishes the activity; the progress dialog is dismissed right after.
                    addTask((BaseActivity) getActivity());
                    ((BaseActivity) getActivity()).dismissProgressLoadingDialog();
                    break;
                // 转码失败
                case FfmpegUtils.TRANSCODE_FAILED:
                    // classNew and videoPath are left unchanged, so the user can publish again to
                    // retry.
                    UtilsLog.e("PublishVideoFragment", "转码失败！");
                    ((BaseActivity) getActivity()).showToast((String) msg.obj);
                    ((BaseActivity) getActivity()).dismissProgressLoadingDialog();
                    break;
            }
        }
    };

    ClassNew videoClassNew;
    /**
     * These three are created lazily in addVideoTask and used there only to check for a current
     * task.
     */
    VideoUploader video_uploader;
    BackUploadAgent upload_agent;
    BackUploadPool upload_pool;

    /**
     * Returns without queueing when the uploader's task, the agent's current task or the pool's
     * uploading task is non-null; the caller still opens the upload list and finishes.
     */
    private void addVideoTask(ClassNew classNews) {
        if (video_uploader == null) video_uploader = new VideoUploader();
        if (video_uploader.task != null) return;

        if (upload_agent == null) upload_agent = new BackUploadAgent();
        if (upload_agent.current_task != null) return;

        if (upload_pool == null) upload_pool = new BackUploadPool();
        if (upload_pool.getUploadingTask() != null) return;

        HashMap<String, String> parameter_map = new HashMap<String, String>();
        // Supplies the cid parameter; uid comes from AppContext instead.
        Account account = SharedPreferencesHelper.getAccount();

        parameter_map.put("uid", AppContext.getInstance().getCurrentUid());
        parameter_map.put("cid", account.getCid());
        parameter_map.put("classgroup", "0");
        // The fields match the text-only postTwitter call (content, imgs, ftype, videoid, activity
        // id), plus uid, cid, classgroup "0" and albumid "-1".
        parameter_map.put("content", classNews.getContent());
        parameter_map.put("imgs", "");
        parameter_map.put("albumid", "-1");
        parameter_map.put("ftype", classNews.getFtype());
        parameter_map.put("videoid", "");
        parameter_map.put("activity_id", classNews.getActivityid());

        // Queues the file at videoPath with these parameters for the main gateway's
        // classgroup/postTwitter endpoint, together with the key "videoid" and the label "班级动态".
        BackUploadManager.getInstance().addVideoTask(null,
                "班级动态",
                videoPath,
                parameter_map,
                AppConfig.MAIN_GATEWAY + "classgroup/postTwitter",
                "videoid",
                "and-ieep");

        // A file whose path contains "yey/" is deleted right after it is queued; other paths, such
        // as a file used as picked, are left in place.
        if (videoPath.contains("yey/")) {
            FileUtil.deleteFile(videoPath);
        }
    }

    /**
     * On code 0 a null result becomes an empty list, so later clicks show the no-courses toast
     * instead of fetching again. On failure courseList stays null, so the next click retries
     * through getCoursesToSelect.
     */
    private void getCourses() {
        CourseViewModel.getInstance().courseGetdetailV1(TimeUtil.getCurrentTimeYMD(), new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, final String message, final Object obj) {
                AsyncRefreshUIHelper.asyncRefresh(getActivity(), new AsyncRefreshUIHelper.OnRefreshUIListener() {

                    @Override
                    public void onRefresh(Context context) {
                        if (code == 0) {
                            courseList = (List<Course>) obj;
                            if (courseList == null) {
                                courseList = new ArrayList<Course>();
                            }
                        } else {
                            ((BaseActivity) context).showToast("获取可同步的课程失败！");
                        }
                    }
                });
            }
        });
    }

    /**
     * Same request as getCourses, but with a loading dialog that is cancelled in every branch, and
     * it opens the selector when courses exist.
     */
    private void getCoursesToSelect() {
        final BaseActivity activity = ((BaseActivity) getActivity());
        if (activity != null) {
            activity.showLoadingDialog("获取今日同步课程。。。");
            CourseViewModel.getInstance().courseGetdetailV1(TimeUtil.getCurrentTimeYMD(), new OnAppRequestListener() {
                @Override
                public void onAppRequest(final int code, final String message, final Object obj) {
                    AsyncRefreshUIHelper.asyncRefresh(getActivity(), new AsyncRefreshUIHelper.OnRefreshUIListener() {

                        @Override
                        public void onRefresh(Context context) {
                            if (code == 0) {
                                courseList = (List<Course>) obj;
                                if (courseList == null || courseList.size() == 0) {
                                    courseList = new ArrayList<Course>();

                                    ((BaseActivity) context).showToast("本日没有可以同步的课程！");
                                } else {
                                    showSelector();
                                }
                            } else {
                                ((BaseActivity) context).showToast("获取可同步的课程失败！");
                            }
                            ((BaseActivity) context).cancelLoadingDialog();
                        }
                    });
                }
            });

        }
    }

    /**
     * Builds the popup content once and binds the adapter to courseList as it is at that moment.
     * Later calls only fetch a popup window, set the cached content and show it.
     */
    private void showSelector() {
        if (layoutCourseSelector == null) {
            layoutCourseSelector = View.inflate(getActivity(), R.layout.dialog_select_course, null);
            View tvCancel = layoutCourseSelector.findViewById(R.id.navigation_left_tv);
            View tvSure = layoutCourseSelector.findViewById(R.id.navigation_right_tv);
            ListView lvCourses = (ListView) layoutCourseSelector.findViewById(R.id.lv_courses);
            mAdapter = new CourseSelectAdapter(getActivity(), courseList);
            lvCourses.setAdapter(mAdapter);
            // Needs a non-empty courseList. Both callers check this: the selector click checks the
            // size, and getCoursesToSelect opens the popup only for a non-empty list.
            selectItem = courseList.get(courseList.size() - 1);
            lvCourses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Unchecks the previous row and checks the tapped one, so taps keep exactly
                    // one row checked.
                    selectItem.setChecked(false);
                    courseList.get(i).setChecked(true);
                    selectItem = courseList.get(i);
                    mAdapter.notifyDataSetChanged();
                }
            });
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPopupWindow.dismiss();
                }
            });
            tvSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel only dismisses, so an unconfirmed highlight stays in selectItem and
                    // is confirmed by the next sure click.
                    lastChecked = selectItem;
                    if (lastChecked != null) {
                        if ("0".equals(lastChecked.getID())) {
                            tvSelect.setText("不同步");
                        } else {
                            tvSelect.setText("同步到：" + lastChecked.getActivity());
                        }
                        mPopupWindow.dismiss();
                        if (selectItem != null &&
                                selectItem.getWords() != null &&
                                selectItem.getWords().length() > 0) {
                            tv_words.setVisibility(View.VISIBLE);
                        } else {
                            tv_words.setVisibility(View.INVISIBLE);
                        }

                    }

                }
            });
        }
        BaseActivity activity = (BaseActivity) getActivity();
        // Asks the activity for popup window 1, then shows the cached content at the top of
        // layoutBody with the popup animation.
        mPopupWindow = activity.getPopupWindow(1);
        mPopupWindow.setAnimationStyle(R.style.popwindow_anim_style);
        mPopupWindow.setContentView(layoutCourseSelector);
        mPopupWindow.showAtLocation(layoutBody, Gravity.TOP, 0, 0);
        mPopupWindow.update();
    }

    @Override
    public void onDestroyView() {
        // Only logs; the course list, selection and attached video stay in the fields.
        super.onDestroyView();
        UtilsLog.e("PublishVideoFragment", "onDestroyView");
    }
}
