package com.valvivo.core.video.chooser;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valvivo.core.BaseActivity;
import com.valvivo.core.R;
import com.valvivo.core.util.FileUtil;
import com.valvivo.core.util.MediaUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the videos on the device, newest first. Tapping one returns it with RESULT_OK:
 * "video_path" (String) and "video" (Video). The callers pass "need_transcode" false; transcoding
 * is theirs.
 */
public class VideoSelectedActivity extends BaseActivity {

    private static final String[] VIDEO_ENDINGS = {".mp4", ".3gp", ".mov", ".mkv", ".m4v", ".webm", ".avi"};

    private final List<Video> videos = new ArrayList<>();
    private BaseAdapter adapter;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_selected);
        ((TextView) findViewById(R.id.navigation_title)).setText("选择视频");
        ImageView ivBack = (ImageView) findViewById(R.id.navigation_left_iv);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        ListView lvVideos = (ListView) findViewById(R.id.lv_videos);
        adapter = new VideoAdapter();
        lvVideos.setAdapter(adapter);
        lvVideos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Video video = videos.get(position);
                Intent data = new Intent();
                data.putExtra("video_path", video.getPath());
                data.putExtra("video", video);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        showLoadingDialog("正在查找视频...");
        new Thread() {
            @Override
            public void run() {
                List<File> files = new ArrayList<>();
                FileUtil.findFiles(Environment.getExternalStorageDirectory(), VIDEO_ENDINGS, files);
                Collections.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        return Long.compare(b.lastModified(), a.lastModified());
                    }
                });
                final List<Video> found = new ArrayList<>();
                for (File f : files) {
                    found.add(readVideo(f));
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelLoadingDialog();
                        videos.addAll(found);
                        tvEmpty.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }.start();
    }

    /**
     * Size (as shown, so a video turned by 90 degrees has its sides swapped), duration and type
     * come from the file's metadata; what it lacks stays 0 (the type falls back to the one its
     * ending names).
     */
    private static Video readVideo(File f) {
        Video video = new Video();
        video.setPath(f.getAbsolutePath());
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(f.getAbsolutePath());
            int width = number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rotation = number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            boolean turned = rotation == 90 || rotation == 270;
            video.setWidth(turned ? height : width);
            video.setHeight(turned ? width : height);
            video.setDuration(number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            video.setType(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (video.getType() == null) {
            video.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(f.getName().toLowerCase())));
        }
        return video;
    }

    private static int number(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Rows: first frame, file name, duration and size.
     */
    private class VideoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public Object getItem(int position) {
            return videos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(VideoSelectedActivity.this).inflate(R.layout.item_video_selected, parent, false);
            }
            Video video = videos.get(position);
            File file = new File(video.getPath());
            ImageView ivThumb = (ImageView) convertView.findViewById(R.id.iv_video_thumbnail);
            ((TextView) convertView.findViewById(R.id.tv_video_name)).setText(file.getName());
            ((TextView) convertView.findViewById(R.id.tv_video_info)).setText(String.format("时长 %s   大小 %.1fMB",
                    MediaUtil.formatTime(video.getDuration()), file.length() / 1024f / 1024f));
            Glide.with(VideoSelectedActivity.this).load(file).dontAnimate().centerCrop().into(ivThumb);
            return convertView;
        }
    }
}
