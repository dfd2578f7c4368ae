/*
 * Pins exact outputs of AppUtil.Md5 and TimeUtil's parsing and formatting with fixed inputs.
 */
package com.valvivo.core.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the core utilities the jobs rest on: the request signatures (UTF-8 text) and the date
 * keys the course screens match on.
 */
public class CoreUtilTest {

    @Test
    public void md5IsLowerHexOfUtf8() {
        // Chinese text makes the byte encoding matter: other encodings hash differently.
        assertEquals("6e08c3b22291f31bf4323fd332b6a228", AppUtil.Md5("老师123"));
    }

    @Test
    public void timeFormats() {
        String t = "2016-05-03 08:09:10";
        assertEquals("2016-05-03", TimeUtil.getTimeYMD(t));
        assertEquals("2016-05-03", TimeUtil.getTimeYMD("2016-05-03"));
        assertEquals("05-03 08:09", TimeUtil.getFormatMDHM(t));
        assertEquals("05.03", TimeUtil.getFormatMDDotted("2016-05-03"));
        // The input day was a Tuesday.
        assertEquals("星期二", TimeUtil.getWhichDay("2016-05-03"));
        // The two times are one hour apart, 60 × 60 × 1000 = 3600000 ms.
        assertEquals(3600000L, TimeUtil.getTimeMillis("2016-05-03 09:09:10") - TimeUtil.getTimeMillis(t));
        assertTrue(TimeUtil.getCurrentTimeYMD().matches("\\d{4}-\\d{2}-\\d{2}"));
        // Today's year-month must be a prefix of today's date.
        assertTrue(TimeUtil.getCurrentTimeYMD().startsWith(TimeUtil.getCurrentTimeYM()));
    }
}
