/*
 * Each onDraw renders blurredView into a small bitmap, offset so that the part lying under this
 * view lands at the bitmap's origin. It then runs a horizontal and a vertical box pass over that
 * bitmap and stretches the result across this view with bitmap filtering. The bitmap is kept
 * between draws and is reallocated only when this view's size changes.
 */
package com.valvivo.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 毛玻璃控件：把 setBlurredView 指定的控件缩小绘制、做盒式模糊、再放大盖在自己身上，
 * 外加一层半透明暗色。被模糊的控件内容变了，调用 invalidate() 重画。
 */
public class BlurringView extends View {

    /** 缩小倍数，越大越模糊也越快 */
    private static final int DOWNSAMPLE = 8;
    /** 盒式模糊半径（缩小后的像素） */
    private static final int RADIUS = 2;

    /**
     * Drawn only, never owned or changed; while it is null, onDraw paints just the dark tint.
     */
    private View blurredView;
    /**
     * Reused downsampled buffer, recreated only when the target w or h changes.
     */
    private Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect dst = new Rect();
    /**
     * Scratch arrays for window coordinates, reused on every frame so onDraw allocates none.
     */
    private final int[] selfLoc = new int[2];
    private final int[] viewLoc = new int[2];

    public BlurringView(Context context) {
        this(context, null);
    }

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置被模糊的控件（一般在本控件下面）
     */
    public void setBlurredView(View blurredView) {
        this.blurredView = blurredView;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (blurredView != null && getWidth() > 0 && getHeight() > 0) {
            // A 1080x600 view gives a 135x75 bitmap; max(1, ..) keeps a view under 8 px wide from
            // asking createBitmap for a zero size, which it rejects.
            int w = Math.max(1, getWidth() / DOWNSAMPLE);
            int h = Math.max(1, getHeight() / DOWNSAMPLE);
            if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            // Cleared every frame, because areas blurredView does not cover would otherwise keep
            // the previous frame's pixels.
            bitmap.eraseColor(Color.TRANSPARENT);
            Canvas small = new Canvas(bitmap);
            getLocationInWindow(selfLoc);
            blurredView.getLocationInWindow(viewLoc);
            small.scale(1f / DOWNSAMPLE, 1f / DOWNSAMPLE);
            // The translate follows the scale, so it is given in full-size units: with blurredView
            // at y=0 and this view at y=400 it shifts by -400, putting the strip under this view
            // at the origin.
            small.translate(viewLoc[0] - selfLoc[0], viewLoc[1] - selfLoc[1]);
            blurredView.draw(small);
            blur(bitmap);
            dst.set(0, 0, getWidth(), getHeight());
            // A null source rect means the whole bitmap, which is stretched up by about
            // DOWNSAMPLE; FILTER_BITMAP_FLAG smooths that stretch.
            canvas.drawBitmap(bitmap, null, dst, paint);
        }
        // #66000000 is black at alpha 0x66 (about 40%). It is drawn even when there is no
        // blurredView, so the view is at least a dark overlay.
        canvas.drawColor(Color.parseColor("#66000000"));
    }

    /**
     * 横向、纵向各做一次盒式模糊
     */
    private static void blur(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] px = new int[w * h];
        int[] tmp = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        // The first pass runs along rows (step 1, next row w further on) from px into tmp. The
        // second treats columns as lines (len h, step w, line step 1) and writes back into px, so
        // setPixels gets the finished result.
        boxPass(px, tmp, w, h, 1, w);
        boxPass(tmp, px, h, w, w, 1);
        bmp.setPixels(px, 0, w, 0, 0, w, h);
    }

    /**
     * 沿一个方向求邻域平均。len 是该方向的长度，lines 是行数，step 是方向上的步长，lineStep 是换行的步长。
     */
    private static void boxPass(int[] in, int[] out, int len, int lines, int step, int lineStep) {
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges, so n counts only the pixels actually summed:
                // with RADIUS 2, pixel 0 averages 3 values and a middle pixel averages 5.
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(len - 1, i + RADIUS); k++) {
                    int c = in[base + k * step];
                    // An unsigned shift keeps alpha in the range 0–255; a signed shift would turn
                    // an alpha of 0xff into -1.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                // Each average stays within 0–255, so shifting it back into place cannot spill
                // into the next channel.
                out[base + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}
