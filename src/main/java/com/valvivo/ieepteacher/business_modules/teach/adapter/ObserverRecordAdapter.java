/*
 * Shows an observation record as a list: a header row with the record's activity and viewpoint,
 * then editable record items of four kinds (text, image, audio, video), told apart by ctype "0" to
 * "3". Adapter position 0 is always the header and position p shows mDatas[p - 1]. The add buttons
 * in the header and in each item insert a placeholder RecordItem into the shared list, remember it
 * as currentItem, and, for media, launch a picker or recorder through the hosting activity. That
 * activity later fills the placeholder through updateCurrentItem or drops it through
 * removeCurrent. Text edits, deletes and audio playback act directly on the bound RecordItem,
 * which each item holder finds through its layoutChoices tag.
 */
package com.valvivo.ieepteacher.business_modules.teach.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.duanqu.qupai.android.app.QupaiServiceImpl;
import com.valvivo.core.audio.player.AudioPlayUtil;
import com.valvivo.core.audio.player.OnAudioLengthListener;
import com.valvivo.core.audio.player.OnAudioPlayListener;
import com.valvivo.core.audio.record.AudioRecordActivity;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.photo.imagechooser.imageloader.ImageFolderActivity;
import com.valvivo.core.video.chooser.Video;
import com.valvivo.core.video.chooser.VideoSelectedActivity;
import com.valvivo.core.video.record.QupaiUtil;
import com.valvivo.core.video.videoplayer.PLVideoTextureActivity;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.teach.activity.AddObserveRecordActivity;
import com.valvivo.ieepteacher.business_modules.teach.entity.ObserveRecord;
import com.valvivo.ieepteacher.business_modules.teach.entity.RecordItem;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.XUtils3DbHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.util.GlideUtil;
import com.valvivo.ieepteacher.util.ScreenSizeHolder;
import com.valvivo.ieepteacher.widget.CustomRecyclerViewAdapter;

import java.util.List;

