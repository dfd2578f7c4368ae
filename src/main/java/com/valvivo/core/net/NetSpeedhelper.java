package com.valvivo.core.net;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 网速采样：每秒读一次本机收到的流量，把网速文字（如 "12KB/s"）以消息 1118481 发给 handler。
 */
public class NetSpeedhelper {

    /**
     * 网速刷新消息
     */
    public static final int MSG_NET_SPEED = 1118481;

    private Timer timer;
    private long lastBytes;
    private long lastTime;

    /**
     * 开始采样；已在采样时先停掉旧的
     */
    public synchronized void catchNetSpeed(Context context, final Handler handler) {
        stopNetSpeed();
        lastBytes = rxBytes();
        lastTime = System.currentTimeMillis();
        timer = new Timer("NetSpeed", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                long bytes = rxBytes();
                long now = System.currentTimeMillis();
                long speed = now > lastTime ? (bytes - lastBytes) * 1000 / (now - lastTime) / 1024 : 0;
                lastBytes = bytes;
                lastTime = now;
                Message msg = handler.obtainMessage(MSG_NET_SPEED, Math.max(0, speed) + "KB/s");
                handler.sendMessage(msg);
            }
        }, 1000, 1000);
    }

    /**
     * 停止采样
     */
    public synchronized void stopNetSpeed() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private static long rxBytes() {
        long bytes = TrafficStats.getTotalRxBytes();
        return bytes == TrafficStats.UNSUPPORTED ? 0 : bytes;
    }
}
