/*
 * Shows and edits the observation-record items of one course activity, then saves their order
 * locally and hands the work to a background service. init wires the back and save buttons and
 * reads activityId from the intent before getData requests the record. The request's result is
 * handled through AsyncRefreshUIHelper, and the items are taken either from local rows that carry
 * changes or from the server's copy, which replaces the local rows. mDatas is shared with
 * ObserverRecordAdapter, and onActivityResult feeds picked or recorded media into the adapter's
 * current item. Saving writes positions back to the database, starts ObserveRecordTaskService and
 * closes the screen.
 */
package com.valvivo.ieepteacher.business_modules.teach.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.duanqu.qupai.android.app.QupaiDraftManager;
import com.duanqu.qupai.editor.EditorResult;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.util.BitmapUtil;
import com.valvivo.core.util.MediaUtil;
import com.valvivo.core.video.chooser.Video;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.teach.CourseViewModel;
import com.valvivo.ieepteacher.business_modules.teach.adapter.ObserverRecordAdapter;
import com.valvivo.ieepteacher.business_modules.teach.entity.ObserveRecord;
import com.valvivo.ieepteacher.business_modules.teach.entity.RecordItem;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.XUtils3DbHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.taskmanager.ObserveRecordTaskService;
import com.valvivo.ieepteacher.taskmanager.activity.TaskProgressActivity;

import java.util.ArrayList;
import java.util.List;

import org.xutils.db.sqlite.WhereBuilder;

