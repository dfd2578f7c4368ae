/*
 * Reply bar that inflates widget_reply into a vertical layout. On send it trims the text, shows a
 * toast if nothing is left, and otherwise hands the text to the OnReplyListener. Sending does not
 * clear the text: the host clears it with resetKeyboard and closes the keyboard with hideKeyboard
 * when it chooses. showKeyboard opens the bar's input with a new hint.
 */
package com.valvivo.ieepteacher.widget;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valvivo.ieepteacher.R;

/**
 * 评论输入框：放进铺满的弹出窗口，上面是半透明的外部区域（view_popup_outside），底部是输入框和发送按钮。
 */
public class MyReplyLayout extends LinearLayout {

    public interface OnReplyListener {
        void onReply(String content);
    }

    private EditText etReply;
    private OnReplyListener onReplyListener;

    public MyReplyLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        inflate(context, R.layout.widget_reply, this);
        etReply = (EditText) findViewById(R.id.et_reply);
        findViewById(R.id.btn_reply_send).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a reply made only of spaces counts as empty and is never sent.
                String content = etReply.getText().toString().trim();
                if ("".equals(content)) {
                    // Empty input only shows this toast. A non-empty reply with no listener set is
                    // dropped silently.
                    Toast.makeText(getContext().getApplicationContext(), "请输入内容", Toast.LENGTH_SHORT).show();
                } else if (onReplyListener != null) {
                    onReplyListener.onReply(content);
                }
            }
        });
    }

    /**
     * May be set or replaced at any time, because the send button reads the field on each click.
     */
    public void setOnReplyListener(OnReplyListener onReplyListener) {
        this.onReplyListener = onReplyListener;
    }

    /**
     * 显示提示文字，让输入框获得焦点并弹出键盘
     */
    public void showKeyboard(String hint) {
        // The hint is replaced on every call, so the same bar can prompt for different replies.
        etReply.setHint(hint);
        etReply.requestFocus();
        // 弹出窗口刚显示时还没有焦点，稍后再弹键盘
        etReply.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT marks the request as coming from focus rather than from an
                // explicit user action.
                imm.showSoftInput(etReply, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard of the window holding etReply; flags 0 put no conditions on hiding
        // it.
        imm.hideSoftInputFromWindow(etReply.getWindowToken(), 0);
    }

    /**
     * 清空输入的内容
     */
    public void resetKeyboard() {
        // Only the text is cleared; the hint and the focus stay.
        etReply.setText("");
    }
}
