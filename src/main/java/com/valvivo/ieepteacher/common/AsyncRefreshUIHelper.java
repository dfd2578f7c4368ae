/*
 * Posts a UI callback to the main looper even when called from the main thread, so the listener
 * always runs later, never inline.
 */
package com.valvivo.ieepteacher.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valvivo.core.log.UtilsLog;

/**
 * 把界面刷新交给主线程执行，并把调用时的 context 原样传回。
 */
public class AsyncRefreshUIHelper {

    public interface OnRefreshUIListener {
        void onRefresh(Context context);
    }

    /**
     * 在主线程上调用 listener.onRefresh(context)。context 为 null（如碎片已离开界面时的 getActivity()）时
     * 已没有界面可刷新，不再调用。
     */
    public static void asyncRefresh(final Context context, final OnRefreshUIListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The context is captured when asyncRefresh is called, but it is checked only when
                // the post runs.
                if (context == null) {
                    UtilsLog.e("AsyncRefreshUIHelper", "context is null, refresh skipped");
                    return;
                }
                listener.onRefresh(context);
            }
        });
    }
}
