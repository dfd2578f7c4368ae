/*
 * A base screen that other activities extend, offering shared helpers: starting activities by
 * class or by action with optional extras, toasts, alert and list dialogs, soft keyboard control,
 * and two kinds of loading indicator. The round progress dialog can also show network speed:
 * showProgressLoadingDialog(true) starts netSpeedhelper with progressLoadingHandler, and that
 * handler's messages update the dialog's speed text until a cancel or dismiss method stops the
 * helper. The three showDialog overloads keep their latest dialog in alertDialog. onDestroy closes
 * that dialog, both loading dialogs and the keyboard.
 */
package com.valvivo.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valvivo.core.net.NetSpeedhelper;
import com.valvivo.core.widget.ProgressLoadingDialog;
import com.valvivo.core.widget.RoundProgressBar;

public class BaseActivity extends FragmentActivity {

    /**
     * Created by the first showProgressLoadingDialog(boolean) call and reused after that. Until
     * then, setLoadingProgress and the cancel-listener setter do nothing to it.
     */
    private ProgressLoadingDialog progressLoadingDialog;
    /**
     * Holds only the dialog from the most recent showDialog call, so earlier ones are no longer
     * referenced here. The showDialogItems dialogs are never stored in it.
     */
    public AlertDialog alertDialog;
    /**
     * Shared by showLoadingDialog and showProgressLoadingDialog(String). The first call creates
     * it; later calls change its message and show it again.
     */
    private ProgressDialog progressDialog;