import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public class ObserverRecordAdapter extends CustomRecyclerViewAdapter {

    /**
     * Every click path casts this to BaseActivity to start pickers and show dialogs. The item add
     * buttons also cast it to AddObserveRecordActivity when the new item lands last, so it must be
     * an activity of that kind.
     */
    Context context;

    /**
     * Supplies only the header's activity and viewpoint text; nothing here changes it.
     */
    ObserveRecord observeRecord;
    /**
     * Kept by reference and changed in place by every insert and delete, so the caller sees the
     * same list; index i is shown at adapter position i + 1.
     */
    List<RecordItem> mDatas;
    /**
     * Copied onto every RecordItem that an add button creates.
     */
    String activityId;
    /**
     * The audio item tapped most recently, with the holder that showed it. The next tap on a
     * different item uses these to stop the earlier item's animation and clear its playing flag.
     */
    private RecordItem lastAudioItem;
    private MyItemViewHolder lastAudioViewHolder;

    public ObserverRecordAdapter(Context context, ObserveRecord observeRecord, List<RecordItem> mDatas, String activityId) {
        this.context = context;
        this.observeRecord = observeRecord;
        this.mDatas = mDatas;
        this.activityId = activityId;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for a view type other than 0 or 1, which getItemViewType never returns.
        RecyclerView.ViewHolder holder = null;
        if (viewType == 0) {
            // Inflated with no parent, so the XML root's layout params are not applied; the
            // explicit params give the row full width and content height.
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_observe_record_head, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            holder = new MyHeadViewHolder(view);
        } else if (viewType == 1) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_observe_record, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            holder = new MyItemViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MyHeadViewHolder) {
            MyHeadViewHolder myViewHolder = (MyHeadViewHolder) holder;
            myViewHolder.position = position;
            // The header is rebound only when it is notified, so this empty-state hint follows the
            // list size only because every list change here calls notifyDataSetChanged.
            if (mDatas.size() == 0) {
                myViewHolder.tvNoContent.setVisibility(View.VISIBLE);
            } else {
                myViewHolder.tvNoContent.setVisibility(View.GONE);
            }
            myViewHolder.tvActivity.setText(observeRecord.getActivity());
            myViewHolder.tvViewPoint.setText(observeRecord.getViewpoint());

        }
        if (holder instanceof MyItemViewHolder) {
            MyItemViewHolder myViewHolder = (MyItemViewHolder) holder;
            // Kept for the item's add buttons, which use it as the insertion index.
            myViewHolder.position = position;
            // Minus one skips the header row.
            final RecordItem recordItem = mDatas.get(position - 1);
            // The tag is set before setText below because setText fires this holder's TextWatcher,
            // which reads the tag. With the new item already tagged, the text matches the item's
            // own body or description, so nothing is marked as changed.
            myViewHolder.layoutChoices.setTag(recordItem);
            String type = recordItem.getCtype();
            // Text items show only the editor, filled with the body.
            if ("0".equals(type)) {
                myViewHolder.etContent.setVisibility(View.VISIBLE);
                myViewHolder.ivImage.setVisibility(View.GONE);
                myViewHolder.layoutAudio.setVisibility(View.GONE);
                myViewHolder.layoutVideo.setVisibility(View.GONE);

                myViewHolder.etContent.setHint("添加课程观察记录");
                myViewHolder.etContent.setText(recordItem.getBody());

            } else if ("1".equals(type)) {
                myViewHolder.etContent.setVisibility(View.VISIBLE);
                myViewHolder.ivImage.setVisibility(View.VISIBLE);
                myViewHolder.layoutAudio.setVisibility(View.GONE);
                myViewHolder.layoutVideo.setVisibility(View.GONE);
                myViewHolder.etContent.setHint("添加图片说明");
                myViewHolder.etContent.setText(recordItem.getDescribe());
                // Target width for the auto-fit load; for example, a screen width of 1080 gives
                // 996.624.
                double imageFitWidth = 0.9228 * ScreenSizeHolder.screenWidth;
                GlideUtil.loadAutoFitRoundCornerImage(recordItem.getBody(), myViewHolder.ivImage, imageFitWidth);

            } else if ("2".equals(type)) {
                myViewHolder.etContent.setVisibility(View.GONE);
                myViewHolder.ivImage.setVisibility(View.GONE);
                myViewHolder.layoutAudio.setVisibility(View.VISIBLE);
                myViewHolder.layoutVideo.setVisibility(View.GONE);
                // The length is rounded up to whole units; for example, a stored length of 2500
                // gives ceil(2.5) = 3 and shows "3'".
                if (recordItem.getFileLength() > 0) {
                    myViewHolder.tvAudioDuration.setText((int) Math.ceil(recordItem.getFileLength() / 1000.0) + "'");
                } else {
                    // With no length stored yet, the player is asked for it. The result is cached
                    // on the item so later binds take the branch above. A reused holder shows no
                    // length meanwhile, and one rebound to another item by then is left alone.
                    myViewHolder.tvAudioDuration.setText("");
                    try {
                        AudioPlayUtil.getInstance().getAudioLength(recordItem.getBody(), new OnAudioLengthListener() {
                            @Override
                            public void onGetLength(int audioLength) {
                                recordItem.setFileLength(audioLength);
                                if (myViewHolder.layoutChoices.getTag() == recordItem) {
                                    myViewHolder.tvAudioDuration.setText((int) Math.ceil(recordItem.getFileLength() / 1000.0) + "'");
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The playing flag lives on the item, so a holder rebound during playback still
                // hides or shows the cover correctly.
                if (recordItem.isPlaying()) {
                    myViewHolder.ivSoundhide.setVisibility(View.GONE);
                } else {
                    myViewHolder.ivSoundhide.setVisibility(View.VISIBLE);
                }

            } else if ("3".equals(type)) {
                myViewHolder.etContent.setVisibility(View.GONE);
                myViewHolder.ivImage.setVisibility(View.GONE);
                myViewHolder.layoutAudio.setVisibility(View.GONE);
                myViewHolder.layoutVideo.setVisibility(View.VISIBLE);

                String videoPath = recordItem.getBody();
                UtilsLog.e("ObserverRecordAdapter", "video:" + videoPath);
                double imageFitWidth = 0.9228 * ScreenSizeHolder.screenWidth;
                // Remote videos get a frame grabbed by the file host; local ones use the saved thumbnail
                if (videoPath != null && videoPath.contains(AppConfig.FILE_HOST)) {
                    GlideUtil.loadAutoFitRoundCornerImage(videoPath + "?vframe/jpg/offset/1", myViewHolder.ivThumbnail, imageFitWidth);
                } else {
                    GlideUtil.loadAutoFitRoundCornerImage("file://" + recordItem.getLocalVideoThumbnail(), myViewHolder.ivThumbnail, imageFitWidth);
                }

            }
            // The choices panel state is stored on the item, so it survives scrolling and
            // rebinding.
            if (recordItem.isChoosing()) {
                myViewHolder.layoutChoices.setVisibility(View.VISIBLE);
            } else {
                myViewHolder.layoutChoices.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty list still shows the header and its add
        // buttons.
        return mDatas.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row is the header; every other position maps to an item.
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Fills in the placeholder that the last add button inserted, after the picker or recorder
     * returns. With no currentItem nothing changes, but the list is still refreshed.
     */
    public void updateCurrentItem(String body, String describe) {
        if (currentItem != null) {
            currentItem.setBody(body);
            currentItem.setDescribe(describe);
        }
        notifyDataSetChanged();
    }

    /**
     * Same as above, but also stores the local thumbnail path and an operate code chosen by the
     * caller.
     */
    public void updateCurrentItem(String body, String describe, String thumbnailPath, String opt) {
        if (currentItem != null) {
            currentItem.setBody(body);
            currentItem.setDescribe(describe);
            currentItem.setLocalVideoThumbnail(thumbnailPath);
            currentItem.setOperate(opt);
        }
        notifyDataSetChanged();
    }

    /**
     * Fills a video placeholder from a picked video: path as body, width, height and duration as
     * fileLength. Operate is set to "5", the same code the video add buttons give, and the
     * description is cleared.
     */
    public void updateCurrentItem(Video video, String thumbnailPath) {
        if (currentItem != null) {
            currentItem.setBody(video.getPath());
            currentItem.setDescribe("");
            currentItem.setLocalVideoThumbnail(thumbnailPath);
            currentItem.setOperate("5");
            currentItem.setWidth(video.getWidth());
            currentItem.setHeight(video.getHeight());
            currentItem.setFileLength(video.getDuration());
        }
        notifyDataSetChanged();
    }

    /**
     * Drops the pending placeholder, for example when the video source dialog is cancelled. If the
     * item is no longer in the list, List.remove finds nothing and only the refresh happens.
     */
    public void removeCurrent() {
        mDatas.remove(currentItem);
        notifyDataSetChanged();
    }

    /**
     * Set by every add button to the item it inserts. It keeps pointing at that item after an
     * update or removal, so a later update call writes to the same object.
     */
    private RecordItem currentItem;

    class MyHeadViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvText;
        private final TextView tvPic;
        private final TextView tvAudio;
        private final TextView tvVideo;
        private int position;
        private final TextView tvActivity;
        private final TextView tvViewPoint;
        /**
         * Shown only while the list has no items.
         */
        private View tvNoContent;

        public MyHeadViewHolder(View view) {
            super(view);
            tvNoContent = view.findViewById(R.id.tv_no_content);
            tvActivity = (TextView) view.findViewById(R.id.tv_activity);
            tvViewPoint = (TextView) view.findViewById(R.id.tv_viewpoint);

            tvText = (TextView) view.findViewById(R.id.tv_text);
            tvPic = (TextView) view.findViewById(R.id.tv_pic);
            tvAudio = (TextView) view.findViewById(R.id.tv_audio);
            tvVideo = (TextView) view.findViewById(R.id.tv_video);

            // Header add buttons insert at index 0, which appears directly under the header at
            // adapter position 1. A text item needs no picker, so it is only inserted.
            tvText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecordItem recordItem = new RecordItem();
                    recordItem.setChoosing(false);
                    recordItem.setCtype("0");
                    recordItem.setState(0);
                    recordItem.setActivity_id(activityId);
                    recordItem.setOperate("2");
                    currentItem = recordItem;
                    mDatas.add(0, recordItem);
                    ObserverRecordAdapter.this.notifyDataSetChanged();
                }
            });

            // The placeholder is inserted before the chooser opens. The result comes back to the
            // activity under request code 1, and the activity must pass it to updateCurrentItem.
            tvPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecordItem recordItem = new RecordItem();
                    recordItem.setChoosing(false);
                    recordItem.setCtype("1");
                    recordItem.setState(0);
                    recordItem.setActivity_id(activityId);
                    recordItem.setOperate("1");
                    currentItem = recordItem;
                    mDatas.add(0, recordItem);
                    ObserverRecordAdapter.this.notifyDataSetChanged();

                    Intent intent = new Intent(context, ImageFolderActivity.class);
                    intent.putExtra("choose_type", 1);
                    intent.putExtra("save_dir", AppConfig.DIR_IMAGE);
                    BaseActivity activity = (BaseActivity) context;
                    activity.startActivityForResult(intent, 1);
                }
            });

            // The recorder result comes back under request code 8.
            tvAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecordItem recordItem = new RecordItem();
                    recordItem.setChoosing(false);
                    recordItem.setCtype("2");
                    recordItem.setState(0);
                    recordItem.setActivity_id(activityId);
                    recordItem.setOperate("1");
                    currentItem = recordItem;
                    mDatas.add(0, recordItem);
                    ObserverRecordAdapter.this.notifyDataSetChanged();

                    Intent intent = new Intent(context, AudioRecordActivity.class);
                    BaseActivity activity = (BaseActivity) context;
                    activity.startActivityForResult(intent, 8);
                }
            });

            // The user picks a video source in a dialog. Cancelling the dialog removes the
            // placeholder again; a chosen source returns its result under request code 7
            // (recording) or 6 (local file, without transcoding).
            tvVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecordItem recordItem = new RecordItem();
                    recordItem.setChoosing(false);
                    recordItem.setCtype("3");
                    recordItem.setState(0);
                    recordItem.setActivity_id(activityId);
                    recordItem.setOperate("5");
                    currentItem = recordItem;
                    mDatas.add(0, recordItem);
                    ObserverRecordAdapter.this.notifyDataSetChanged();

                    CharSequence[] items = {"录制视频", "本地视频"};
                    BaseActivity activity = (BaseActivity) context;
                    activity.showDialogItems(items, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // Index 0 is the record entry; any other index opens the local video
                            // chooser.
                            if (item == 0) {
                                toQupaiRecordPage();
                            } else {
                                Intent intent = new Intent(context, VideoSelectedActivity.class);
                                intent.putExtra("need_transcode", false);
                                BaseActivity activity = (BaseActivity) context;
                                activity.startActivityForResult(intent, 6);
                            }

                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            removeCurrent();
                        }
                    });
                }
            });
        }
    }

    /**
     * Opens the recording page of the Qupai service; its result returns to the activity under
     * request code 7.
     */
    private void toQupaiRecordPage() {
        QupaiServiceImpl sService = QupaiUtil.getQupaiService();
        sService.showRecordPage((BaseActivity) context, 7);
    }


    /**
     * Listeners are attached once, when the holder is created. They read the item from the
     * layoutChoices tag rather than capturing one, because the holder is rebound to different
     * items as the list scrolls.
     */
    class MyItemViewHolder extends RecyclerView.ViewHolder {

        private final ImageView ivImage;
        private final EditText etContent;
        private final RelativeLayout layoutAudio;
        FrameLayout layoutVideo;
        private final View addRecord;

        private final View layoutChoices;
        private final View ivCancel;
        private final View ivDelete;
        private final View ivText;
        private final View ivAddImage;
        private final View ivAddAudio;
        private final View ivAddVideo;
        private final TextView tvAudioDuration;
        private final ImageView ivSoundLevel;
        private final ImageView ivSoundhide;
        ImageView ivThumbnail;
        ImageView ivVideoPlay;
        /**
         * Adapter position from the last bind; the add buttons use it as the list index for
         * insertion.
         */
        private int position;

        public MyItemViewHolder(View view) {
            super(view);
            ivImage = (ImageView) view.findViewById(R.id.iv_image);
            etContent = (EditText) view.findViewById(R.id.et_content);
            layoutAudio = (RelativeLayout) view.findViewById(R.id.layout_audio);
            layoutVideo = (FrameLayout) view.findViewById(R.id.layout_video);
            addRecord = view.findViewById(R.id.tv_add_record);
            layoutChoices = view.findViewById(R.id.layout_add_record_choices);
            ivCancel = view.findViewById(R.id.iv_add_cancel);
            ivDelete = view.findViewById(R.id.iv_delete);
            ivText = view.findViewById(R.id.iv_add_text);
            ivAddImage = view.findViewById(R.id.iv_add_image);
            ivAddAudio = view.findViewById(R.id.iv_add_audio);
            ivAddVideo = view.findViewById(R.id.iv_add_video);
            tvAudioDuration = (TextView) view.findViewById(R.id.tv_audioduration);
            ivSoundLevel = (ImageView) view.findViewById(R.id.iv_soundlevel);
            ivSoundhide = (ImageView) view.findViewById(R.id.iv_soundhide);
            ivThumbnail = (ImageView) view.findViewById(R.id.iv_video_thumbnail);
            ivVideoPlay = (ImageView) view.findViewById(R.id.iv_video_play);
            // Inserting at index position puts the new item right after the clicked one. For
            // example, the item at adapter position 3 is mDatas[2], so the new item goes to
            // mDatas[3] and appears at position 4.
            ivText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecordItem recordItem = new RecordItem();
                    recordItem.setChoosing(false);
                    recordItem.setCtype("0");
                    recordItem.setState(0);
                    recordItem.setActivity_id(activityId);
                    recordItem.setOperate("2");
                    currentItem = recordItem;
                    mDatas.add(position, recordItem);
                    ObserverRecordAdapter.this.notifyDataSetChanged();

                    // True only when the new item is last. For example, with 3 items, clicking the
                    // last one (position 3) inserts at index 3, the size becomes 4, and 3 == 4 -
                    // 1, so the list scrolls to the bottom.
                    if (position == mDatas.size() - 1) {
                        AddObserveRecordActivity addObserveRecordActivity = (AddObserveRecordActivity) context;
                        addObserveRecordActivity.scrollToBottom();
                    }
                }
            });
            // Same placement and scrolling as text, then the same image chooser as the header,
            // using request code 1.
            ivAddImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecordItem recordItem = new RecordItem();
                    recordItem.setChoosing(false);
                    recordItem.setCtype("1");
                    recordItem.setState(0);
                    recordItem.setActivity_id(activityId);
                    recordItem.setOperate("1");
                    currentItem = recordItem;
                    mDatas.add(position, recordItem);
                    ObserverRecordAdapter.this.notifyDataSetChanged();
                    if (position == mDatas.size() - 1) {
                        AddObserveRecordActivity addObserveRecordActivity = (AddObserveRecordActivity) context;
                        addObserveRecordActivity.scrollToBottom();
                    }
                    Intent intent = new Intent(context, ImageFolderActivity.class);
                    intent.putExtra("choose_type", 1);
                    intent.putExtra("save_dir", AppConfig.DIR_IMAGE);
                    BaseActivity activity = (BaseActivity) context;
                    activity.startActivityForResult(intent, 1);

                }
            });
            // Same placement, then the audio recorder, using request code 8.
            ivAddAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecordItem recordItem = new RecordItem();
                    recordItem.setChoosing(false);
                    recordItem.setCtype("2");
                    recordItem.setState(0);
                    recordItem.setActivity_id(activityId);
                    recordItem.setOperate("1");
                    currentItem = recordItem;
                    mDatas.add(position, recordItem);
                    ObserverRecordAdapter.this.notifyDataSetChanged();
                    if (position == mDatas.size() - 1) {
                        AddObserveRecordActivity addObserveRecordActivity = (AddObserveRecordActivity) context;
                        addObserveRecordActivity.scrollToBottom();
                    }

                    Intent intent = new Intent(context, AudioRecordActivity.class);
                    BaseActivity activity = (BaseActivity) context;
                    activity.startActivityForResult(intent, 8);

                }
            });
            // Same placement, then the same record-or-pick dialog as the header; cancelling it
            // removes the placeholder.
            ivAddVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecordItem recordItem = new RecordItem();
                    recordItem.setChoosing(false);
                    recordItem.setCtype("3");
                    recordItem.setState(0);
                    recordItem.setActivity_id(activityId);
                    recordItem.setOperate("5");
                    currentItem = recordItem;
                    mDatas.add(position, recordItem);
                    ObserverRecordAdapter.this.notifyDataSetChanged();
                    if (position == mDatas.size() - 1) {
                        AddObserveRecordActivity addObserveRecordActivity = (AddObserveRecordActivity) context;
                        addObserveRecordActivity.scrollToBottom();
                    }
                    CharSequence[] items = {"录制视频", "本地视频"};
                    BaseActivity activity = (BaseActivity) context;
                    activity.showDialogItems(items, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            if (item == 0) {
                                toQupaiRecordPage();
                            } else {
                                Intent intent = new Intent(context, VideoSelectedActivity.class);
                                intent.putExtra("need_transcode", false);
                                BaseActivity activity = (BaseActivity) context;
                                activity.startActivityForResult(intent, 6);
                            }

                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            removeCurrent();
                        }
                    });

                }
            });
            // The item is read from the tag when the user confirms, not when the dialog opens.
            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity activity = (BaseActivity) context;
                    activity.showDialog("确定要删除这条记录吗？", "确定", "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RecordItem recordItem = (RecordItem) layoutChoices.getTag();
                            // An item with a null or empty ID has its local row deleted. An item
                            // with an ID keeps its rows matched by recordid, with operate set to
                            // "3". A DbException is only printed, and in every case the item still
                            // leaves the list.
                            if (recordItem.getID() == null || "".equals(recordItem.getID())) {
                                try {
                                    XUtils3DbHelper.getDB().delete(recordItem);
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    XUtils3DbHelper.getDB().update(RecordItem.class, WhereBuilder.b("recordid", "=", recordItem.getID()), new KeyValue("operate", "3"));

                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                            }
                            mDatas.remove(recordItem);
                            ObserverRecordAdapter.this.notifyDataSetChanged();
                        }
                    }, null);

                }
            });

            // Opens the choices panel. Setting the flag on the item keeps the panel open if the
            // row is rebound.
            addRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((RecordItem) layoutChoices.getTag()).setChoosing(true);
                    layoutChoices.setVisibility(View.VISIBLE);
                }
            });
            ivCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((RecordItem) layoutChoices.getTag()).setChoosing(false);
                    layoutChoices.setVisibility(View.GONE);
                }
            });
            // One watcher per holder for the holder's whole life; it follows whichever item is
            // currently tagged.
            etContent.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Only text items (body) and image items (description) take typed text; audio
                    // and video items are left unchanged.
                    RecordItem recordItem = (RecordItem) layoutChoices.getTag();
                    if ("0".equals(recordItem.getCtype())) {
                        // The equality check skips the echo from setText during bind. A real
                        // change marks items with state 1 with operate "4"; other items keep their
                        // operate code. A null body is shown as empty text, so binding such an
                        // item stores "" as its body.
                        if (!s.toString().equals(recordItem.getBody())) {
                            if (recordItem.getState() == 1) {
                                recordItem.setOperate("4");
                            }
                            recordItem.setBody(s.toString());
                        }

                    } else if ("1".equals(recordItem.getCtype())) {
                        if (!s.toString().equals(recordItem.getDescribe())) {
                            if (recordItem.getState() == 1) {
                                recordItem.setOperate("4");
                            }
                            recordItem.setDescribe(s.toString());
                        }

                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            layoutAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles playback for the tapped item; the item's playing flag and the cover
                    // image are kept in step.
                    final RecordItem recordItem = (RecordItem) layoutChoices.getTag();
                    // A different item that is still flagged as playing has its animation stopped,
                    // its flag cleared and its cover shown again.
                    if (recordItem != lastAudioItem && lastAudioItem != null && lastAudioItem.isPlaying()) {
                        AnimationDrawable animationDrawable = ((AnimationDrawable) lastAudioViewHolder.ivSoundLevel.getDrawable());
                        animationDrawable.stop();
                        lastAudioItem.setPlaying(false);
                        lastAudioViewHolder.ivSoundhide.setVisibility(View.VISIBLE);
                    }
                    lastAudioItem = recordItem;
                    lastAudioViewHolder = MyItemViewHolder.this;
                    // Tapping the item that is playing pauses it instead of restarting it.
                    if (recordItem.isPlaying()) {
                        AudioPlayUtil.getInstance().pausePlay();
                        recordItem.setPlaying(false);
                        MyItemViewHolder.this.ivSoundhide.setVisibility(View.VISIBLE);
                        AnimationDrawable animationDrawable = ((AnimationDrawable) ivSoundLevel.getDrawable());
                        animationDrawable.stop();
                    } else {

                        // The flag and cover are set before initPlay, so the catch block below can
                        // undo them if starting fails.
                        recordItem.setPlaying(true);
                        MyItemViewHolder.this.ivSoundhide.setVisibility(View.GONE);

                        try {
                            AudioPlayUtil.getInstance().initPlay(recordItem.getBody(), new OnAudioPlayListener() {
                                @Override
                                public void onStart(int max) {
                                    // Stores the reported length, so later binds show the duration
                                    // without asking the player again.
                                    recordItem.setFileLength(max);
                                }

                                @Override
                                public void onComplete() {
                                    // Completion and error both reset this holder's animation,
                                    // flag and cover, even if the holder has since been rebound.
                                    AnimationDrawable animationDrawable = ((AnimationDrawable) ivSoundLevel.getDrawable());
                                    animationDrawable.stop();
                                    recordItem.setPlaying(false);
                                    MyItemViewHolder.this.ivSoundhide.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onUpdateProgress(int progress) {

                                }

                                @Override
                                public void onError() {
                                    AnimationDrawable animationDrawable = ((AnimationDrawable) ivSoundLevel.getDrawable());
                                    animationDrawable.stop();
                                    recordItem.setPlaying(false);
                                    MyItemViewHolder.this.ivSoundhide.setVisibility(View.VISIBLE);
                                }
                            });
                            ((AnimationDrawable) ivSoundLevel.getDrawable()).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            recordItem.setPlaying(false);
                            MyItemViewHolder.this.ivSoundhide.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            ivVideoPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecordItem recordItem = (RecordItem) layoutChoices.getTag();
                    Intent intent = new Intent(context, PLVideoTextureActivity.class);
                    String url = recordItem.getBody();
                    if (!url.contains("http://") && !url.contains("https://")) {
                        url = "file://" + url;
                    }
                    intent.putExtra("videoPath", url);
                    // Both player flags are passed as 0 for this playback.
                    intent.putExtra("mediaCodec", 0);
                    intent.putExtra("liveStreaming", 0);
                    context.startActivity(intent);
                }
            });

        }
    }


    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Glide.clear cancels pending loads for both image views, so an image still loading for
        // the old item does not land in the reused row.
        super.onViewRecycled(holder);
        UtilsLog.e("ObserverRecordAdapter", "onViewRecycled");
        if (holder instanceof MyItemViewHolder) {
            MyItemViewHolder myViewHolder = (MyItemViewHolder) holder;
            Glide.clear(myViewHolder.ivImage);
            Glide.clear(myViewHolder.ivThumbnail);
        }
    }

}
