package com.valvivo.core.photo.imagescan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valvivo.core.BaseActivity;
import com.valvivo.core.R;
import com.valvivo.core.util.AppUtil;
import com.valvivo.core.util.MediaUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Shows the images of "imagelist" (paths or URLs) one page each, starting at "position".
 * "type" 1 only views them; with "savedir", 保存 copies the shown image into that folder.
 * "type" 2 lets the user delete images; closing returns "imagelist_left" and "imagelist_delete"
 * with RESULT_OK.
 */
public class ImageScanActivity extends BaseActivity {

    private int type;
    private String saveDir;
    private ArrayList<String> images;
    private final ArrayList<String> deleted = new ArrayList<>();

    private TextView tvTitle;
    private ViewPager vpImages;
    private PagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_scan);
        Intent intent = getIntent();
        type = intent.getIntExtra("type", 1);
        saveDir = intent.getStringExtra("savedir");
        images = intent.getStringArrayListExtra("imagelist");
        if (images == null) {
            images = new ArrayList<>();
        }

        tvTitle = (TextView) findViewById(R.id.navigation_title);
        ImageView ivBack = (ImageView) findViewById(R.id.navigation_left_iv);
        TextView tvRight = (TextView) findViewById(R.id.navigation_right_tv);
        vpImages = (ViewPager) findViewById(R.id.vp_images);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        if (type == 2) {
            tvRight.setVisibility(View.VISIBLE);
            tvRight.setText("删除");
            tvRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteCurrent();
                }
            });
        } else if (saveDir != null) {
            tvRight.setVisibility(View.VISIBLE);
            tvRight.setText("保存");
            tvRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (images.size() > 0) {
                        save(images.get(vpImages.getCurrentItem()));
                    }
                }
            });
        }

        adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView iv = new ImageView(ImageScanActivity.this);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                String image = images.get(position);
                Glide.with(ImageScanActivity.this).load(image.startsWith("http") ? image : "file://" + image)
                        .dontAnimate().into(iv);
                container.addView(iv);
                return iv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            /**
             * Pages are rebuilt after a delete.
             */
            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }
        };
        vpImages.setAdapter(adapter);
        vpImages.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle();
            }
        });
        vpImages.setCurrentItem(intent.getIntExtra("position", 0));
        updateTitle();
    }

    private void updateTitle() {
        tvTitle.setText((vpImages.getCurrentItem() + 1) + "/" + images.size());
    }

    /**
     * Deleting the last image closes the screen.
     */
    private void deleteCurrent() {
        if (images.size() == 0) {
            return;
        }
        deleted.add(images.remove(vpImages.getCurrentItem()));
        adapter.notifyDataSetChanged();
        if (images.size() == 0) {
            onBackPressed();
        } else {
            updateTitle();
        }
    }

    @Override
    public void onBackPressed() {
        if (type == 2) {
            Intent data = new Intent();
            data.putStringArrayListExtra("imagelist_left", images);
            data.putStringArrayListExtra("imagelist_delete", deleted);
            setResult(RESULT_OK, data);
        }
        super.onBackPressed();
    }

    /**
     * Copies the image (a URL or a path) into saveDir, named by the MD5 of its source, and tells
     * the media scanner.
     */
    private void save(final String image) {
        new Thread() {
            @Override
            public void run() {
                File dir = new File(saveDir);
                dir.mkdirs();
                final File out = new File(dir, AppUtil.Md5(image) + ".jpg");
                boolean ok = false;
                try {
                    InputStream in = image.startsWith("http") ? new URL(image).openStream() : new FileInputStream(image);
                    OutputStream os = new FileOutputStream(out);
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                    os.close();
                    in.close();
                    ok = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean saved = ok;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (saved) {
                            MediaUtil.checkMedia(ImageScanActivity.this, out.getPath());
                            showToast("图片已保存到" + out.getParent());
                        } else {
                            showToast("保存失败");
                        }
                    }
                });
            }
        }.start();
    }
}
