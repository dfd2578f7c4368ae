/*
 * Adds nothing to LinearLayout; both constructors only delegate, so it behaves exactly like a
 * LinearLayout under its own type name.
 */
package com.valvivo.ieepteacher.business_modules.live;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 直播页面的根布局（弹出层的定位锚点）
 */
public class MyLinearLayout extends LinearLayout {

    public MyLinearLayout(Context context) {
        super(context);
    }

    public MyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
