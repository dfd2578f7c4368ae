package com.valvivo.core.util;

import android.app.Activity;

import java.util.Stack;

/**
 * 应用的Activity栈：每个界面创建时入栈、销毁时出栈，用来一次关闭多个界面。
 */
public class AppManager {

    private static AppManager instance;
    private final Stack<Activity> activityStack = new Stack<Activity>();

    private AppManager() {
    }

    public static synchronized AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * 添加Activity到栈顶
     */
    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    /**
     * 从栈中移除Activity（不关闭它）
     */
    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * 当前Activity（栈顶），栈空时为null
     */
    public Activity currentActivity() {
        return activityStack.isEmpty() ? null : activityStack.lastElement();
    }

    /**
     * 关闭当前Activity之前的所有Activity（如启动页、登录页），只留下栈顶的一个
     */
    public void finishActivitiesBelowTop() {
        while (activityStack.size() > 1) {
            activityStack.remove(0).finish();
        }
    }

    /**
     * 关闭所有Activity
     */
    public void finishAllActivity() {
        while (!activityStack.isEmpty()) {
            activityStack.pop().finish();
        }
    }
}