    /**
     * Built on the thread that creates the activity, so the speed updates reach the dialog on the
     * UI thread. Only NetSpeedhelper.MSG_NET_SPEED is handled, and its obj text is shown as the speed.
     */
    Handler progressLoadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 网速刷新消息
                case NetSpeedhelper.MSG_NET_SPEED:
                    // The helper is only started after progressLoadingDialog exists, so it is
                    // non-null here. msg.obj must not be null, or toString throws.
                    progressLoadingDialog.setNetSpeed(msg.obj.toString());
                    break;
            }
        }
    };
    /**
     * One helper per activity. It is started by showProgressLoadingDialog(true) and stopped by
     * both cancelProgressLoadingDialog and dismissProgressLoadingDialog.
     */
    NetSpeedhelper netSpeedhelper = new NetSpeedhelper();

    @Override
    public Resources getResources() {
        // Every call overwrites the configuration with a default one before returning it. For
        // example fontScale becomes 1, so a larger system font setting no longer enlarges text
        // sized in sp.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    protected void onDestroy() {
        // Dialogs still attached when the activity is destroyed would leak its window, so every
        // dialog this class tracks is closed here.
        super.onDestroy();
        dismissProgressLoadingDialog();
        cancelLoadingDialog();
        hideSoftInputView();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * 简化intent的启动activity
     *
     * @param pClass
     */
    public void openActivity(Class<?> pClass) {
        // Same as passing no extras.
        openActivity(pClass, null);
    }

    public void openActivity(Class<?> pClass, Bundle pBundle) {
        // An explicit intent that starts exactly pClass.
        Intent intent = new Intent(this, pClass);
        if (pBundle != null) {
            intent.putExtras(pBundle);
        }
        startActivity(intent);
    }

    /**
     * 根据action启动Activity
     *
     * @param pAction
     */
    public void openActivity(String pAction) {
        openActivity(pAction, null);
    }

    public void openActivity(String pAction, Bundle pBundle) {
        // An implicit intent resolved by action; startActivity throws ActivityNotFoundException
        // when no activity handles it.
        Intent intent = new Intent(pAction);
        if (pBundle != null) {
            intent.putExtras(pBundle);
        }
        startActivity(intent);
    }

    /**
     * 短时间Toast
     *
     * @param text
     */
    public void showToast(final String text) {
        // Posting to the UI thread lets background threads call this. The application context
        // keeps the toast from holding on to the activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * 长时间Toast
     *
     * @param text
     */
    public void showToastLong(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 自定义居中Toast（默认短显示）
     *
     * @param text
     */
    public void showCenterToast(String text) {
        // Unlike showToast, this does not post to the UI thread, so it must be called from it.
        View layout = LayoutInflater.from(this).inflate(R.layout.core_toast_center, null);
        TextView textView = (TextView) layout.findViewById(R.id.toast_tv);
        textView.setText(text);

        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    /**
     * 只有一个button的dialog
     *
     * @param msg
     * @param text
     */
    public void showDialog(String msg, String text) {
        // Skips the dialog when the activity is finishing, because a dialog needs the activity's
        // window to still be alive.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("温馨提示");
            builder.setMessage(msg);
            builder.setPositiveButton(text, null);
            alertDialog = builder.create();
            // With cancelable false, neither the back key nor an outside tap closes it; only the
            // button does. A null button listener still dismisses the dialog on click.
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    /**
     * 一个button的dialog,button监听事件
     *
     * @param msg
     * @param text
     * @param mOkOnClickListener
     */
    public void showDialog(String msg, String text, DialogInterface.OnClickListener mOkOnClickListener) {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("温馨提示");
            builder.setMessage(msg);
            builder.setPositiveButton(text, mOkOnClickListener);
            alertDialog = builder.create();
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    /*
     * 自定义弹出框
	 */
    public void showDialog(String msgHint, String btnMsg1, String btnMsg2, DialogInterface.OnClickListener mOkOnClickListener, DialogInterface.OnClickListener mCancelOnClickListener) {

        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // msgHint is used as the title and no message body is set. Both buttons close the
            // dialog after their listener runs.
            builder.setTitle(msgHint);
            builder.setPositiveButton(btnMsg1, mOkOnClickListener);
            builder.setNegativeButton(btnMsg2, mCancelOnClickListener);
            alertDialog = builder.create();
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    /**
     * This list dialog is not stored in alertDialog, so onDestroy does not close it. It stays
     * cancelable, and the click listener receives the chosen item's index.
     */
    public void showDialogItems(CharSequence[] menu, String title, DialogInterface.OnClickListener mOkOnClickListener) {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setItems(menu, mOkOnClickListener);
            builder.create().show();
        }
    }

    /**
     * onCancelListener runs only when the list is closed by back or an outside tap, not when an
     * item is picked.
     */
    public void showDialogItems(CharSequence[] menu, String title, DialogInterface.OnClickListener mOkOnClickListener, DialogInterface.OnCancelListener onCancelListener) {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setItems(menu, mOkOnClickListener);
            builder.setOnCancelListener(onCancelListener);
            builder.create().show();
        }
    }


    /**
     * 隐藏键盘
     */
    public void hideSoftInputView() {
        InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        // The window token comes from the focused view, so nothing is done without focus or when
        // the window was declared state-hidden. HIDE_NOT_ALWAYS leaves a keyboard the user opened
        // explicitly.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                && getCurrentFocus() != null)
            manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 关闭软键盘
     */
    public void hideSoftInput(EditText view) {
        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard regardless of how it was opened.
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 弹出软键盘
     */
    public void showSoftInput(EditText view) {
        // Focus is requested first because the input method attaches to the focused view.
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
        view.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }


    public void showLoadingDialog(final String text) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // text + "" turns a null text into the string "null" instead of passing null.
                    if (progressDialog == null) {
                        progressDialog = ProgressDialog.show(BaseActivity.this, null, text);
                    } else {
                        progressDialog.setMessage(text + "");
                        progressDialog.show();
                    }
                }
            });
        }
    }

    /**
     * cancel() also fires any listener set through setProgressLoadingCancelListener.
     */
    public void cancelLoadingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
            }
        });
    }

    /**
     * 圆形进度条
     *
     * @param netSpeed 是否需要显示网速
     */
    public void showProgressLoadingDialog(boolean netSpeed) {
        // The first call creates and shows the dialog. A later call while it is hidden shows it
        // again and resets the round bar to 0; if it is already showing, nothing is reset.
        if (progressLoadingDialog == null) {
            progressLoadingDialog = new ProgressLoadingDialog(this);
            progressLoadingDialog.show();

        } else if (!progressLoadingDialog.isShowing()) {
            progressLoadingDialog.show();
            RoundProgressBar pb = (RoundProgressBar) progressLoadingDialog.findViewById(R.id.rpb_progress_loading);
            pb.setProgress(0);
        }
        if (netSpeed) {
            // Runs on every call with netSpeed true, whether the dialog was just created or was
            // already visible.
            netSpeedhelper.catchNetSpeed(this, progressLoadingHandler);
        }
    }

    /**
     * Despite its name, this shows progressDialog, exactly like showLoadingDialog, not the round
     * dialog.
     */
    public void showProgressLoadingDialog(final String text) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog == null) {
                        progressDialog = ProgressDialog.show(BaseActivity.this, null, text);
                    } else {
                        progressDialog.setMessage(text + "");
                        progressDialog.show();
                    }
                }
            });
        }
    }

    /**
     * 取消取度条
     */
    public void cancelProgressLoadingDialog() {
        // cancel() fires the cancel listeners, whereas dismissProgressLoadingDialog closes the
        // same dialogs without them. progressDialog is cancelled whether or not it is showing.
        if (progressLoadingDialog != null && progressLoadingDialog.isShowing()) {
            progressLoadingDialog.cancel();
        }
        netSpeedhelper.stopNetSpeed();
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    /**
     * 关闭进度条
     */
    public void dismissProgressLoadingDialog() {
        // Used by onDestroy. Closing through dismiss does not trigger the cancel listener.
        if (progressLoadingDialog != null && progressLoadingDialog.isShowing()) {
            progressLoadingDialog.dismiss();
        }
        netSpeedhelper.stopNetSpeed();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * 设置进度
     *
     * @param progress
     */
    public void setLoadingProgress(int progress) {
        // The value is handed straight to RoundProgressBar. It has no effect before the round
        // dialog has been created once.
        if (progressLoadingDialog != null) {
            RoundProgressBar pb = (RoundProgressBar) progressLoadingDialog.findViewById(R.id.rpb_progress_loading);
            pb.setProgress(progress);
        }
    }

    /**
     * 设置取消监听
     *
     * @param listener
     */
    public void setProgressLoadingCancelListener(DialogInterface.OnCancelListener listener) {
        // The listener only reaches dialogs that already exist, so call this after showing them.
        if (progressLoadingDialog != null) {
            progressLoadingDialog.setOnCancelListener(listener);
        }
        if (progressDialog != null) {
            progressDialog.setOnCancelListener(listener);
        }
    }

}
