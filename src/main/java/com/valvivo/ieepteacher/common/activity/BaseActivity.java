/*
 * Base screen for the app. Every instance adds itself to AppManager's activity stack on create and
 * removes itself on destroy. It holds at most one popup window, which it closes before handing out
 * a new one and again when the screen goes away. The two showDialog overloads build a
 * single-choice list dialog or a confirm dialog; both do nothing once the screen is finishing, and
 * both store the shown dialog in the inherited alertDialog.
 */
package com.valvivo.ieepteacher.common.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.valvivo.core.util.AppManager;

/**
 * 应用各界面的基类：登记到界面栈，提供弹出窗口和两种对话框。
 */
public class BaseActivity extends com.valvivo.core.BaseActivity {

    /**
     * The latest window from getPopupWindow, kept so hidePopWindow and onDestroy can close it;
     * once replaced, an earlier window is no longer tracked.
     */
    private PopupWindow popupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Closes any shown popup before the screen leaves the stack and is destroyed.
        hidePopWindow();
        AppManager.getAppManager().removeActivity(this);
        super.onDestroy();
    }

    /**
     * 取一个新的弹出窗口，上一个仍显示时先关掉。调用方再 setContentView 并显示它。
     * 返回键和窗口外的点击都会关闭它。
     *
     * @param type 1：按内容大小的面板（居中或顶部显示）；2：铺满的面板（底部输入框、下拉菜单），
     *             内容布局自己放半透明的外部区域（view_popup_outside），输入法弹出时内容上移
     */
    public PopupWindow getPopupWindow(int type) {
        // Only one popup is tracked per screen, so the previous one is closed before the field is
        // overwritten.
        hidePopWindow();
        if (type == 2) {
            popupWindow = new PopupWindow(null, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Lets the keyboard show over the full-screen panel; ADJUST_RESIZE shrinks the panel
            // so its input row moves up above the keyboard.
            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            popupWindow = new PopupWindow(null, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Focusable lets the window get the back key; together with outside touch and a non-null
        // background, taps outside also close it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return popupWindow;
    }

    /**
     * 关闭最近一次 getPopupWindow 取出的弹出窗口
     */
    public void hidePopWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * 单选列表对话框
     *
     * @param checkedItem 初始选中项，-1 为不选
     */
    public void showDialog(String title, String[] items, DialogInterface.OnClickListener listener, int checkedItem) {
        // Nothing is built once finish() has been called on this screen.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            // Tapping an item calls listener with that item's index; the dialog stays open until
            // the listener dismisses it.
            builder.setSingleChoiceItems(items, checkedItem, listener);
            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * 确认对话框：确定按钮文字为 positiveText，另有"取消"
     */
    public void showDialog(String title, String message, String positiveText, DialogInterface.OnClickListener listener) {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(positiveText, listener);
            // A null listener makes the cancel button only close the dialog.
            builder.setNegativeButton("取消", null);
            alertDialog = builder.create();
            // Only the two buttons close this dialog; the back key and taps outside do nothing.
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }
}
