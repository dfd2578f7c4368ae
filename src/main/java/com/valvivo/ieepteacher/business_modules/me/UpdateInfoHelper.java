/*
 * Shared key names "title" and "content" for editing the name or profile.
 */
package com.valvivo.ieepteacher.business_modules.me;

public class UpdateInfoHelper {
    /**
     * 修改名字  个人简介
     */
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_CONTENT = "content";
}
