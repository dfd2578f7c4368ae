/*
 * A semi-dark FrameLayout holding a centred column with a spinner above a message text, all built
 * in code. bindView moves it into the video view's parent as a full-size sibling, and showView
 * chooses spinner or text-only and makes it visible.
 */
package com.valvivo.core.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 视频上的遮罩：缓冲时转圈，出错/提示时显示一段文字（可点击重试）。
 * 用 bindView 盖到视频控件上，同时作为播放器的缓冲指示控件。
 */
public class MyLoadingLayout extends FrameLayout {

    private ProgressBar progressBar;
    private TextView tvMessage;

    public MyLoadingLayout(Context context) {
        super(context);
        // #99000000 is black at alpha 0x99, about 60%.
        setBackgroundColor(Color.parseColor("#99000000"));
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(context);
        content.addView(progressBar, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tvMessage = new TextView(context);
        tvMessage.setTextColor(Color.WHITE);
        tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvMessage.setGravity(Gravity.CENTER);
        content.addView(tvMessage, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * 把遮罩放到视频控件所在的容器里、盖满容器，显示与否不变（由 showView 和缓冲指示决定）。
     * 视频控件换了容器（全屏切换）后再调一次即可跟过去。
     */
    public void bindView(View videoView, String text) {
        // The view is detached from any earlier parent first, because addView throws if a view
        // already has a parent.
        ViewGroup old = (ViewGroup) getParent();
        if (old != null) {
            old.removeView(this);
        }
        ViewGroup parent = (ViewGroup) videoView.getParent();
        if (parent != null) {
            // Added last, so it draws over the video view and any earlier children. If the video
            // view has no parent yet, the overlay stays detached.
            parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * @param mode 1 = 转圈（缓冲中），2 = 只显示文字
     * @param text 文字，空时不显示
     */
    public void showView(int mode, CharSequence text) {
        // Any mode other than 1 hides the spinner, so 2 and every other value look the same.
        progressBar.setVisibility(mode == 1 ? VISIBLE : GONE);
        tvMessage.setText(text);
        // Null or empty text removes the TextView, leaving the spinner centred alone.
        tvMessage.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
        // showView always ends with the view visible; callers hide it through setVisibility.
        setVisibility(VISIBLE);
    }
}
