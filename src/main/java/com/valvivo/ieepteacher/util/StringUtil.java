/*
 * Converts between comma-separated strings and ArrayLists of strings. getStringList and
 * getListString are near inverses, except that getStringList trims items and drops empty ones.
 */
package com.valvivo.ieepteacher.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 字符串与逗号分隔列表的互换
 */
public class StringUtil {

    /**
     * 拆开逗号分隔的字符串，去掉空项；null 或空串得到空列表
     */
    public static ArrayList<String> getStringList(String str) {
        ArrayList<String> list = new ArrayList<String>();
        if (str != null) {
            // String.split already drops trailing empty pieces, and the trim check drops blank
            // ones in between, so " a, ,b," gives ["a", "b"].
            for (String s : str.split(",")) {
                if (s.trim().length() > 0) {
                    list.add(s.trim());
                }
            }
        }
        return list;
    }

    public static ArrayList<String> getStringArrayList(String[] array) {
        // Arrays.asList is a fixed-size view of the array, so it is copied into an ArrayList that
        // can grow; a null array throws NullPointerException.
        return new ArrayList<String>(Arrays.asList(array));
    }

    /**
     * 用逗号连接列表
     */
    public static String getListString(List<String> list) {
        StringBuilder sb = new StringBuilder();
        // A comma goes before every item except the first, so ["a","b"] gives "a,b" and an empty
        // list gives "". A null element is appended as "null".
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }
}
