/*
 * Builds the screen for composing a class news post: text, up to 50 images, and an optional link
 * to one of today's courses. onCreateView finds the views and calls init, which wires the image
 * grid and the course selector and prefetches today's courses into courseList. Grid taps open an
 * image chooser (request 1) or an image viewer (request 5), and onActivityResult adds paths to or
 * removes them from imageList, which the grid adapter shows. publish() posts text-only news
 * directly and returns it as the activity result; posts with images are first checked against free
 * storage, then queued as a background upload before the upload screen opens. lastChecked, set
 * only when the selector is confirmed, supplies the post's activity id and the words that tv_words
 * can append.
 */
package com.valvivo.ieepteacher.business_modules.myclass.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.photo.imagechooser.imageloader.ImageFolderActivity;
import com.valvivo.core.photo.imagescan.ImageScanActivity;
import com.valvivo.core.util.TimeUtil;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.myclass.ClassViewModel;
import com.valvivo.ieepteacher.business_modules.myclass.adaper.CourseSelectAdapter;
import com.valvivo.ieepteacher.business_modules.myclass.adaper.PublishNewsImageAdapter;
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
import com.valvivo.ieepteacher.util.StringUtil;
import com.valvivo.kindergaten.upload.BackUploads.Activity.MyBackUploadActivity;
import com.valvivo.kindergaten.upload.BackUploads.Model.BackUploadAgent;
import com.valvivo.kindergaten.upload.BackUploads.Model.BackUploadManager;
import com.valvivo.kindergaten.upload.BackUploads.Model.BackUploadPool;
import com.valvivo.kindergaten.upload.BackUploads.Model.ImageUploader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PublishImageFragment extends BaseFragment {

    /**
     * These three are created lazily in addImageTask, and their task fields decide whether a new
     * background upload gets queued.
     */
    ImageUploader image_loader;
    BackUploadAgent upload_agent;
    BackUploadPool upload_pool;

    private View layoutBody;
    private GridView gvImages;
    private EditText etContent;
    /**
     * Holds the image paths in the order shown by imageAdapter; the same list is sent to the
     * viewer, summed for storage in publish and handed to the upload manager.
     */
    private ArrayList<String> imageList;
    private PublishNewsImageAdapter imageAdapter;

    View layoutCourseSelector;
    CourseSelectAdapter mAdapter;
    private PopupWindow mPopupWindow;
    /**
     * null means not loaded yet or the last load failed, an empty list means loaded with no
     * courses, and the layoutSelect click picks fetch, toast or selector from this.
     */
    private List<Course> courseList = null;
    private View layoutSelect;
    private TextView tvSelect;
    private TextView tv_words;

    Course lastChecked;//ListView上次选中的项

    /**
     * Row highlighted in the open selector; it becomes lastChecked only when Sure is pressed.
     */
    Course selectItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_publish_image, container, false);

        layoutBody = view.findViewById(R.id.body);
        gvImages = (GridView) view.findViewById(R.id.gv_publish_news_image);
        etContent = (EditText) view.findViewById(R.id.et_publish_news);

        layoutSelect = view.findViewById(R.id.rlayout_select);
        tvSelect = (TextView) view.findViewById(R.id.tv_select);


        tv_words = (TextView) view.findViewById(R.id.tv_words);
        // Stays hidden until the confirmed course has non-empty words.
        tv_words.setVisibility(View.INVISIBLE);
        tv_words.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnClick(v);
            }
        });

        init();
        return view;
    }

    public void onBtnClick(View v){
       // Appends the confirmed course's words to the text unless the text already contains them,
       // so repeated taps add nothing. With text "Hi" and words "Go" the result is "HiGo", and a
       // second tap leaves it unchanged.
       if (tv_words == v) {
            if(lastChecked != null
                    && lastChecked.getWords() != null && lastChecked.getWords().length() >= 1) {
                String content = etContent.getText().toString();
                if(!content.contains(lastChecked.getWords())) {
                    etContent.setText(content + lastChecked.getWords());
                }
            }
        }
    }

    private void init() {
        imageList = new ArrayList<>();
        imageAdapter = new PublishNewsImageAdapter(getActivity(), imageList);
        gvImages.setAdapter(imageAdapter);
        gvImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last cell opens the chooser only while fewer than 50 images are held, asking
                // for at most the remainder: with 12 images, max is 38. Any other cell, or the
                // last cell once 50 are held, opens the viewer at that position.
                if (position == gvImages.getCount() - 1 && imageList.size() < 50) {
                    Intent intent = new Intent(getActivity(), ImageFolderActivity.class);
                    intent.putExtra("choose_type", 2);
                    intent.putExtra("save_dir", AppConfig.DIR_IMAGE);
                    intent.putExtra("max", 50 - imageList.size());
                    startActivityForResult(intent, 1);
                } else {
                    Intent imageScanIntent = new Intent(getActivity(), ImageScanActivity.class);
                    imageScanIntent.putExtra("type", 2);
                    imageScanIntent.putExtra("imagelist", imageList);
                    imageScanIntent.putExtra("position", position);
                    startActivityForResult(imageScanIntent, 5);
                }
            }
        });

        layoutSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only a null list triggers a fetch with a loading dialog; an empty one just shows
                // the toast.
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

        // Prefetching lets the first tap on the selector open it at once instead of waiting on a
        // request.
        getCourses();

    }

    private void getCourses() {
        // Queries with today's date. Success stores the list, with an empty list in place of null
        // so later taps toast instead of refetching. Failure leaves courseList null, so the next
        // tap retries through getCoursesToSelect.
        CourseViewModel.getInstance().courseGetdetailV1(TimeUtil.getCurrentTimeYMD(), new OnAppRequestListener() {

            @Override
            public void onAppRequest(final int code, final String message, final Object obj) {
                // The result is handled in onRefresh, whose context is cast to BaseActivity for
                // the toast.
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
     * Unlike getCourses, this shows a loading dialog, opens the selector when courses arrive, and
     * cancels the dialog after every outcome. Nothing happens if the fragment has no activity.
     */
    private void getCoursesToSelect() {
        BaseActivity activity = (BaseActivity) getActivity();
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
                                if (courseList == null || courseList.isEmpty()) {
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

    private void showSelector() {

        // The selector view, its adapter and its listeners are built only on the first call and
        // reused afterwards, bound to the courseList held at that moment.
        if (layoutCourseSelector == null) {
            layoutCourseSelector = View.inflate(getActivity(), R.layout.dialog_select_course, null);
            View tvCancel = layoutCourseSelector.findViewById(R.id.navigation_left_tv);
            View tvSure = layoutCourseSelector.findViewById(R.id.navigation_right_tv);
            ListView lvCourses = (ListView) layoutCourseSelector.findViewById(R.id.lv_courses);
            mAdapter = new CourseSelectAdapter(getActivity(), courseList);
            lvCourses.setAdapter(mAdapter);
            // The last course starts as the highlight, so the first row tap unchecks it.
            selectItem = courseList.get(courseList.size() - 1);
            lvCourses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Unchecking the old row before checking the new one keeps a single course
                    // checked in the adapter.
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
                    // Only Sure commits the choice. Cancel just dismisses the popup, so
                    // lastChecked keeps its old value while selectItem and the checked flags keep
                    // the tapped row.
                    lastChecked = selectItem;//新的选择保存
                    if (lastChecked != null) {
                        // A course whose ID is "0" is labelled as not synced, matching the "0"
                        // activity id that publish sends when nothing was confirmed.
                        if ("0".equals(lastChecked.getID())) {
                            tvSelect.setText("不同步");
                        } else {
                            tvSelect.setText("同步到：" + lastChecked.getActivity());
                        }
                        mPopupWindow.dismiss();
                        if (selectItem != null
                                && selectItem.getWords() != null && selectItem.getWords().length() > 0) {
                            tv_words.setVisibility(View.VISIBLE);
                        } else {
                            tv_words.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
        }

        // The popup comes from the activity each time it is shown; it gets this content view again
        // and is shown at the top of layoutBody.
        mPopupWindow = ((BaseActivity) getActivity()).getPopupWindow(1);
        mPopupWindow.setAnimationStyle(R.style.popwindow_anim_style);
        mPopupWindow.setContentView(layoutCourseSelector);
        mPopupWindow.showAtLocation(layoutBody, Gravity.TOP, 0, 0);
        mPopupWindow.update();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chooser returns one comma-joined string. For example, "a.jpg,b.jpg" is split into
        // two paths that are appended after the existing ones.
        if (requestCode == 1) {
            if (resultCode == getActivity().RESULT_OK) {
                String choose_images = data.getStringExtra("choose_images");
                UtilsLog.e("PublishImageFragment", "IMAGE_CHOOSER图片选择成功" + choose_images);
                String[] images = choose_images.split(",");
                imageList.addAll(StringUtil.getStringArrayList(images));
                imageAdapter.notifyDataSetChanged();
            } else {
                UtilsLog.e("PublishImageFragment", "IMAGE_CHOOSER图片选择失败");
            }
        } else if (requestCode == 5) {
            if (resultCode == getActivity().RESULT_OK) {
                // Only the deleted paths are used: each is removed from imageList and the grid is
                // redrawn.
                ArrayList<String> imgListLeft = data.getStringArrayListExtra("imagelist_left");
                ArrayList<String> imgListDelete = data.getStringArrayListExtra("imagelist_delete");
                imageList.removeAll(imgListDelete);
                imageAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Called from outside the fragment. Content is trimmed first, so whitespace-only text is
     * rejected like empty text. The activity id is "0" when no course was confirmed.
     */
    public void publish() {
        final BaseActivity activity = (BaseActivity) getActivity();
        if(activity != null){
            final String content = etContent.getText().toString().trim();
            if ("".equals(content)) {
                activity.showToast("请输入内容");
            } else {
                final ClassNew classNew = new ClassNew();
                classNew.setImgs(StringUtil.getListString(imageList));
                classNew.setContent(content);
                classNew.setVideoid("");
                if (lastChecked == null) {
                    classNew.setActivityid("0");
                } else {
                    classNew.setActivityid(lastChecked.getID());
                }

                // When images are attached, their file sizes are summed and 20% headroom is
                // required on the storage card before anything is queued.
                if(imageList.size() != 0){

                    long image_size = 0;
                    for(int i=0;i<imageList.size();i++){
                        String path = imageList.get(i);
                        image_size += AppUtils.getFileSize(path);
                    }
                    long sd_size = AppUtils.getSdRestSpace();

                    Log.e("space", String.format("image: %d, sd: %d", image_size, sd_size));

                    if(image_size * 1.2 > sd_size){
                        // Example: images totalling 10485760 bytes (10 MB) need 12582912 bytes,
                        // which is 12.0 MB, truncated to 12 and then plus 1, so the message asks
                        // for 13 MB. The +1 also adds a megabyte when the size is exact.
                        long need_size = (long)(image_size *1.2);
                        int MB = (int)(need_size / 1024.0 / 1024.0) + 1;
                        if(MB < 1){
                            MB = 1;
                        }
                        String msg = String.format("手机存储卡空间不足，至少需要 %dMB 的剩余空间，请清理存储卡", MB);

                        AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.getContext());
                        builder.setTitle("");
                        builder.setPositiveButton("确定", null);
                        builder.setIcon(R.drawable.logo);
                        builder.setMessage(msg);
                        builder.show();
                    }
                    else{
                        // Image posts carry ftype "1" and text-only posts "0". After queuing, the
                        // upload screen opens and this activity finishes without waiting for the
                        // upload.
                        classNew.setFtype("1");
                        addImageTask(classNew);
                        activity.openActivity(MyBackUploadActivity.class);
                        activity.finish();
                    }
                }
                else{
                    classNew.setFtype("0");
                    activity.showLoadingDialog("正在发布...");
                    // Text-only posts go straight through ClassViewModel. The server message is
                    // always toasted and the dialog cancelled. Only code 0 returns the ClassNew to
                    // the caller under "classnew" with RESULT_OK.
                    ClassViewModel.getInstance().postTwitter(classNew.getContent(), classNew.getImgs(), classNew.getFtype(), classNew.getVideoid(), classNew.getActivityid(),new OnAppRequestListener() {

                        @Override
                        public void onAppRequest(final int code, final String message, final Object obj) {
                            AsyncRefreshUIHelper.asyncRefresh(getActivity(), new AsyncRefreshUIHelper.OnRefreshUIListener() {

                                @Override
                                public void onRefresh(Context context) {
                                    ((BaseActivity) getActivity()).showToast(message);
                                    activity.cancelLoadingDialog();
                                    if (code == 0) {
                                        Intent data = new Intent();
                                        data.putExtra("classnew", classNew);
                                        activity.setResult(Activity.RESULT_OK, data);
                                        activity.finish();
                                    }
                                }
                            });
                        }
                    });
                }

            }
        }
    }

    /**
     * Queues the upload only when the image uploader's task, the agent's current_task and the
     * pool's uploading task are all null. If any one is set, the method returns without queuing
     * anything.
     */
    private void addImageTask(final ClassNew classNew){
        if(image_loader==null){
            image_loader = new ImageUploader();
        }
        if (image_loader.task == null)
        {
            if(upload_agent == null){
                upload_agent = new BackUploadAgent();
            }
            if (upload_agent.current_task == null)
            {
                if(upload_pool == null){
                    upload_pool = new BackUploadPool();
                }
                if (upload_pool.getUploadingTask() == null)
                {
                    // Form fields sent with the upload. The uid comes from AppContext, cid and kid
                    // from the stored account, and the text, ftype and activity id from classNew.
                    HashMap<String, String> dict = new HashMap<String, String>();
                    Account account = SharedPreferencesHelper.getAccount();
                    dict.put("uid",   AppContext.getInstance().getCurrentUid() );
                    dict.put("cid", account.getCid());
                    dict.put("kid", account.getKid());
                    dict.put("classgroup", "0");
                    dict.put("content", classNew.getContent());
                    // imgs is left empty because the image files are passed separately, with
                    // "imgs" given as their field name in addImagesTask.
                    dict.put("imgs", "");
                    dict.put("albumid", "-1");
                    dict.put("ftype", classNew.getFtype());
                    dict.put("videoid", "");
                    dict.put("activity_id", classNew.getActivityid());
                    dict.put("key", "YOUR_API_KEY");
                    // The whole imageList is handed over, labelled "班级动态", with MAIN_GATEWAY plus
                    // "classgroup/postTwitter" as the target URL.
                    BackUploadManager.getInstance().addImagesTask(null, "班级动态",imageList, dict, AppConfig.MAIN_GATEWAY + "classgroup/postTwitter",  "imgs","ieepfiles", "YOUR_UPLOAD_SECRET", false);
                }
            }
        }
    }
}
