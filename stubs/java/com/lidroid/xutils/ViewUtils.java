// Stand-in for xUtils 2's ViewUtils (com.lidroid.xutils, not served by any public registry): only
// inject(Activity), which sets every @ViewInject field to activity.findViewById(id).
package com.lidroid.xutils;

import android.app.Activity;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;

public class ViewUtils {

    /**
     * Fills the @ViewInject fields of the activity's class and its superclasses (up to the
     * framework classes) with the views of the content view. Call it after setContentView.
     */
    public static void inject(Activity activity) {
        for (Class<?> c = activity.getClass(); c != null && !c.getName().startsWith("android."); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject != null) {
                    try {
                        field.setAccessible(true);
                        // xUtils 2's inject also handles @ResInject fields and event annotations
                        // such as @OnClick; this stub sets only @ViewInject fields.
                        field.set(activity, activity.findViewById(inject.value()));
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException("cannot inject " + field, e);
                    }
                }
            }
        }
    }
}
