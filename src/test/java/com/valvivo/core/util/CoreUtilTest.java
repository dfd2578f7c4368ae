package com.valvivo.core.util;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the core utilities the jobs rest on: the request signatures, the date keys the course
 * screens match on, and the activity stack behind "go to main" and "log out".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreUtilTest {

    @Test
    public void md5IsLowerHexOfUtf8() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", AppUtil.Md5("abc"));
        assertEquals("6e08c3b22291f31bf4323fd332b6a228", AppUtil.Md5("老师123"));
    }

    @Test
    public void timeFormats() {
        String t = "2016-05-03 08:09:10";
        assertEquals("2016-05-03", TimeUtil.getTimeYMD(t));
        assertEquals("2016-05-03", TimeUtil.getTimeYMD("2016-05-03"));
        assertEquals("05-03 08:09", TimeUtil.getFormatMDHM1(t));
        assertEquals("05.03", TimeUtil.getFormatTime3("2016-05-03"));
        assertEquals("星期二", TimeUtil.getWhichDay("2016-05-03"));
        assertEquals(3600000L, TimeUtil.getTimeMillis("2016-05-03 09:09:10") - TimeUtil.getTimeMillis(t));
        assertTrue(TimeUtil.getCurrentTimeYMD().matches("\\d{4}-\\d{2}-\\d{2}"));
        assertTrue(TimeUtil.getCurrentTimeYMD().startsWith(TimeUtil.getCurrentTimeYM()));
    }

    @Test
    public void activityStack() {
        AppManager m = AppManager.getAppManager();
        Activity loading = Robolectric.buildActivity(Activity.class).create().get();
        Activity login = Robolectric.buildActivity(Activity.class).create().get();
        Activity main = Robolectric.buildActivity(Activity.class).create().get();
        m.addActivity(loading);
        m.addActivity(login);
        m.addActivity(main);
        assertSame(main, m.currentActivity());

        m.finishActivityBefore1();
        assertTrue(loading.isFinishing() && login.isFinishing());
        assertFalse(main.isFinishing());
        assertSame(main, m.currentActivity());

        m.finishAllActivity1();
        assertTrue(main.isFinishing());
        assertNull(m.currentActivity());

        m.addActivity(login);
        m.removeActivity(login);
        assertNull(m.currentActivity());
    }
}
