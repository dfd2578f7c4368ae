/*
 * Lays out one image above one text in a centred vertical column, all built in code. setData swaps
 * the image and text, starts the image's frame animation unless the mode is MODE_EMPTY, and makes
 * the view visible. setVisibility is overridden so that hiding the view also stops a running
 * animation.
 */
package com.valvivo.core.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 加载/空内容遮罩：一张图（加载动画或空状态图标）加一行文字，盖在列表上面。
 * 数据到了由调用方 setVisibility(View.GONE) 隐藏。
 */
public class LoadingControlView extends LinearLayout {

    /**
     * 空内容模式：显示静态图标
     */
    public static final int MODE_EMPTY = 1;

    private ImageView ivIcon;
    private TextView tvText;

    public LoadingControlView(Context context) {
        this(context, null);
    }

    public LoadingControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.parseColor("#f2f2f2"));
        // 遮罩吃掉点击，加载中不会点到下面的列表
        setClickable(true);
        ivIcon = new ImageView(context);
        addView(ivIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tvText = new TextView(context);
        tvText.setTextColor(Color.parseColor("#999999"));
        tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvText.setGravity(Gravity.CENTER);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // 10 dp converted to pixels: at density 3.0 this is 30 px.
        lp.topMargin = (int) (10 * getResources().getDisplayMetrics().density);
        addView(tvText, lp);
    }

    /**
     * 加载状态：显示文字并播放动画图
     *
     * @param text            提示文字
     * @param animDrawableRes 动画资源（animation-list）
     */
    public void setData(String text, int animDrawableRes) {
        // Passes mode 0, which is not MODE_EMPTY, so an animation-list resource starts playing.
        setData(text, animDrawableRes, 0);
    }

    /**
     * @param text    提示文字
     * @param iconRes 图片资源
     * @param mode    1 = 空内容（静态图标），其它 = 加载中（播放动画）
     */
    public void setData(String text, int iconRes, int mode) {
        // The outgoing image's animation is stopped before setImageResource replaces it.
        Drawable old = ivIcon.getDrawable();
        if (old instanceof AnimationDrawable) {
            ((AnimationDrawable) old).stop();
        }
        ivIcon.setImageResource(iconRes);
        tvText.setText(text);
        Drawable d = ivIcon.getDrawable();
        // Only AnimationDrawable images are started; a plain icon passed with mode 0 simply shows
        // as a still image.
        if (mode != MODE_EMPTY && d instanceof AnimationDrawable) {
            ((AnimationDrawable) d).start();
        }
        setVisibility(VISIBLE);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The null check covers any call that arrives before the constructor has assigned ivIcon.
        Drawable d = ivIcon == null ? null : ivIcon.getDrawable();
        // Making the view visible again does not restart the animation; only setData starts it.
        if (visibility != VISIBLE && d instanceof AnimationDrawable) {
            ((AnimationDrawable) d).stop();
        }
    }
}
