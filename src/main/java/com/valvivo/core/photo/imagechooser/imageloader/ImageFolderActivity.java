package com.valvivo.core.photo.imagechooser.imageloader;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valvivo.core.BaseActivity;
import com.valvivo.core.R;
import com.valvivo.core.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

/**
 * Chooses images from the picture folders on the device. The folders show first; a folder opens
 * its images, newest first. Extras: "choose_type" 1 returns the first image tapped, 2 lets the user
 * tick up to "max" images and return them with 完成. Result: "choose_images", the chosen paths
 * joined with commas.
 */
public class ImageFolderActivity extends BaseActivity {

    private static final String[] IMAGE_ENDINGS = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};

    private int chooseType;
    private int max;

    private TextView tvTitle;
    private TextView tvDone;
    private GridView gvImages;

    /**
     * Folder path → its images. Sorted by path.
     */
    private final TreeMap<String, List<String>> folders = new TreeMap<>();
    /**
     * Images of the open folder; null while the folder list shows.
     */
    private List<String> currentImages;
    private final ArrayList<String> chosen = new ArrayList<>();
    private ImageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_folder);
        chooseType = getIntent().getIntExtra("choose_type", 1);
        max = chooseType == 1 ? 1 : getIntent().getIntExtra("max", 9);

        tvTitle = (TextView) findViewById(R.id.navigation_title);
        tvDone = (TextView) findViewById(R.id.navigation_right_tv);
        ImageView ivBack = (ImageView) findViewById(R.id.navigation_left_iv);
        gvImages = (GridView) findViewById(R.id.gv_images);
        tvTitle.setText("选择图片");
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        if (chooseType == 2) {
            tvDone.setVisibility(View.VISIBLE);
            tvDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (chosen.size() == 0) {
                        showToast("请选择图片");
                    } else {
                        returnImages();
                    }
                }
            });
            updateDone();
        }

        adapter = new ImageAdapter();
        gvImages.setAdapter(adapter);
        gvImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (currentImages == null) {
                    String folder = new ArrayList<>(folders.keySet()).get(position);
                    currentImages = folders.get(folder);
                    tvTitle.setText(new File(folder).getName());
                    adapter.notifyDataSetChanged();
                    return;
                }
                String path = currentImages.get(position);
                if (chooseType == 1) {
                    chosen.add(path);
                    returnImages();
                } else if (chosen.contains(path)) {
                    chosen.remove(path);
                } else if (chosen.size() >= max) {
                    showToast("最多只能选择" + max + "张图片");
                } else {
                    chosen.add(path);
                }
                updateDone();
                adapter.notifyDataSetChanged();
            }
        });

        showLoadingDialog("正在查找图片...");
        new Thread() {
            @Override
            public void run() {
                final List<File> found = new ArrayList<>();
                FileUtil.findFiles(Environment.getExternalStorageDirectory(), IMAGE_ENDINGS, found);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFolders(found);
                    }
                });
            }
        }.start();
    }

    private void showFolders(List<File> found) {
        cancelLoadingDialog();
        Collections.sort(found, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File f : found) {
            String folder = f.getParent();
            if (!folders.containsKey(folder)) {
                folders.put(folder, new ArrayList<String>());
            }
            folders.get(folder).add(f.getAbsolutePath());
        }
        if (folders.isEmpty()) {
            showToast("没有找到图片");
        }
        adapter.notifyDataSetChanged();
    }

    private void updateDone() {
        tvDone.setText("完成(" + chosen.size() + "/" + max + ")");
    }

    private void returnImages() {
        StringBuilder sb = new StringBuilder();
        for (String path : chosen) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(path);
        }
        Intent data = new Intent();
        data.putExtra("choose_images", sb.toString());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Back in a folder returns to the folder list; back on the list cancels.
     */
    @Override
    public void onBackPressed() {
        if (currentImages != null) {
            currentImages = null;
            tvTitle.setText("选择图片");
            adapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Folder cells: first image, folder name and count. Image cells: the image, ticked when chosen.
     */
    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return currentImages != null ? currentImages.size() : folders.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ImageFolderActivity.this).inflate(R.layout.item_image_choose, parent, false);
            }
            ImageView ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
            ImageView ivCheck = (ImageView) convertView.findViewById(R.id.iv_check);
            TextView tvName = (TextView) convertView.findViewById(R.id.tv_folder_name);
            String image;
            if (currentImages == null) {
                String folder = new ArrayList<>(folders.keySet()).get(position);
                List<String> images = folders.get(folder);
                image = images.get(0);
                tvName.setVisibility(View.VISIBLE);
                tvName.setText(new File(folder).getName() + "(" + images.size() + ")");
                ivCheck.setVisibility(View.GONE);
            } else {
                image = currentImages.get(position);
                tvName.setVisibility(View.GONE);
                ivCheck.setVisibility(chooseType == 2 ? View.VISIBLE : View.GONE);
                ivCheck.setSelected(chosen.contains(image));
            }
            Glide.with(ImageFolderActivity.this).load(new File(image)).dontAnimate().centerCrop().into(ivImage);
            return convertView;
        }
    }
}