public class AddObserveRecordActivity extends BaseActivity {
    private TextView tvTitle;
    private ImageView ivBack;
    private TextView tvRight;
    RecyclerView mRecyclerView;
    private ObserverRecordAdapter mAdapter;
    private String activityId;
    private ObserveRecord observeRecord;
    /**
     * Backing list for the adapter; it stays null until a successful load, and its order is the
     * order that saving writes as orderno.
     */
    private ArrayList<RecordItem> mDatas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_observe_record);
        tvTitle = (TextView)findViewById(R.id.navigation_title);
        ivBack = (ImageView)findViewById(R.id.navigation_left_iv);
        tvRight = (TextView)findViewById(R.id.navigation_right_tv);
        mRecyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        init();
    }

    private void init(){
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tvTitle.setText("添加观察记录");
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText("保存");
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // i runs from 1 to the list size, so orderno is 1-based: the first item in
                    // mDatas gets orderno 1, the third gets 3.
                    for (int i=1;i<mDatas.size()+1;i++){
                        RecordItem item = mDatas.get(i-1);
                        // A state 1 item is kept untouched, and not saved, when its orderno
                        // already equals its position and it was not edited, or its operate is "3".
                        // Otherwise its operate becomes "4" so the new order is saved. For example,
                        // a state 1 item at position 2 with orderno 3 gets operate "4" and orderno 2.
                        if (item.getState()==1){
                            UtilsLog.e("AddObserveRecord","net data:position = "+i);
                            if (item.getOrderno()==i&&!"4".equals(item.getOperate())){
                                UtilsLog.e("AddObserveRecord","keep,position = "+i);
                                continue;
                            }else if ("3".equals(item.getOperate())){
                                UtilsLog.e("AddObserveRecord","keep,gona to delete");
                                continue;
                            }else {
                                UtilsLog.e("AddObserveRecord","keep,update operate");
                                item.setOperate("4");
                            }
                        }
                        // Items of any state other than 1 always take their current position and
                        // are saved; a state 1 item skipped above is not written at all.
                        item.setOrderno(i);
                        XUtils3DbHelper.getDB().saveOrUpdate(item);
                    }
                    // Every item is written before the service starts; the intent carries only a
                    // handle type and no item data.
                    openActivity(TaskProgressActivity.class);
                    Intent intent = new Intent(AddObserveRecordActivity.this,ObserveRecordTaskService.class);
                    intent.putExtra("handle_type","TASK_OBSERVE_RECORD");
                    startService(intent);
                    finish();
                }catch (Exception e){
                    e.printStackTrace();
                    showToast("保存失败！");
                }
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        activityId = getIntent().getStringExtra("activityId");
        getData();
    }

    private void getData() {
        // The server record is requested on each open, even when the local rows end up being shown
        // instead of it.
        CourseViewModel.getInstance().courseActivityAssessGetModel(activityId, new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, final String message, final Object obj) {
                AsyncRefreshUIHelper.asyncRefresh(AddObserveRecordActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context mContext) {
                        if (code==0){
                            observeRecord = (ObserveRecord)obj;
                            if (observeRecord!=null){
                                mDatas = new ArrayList<RecordItem>();
                                // The adapter is built around the same mDatas instance before that
                                // list is filled, and is attached to the RecyclerView only after
                                // filling succeeds, so the list stays empty if the database work
                                // throws.
                                mAdapter = new ObserverRecordAdapter(mContext,observeRecord,mDatas,activityId);
                                try{
                                    // 判断本地数据库是否有该活动的数据
                                    List<RecordItem> pending = XUtils3DbHelper.getDB().selector(RecordItem.class).where("activity_id","=",activityId).and("operate","!=","0").findAll();
                                    if (pending!=null&&pending.size()>0){
                                        UtilsLog.e("AddObserveRecord","local data");
                                        //如果本地数据库里有该活动的数据，直接取出来显示
                                        List<RecordItem> list = XUtils3DbHelper.getDB().selector(RecordItem.class).where("activity_id","=",activityId).and("operate","!=","3").orderBy("orderno").findAll();
                                        if (list!=null){
                                            mDatas.addAll(list);
                                        }
                                    }else {
                                        UtilsLog.e("AddObserveRecord","net data");
                                        //将数据存入数据库并显示
                                        XUtils3DbHelper.getDB().delete(RecordItem.class, WhereBuilder.b("activity_id","=",activityId));
                                        XUtils3DbHelper.getDB().save(observeRecord.getCourse_assess());
                                        // The list is read back from the database rather than
                                        // taken from the response, so mDatas holds the stored
                                        // entities, ordered by orderno.
                                        List<RecordItem> list = XUtils3DbHelper.getDB().selector(RecordItem.class).where("activity_id","=",activityId).orderBy("orderno").findAll();
                                        if (list!=null){
                                            mDatas.addAll(list);
                                        }
                                    }
                                    mRecyclerView.setAdapter(mAdapter);
                                }catch (Exception e){
                                    Log.e("AddObserveRecord","Exception:"+e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        }else {
                            // A non-zero code shows the server message and leaves mDatas and
                            // mAdapter null.
                            showToast(message);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1, 8, 6 and 7 are the image, audio, video and recorder results. For each,
        // success fills the adapter's current item and any other result removes it through
        // removeCurrent.
        if (requestCode==1){//图片
            if (resultCode==RESULT_OK){
                String fileUrl = data.getStringExtra("choose_images");
                mAdapter.updateCurrentItem(fileUrl,"");
            }else {
                showToast("取消");
                mAdapter.removeCurrent();
            }
        }else if (requestCode==8){//音频
            if (resultCode==RESULT_OK){
                String audioPath = data.getStringExtra("audio_path");
                mAdapter.updateCurrentItem(audioPath,"");
            }else {
                showToast("取消");
                mAdapter.removeCurrent();
            }
        }else if (requestCode==6){//视频
            if (resultCode==RESULT_OK){
                Video video = (Video)data.getSerializableExtra("video");
                // 压缩视频缩略图
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(video.getPath(),MediaStore.Video.Thumbnails.MINI_KIND);
                String from_url = "";
                if (bitmap!=null){
                    from_url = BitmapUtil.getCompressImagePath(bitmap);
                    bitmap.recycle();
                }
                mAdapter.updateCurrentItem(video,from_url);
            }else {
                mAdapter.removeCurrent();
            }
        }else if (requestCode == 7){//趣拍 完成录制
            if (resultCode == RESULT_OK){//录制成功
                EditorResult result = new EditorResult(data);
                result.getThumbnail();
                result.getDuration();
                UtilsLog.e("AddObserveRecord","趣拍录制成功，路径："+result.getPath());
                // The recorded file path goes to MediaUtil.checkMedia before the thumbnail is made
                // from that same path.
                MediaUtil.checkMedia(this, result.getPath());
                String file_url = result.getPath();
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(file_url,MediaStore.Video.Thumbnails.MINI_KIND);
                String from_url = "";
                if (bitmap!=null){
                    from_url = BitmapUtil.getCompressImagePath(bitmap);
                    bitmap.recycle();
                }
                // Unlike the picker branches, this passes the file path, an empty string, the
                // thumbnail path and "1" to the four-argument updateCurrentItem.
                mAdapter.updateCurrentItem(file_url,"",from_url,"1");
                QupaiDraftManager draftManager = new QupaiDraftManager(); //草稿箱管理类的实例
                // The recorder's draft is deleted only after the adapter has been given the
                // recorded path.
                draftManager.deleteDraft(data);
            }else {
                // Cancel and other failures are told apart only in the log; both remove the
                // current item without a toast, as in the video branch.
                if (resultCode==RESULT_CANCELED){
                    UtilsLog.e("AddObserveRecord","取消录制");
                }else {
                    UtilsLog.e("AddObserveRecord","趣拍录制失败");
                }
                mAdapter.removeCurrent();
            }
        }
    }

    /**
     * Scrolls after a 500 ms delay on the view's message queue, to position mDatas.size(), one
     * past the last index of mDatas. The size is read when the delay ends, not when this is
     * called.
     */
    public void scrollToBottom() {
        mRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.scrollToPosition(mDatas.size());
            }
        }, 500);
    }
}
