/*
 * Shows a dialog with no title, built from the core_dialog_progress_loading layout. Only the speed
 * text is held here; this class keeps no reference to the progress bar in that layout.
 */
package com.valvivo.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import com.valvivo.core.R;

/**
 * 圆形进度对话框：RoundProgressBar（rpb_progress_loading）显示进度，下面一行显示网速。
 * 点外面不关闭，返回键取消。
 */
public class ProgressLoadingDialog extends Dialog {

    private TextView tvNetSpeed;

    public ProgressLoadingDialog(Context context) {
        super(context);
        // This must come before setContentView, since requesting a window feature after content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.core_dialog_progress_loading);
        // The transparent window background lets only the layout's own shapes show.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        tvNetSpeed = (TextView) findViewById(R.id.tv_progress_loading_speed);
    }

    /**
     * 显示网速文字
     */
    public void setNetSpeed(String speed) {
        tvNetSpeed.setText(speed);
    }
}
