/*
 * Loads images through Glide with a custom BitmapTransformation that paints the picture through a
 * BitmapShader into a circle or a rounded rectangle. The three loaders differ only in the
 * transformation's flags; the auto-fit loader also resizes the ImageView to the bitmap it
 * receives. getId folds the flags and radius into Glide's cache key, so each shape is cached
 * separately.
 */
package com.valvivo.ieepteacher.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

/**
 * Glide 加载图片的几种形状：圆形、圆角、按宽度自适应高度的圆角
 */
public class GlideUtil {

    /**
     * 圆角半径（dp）
     */
    private static final float CORNER_DP = 6;

    /**
     * 圆形图片（头像），按控件大小居中裁剪
     */
    public static void loadCircleImage(String url, ImageView imageView) {
        // The application context ties the request to the app's lifecycle rather than to the
        // view's screen.
        Context context = imageView.getContext().getApplicationContext();
        Glide.with(context).load(url).dontAnimate()
                .transform(new ShapeTransformation(context, true, 0)).into(imageView);
    }

    /**
     * 圆角图片，按控件大小居中裁剪
     */
    public static void loadRoundCornerImage(String url, ImageView imageView) {
        Context context = imageView.getContext().getApplicationContext();
        Glide.with(context).load(url).dontAnimate()
                .transform(new ShapeTransformation(context, false, 0)).into(imageView);
    }

    /**
     * 圆角图片，缩放到给定宽度，高度按原图比例，控件大小随之改变
     *
     * @param fitWidth 显示宽度（像素）
     */
    public static void loadAutoFitRoundCornerImage(String url, final ImageView imageView, double fitWidth) {
        Context context = imageView.getContext().getApplicationContext();
        // asBitmap gives setResource a Bitmap whose final size it can read.
        Glide.with(context).load(url).asBitmap().dontAnimate()
                .transform(new ShapeTransformation(context, false, (int) fitWidth))
                .into(new BitmapImageViewTarget(imageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // Sizes the view to the transformed bitmap, which is fitWidth wide and
                        // proportionally tall.
                        if (resource != null) {
                            ViewGroup.LayoutParams params = imageView.getLayoutParams();
                            params.width = resource.getWidth();
                            params.height = resource.getHeight();
                            imageView.setLayoutParams(params);
                        }
                        super.setResource(resource);
                    }
                });
    }

    /**
     * 把图片裁成圆形或圆角矩形。fitWidth 大于0时不裁剪，整张图缩放到这个宽度。
     */
    private static class ShapeTransformation extends BitmapTransformation {
        private final boolean circle;
        private final int fitWidth;
        private final float radius;

        ShapeTransformation(Context context, boolean circle, int fitWidth) {
            super(context);
            this.circle = circle;
            this.fitWidth = fitWidth;
            // Radius in pixels: 6 dp at density 2 is 12 px.
            this.radius = CORNER_DP * context.getResources().getDisplayMetrics().density;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            int width;
            int height;
            if (fitWidth > 0) {
                width = fitWidth;
                // For a 400x300 source and fitWidth 200, the height is round(200 * 300 / 400) =
                // 150. The floor of 1 keeps a very wide image from giving a zero height.
                height = Math.max(1, Math.round((float) fitWidth * toTransform.getHeight() / toTransform.getWidth()));
            } else if (circle) {
                // A circle uses the smaller side, so a 100x80 target gives an 80x80 bitmap.
                width = height = Math.min(outWidth, outHeight);
            } else {
                width = outWidth;
                height = outHeight;
            }
            // centerCrop scales the image to cover width by height and cuts off the overflow. With
            // the fitWidth size the aspect ratio already matches, so almost nothing is cut.
            Bitmap source = TransformationUtils.centerCrop(null, toTransform, width, height);
            // Reuses a pooled bitmap of this exact size when one is free, otherwise allocates one.
            Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            Canvas canvas = new Canvas(result);
            if (circle) {
                // The radius is half the width, which equals the height on the circle path.
                canvas.drawCircle(width / 2f, height / 2f, width / 2f, paint);
            } else {
                canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
            }
            // The cropped copy is recycled once drawn; the input is left alone because Glide
            // manages it.
            if (source != toTransform) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String getId() {
            // Glide keys the cached result by this id, so it includes every value that changes the
            // output.
            return "GlideUtil.Shape" + (circle ? "Circle" : "Corner") + fitWidth + "_" + radius;
        }
    }
}
