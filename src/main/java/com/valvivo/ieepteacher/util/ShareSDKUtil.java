/*
 * Builds a new OnekeyShare on each call from the given title, text, thumbnail and link, and shows
 * it at once. url is set both as the title link and as the page link, and the share screen is
 * started with the application context from AppContext rather than an activity.
 */
package com.valvivo.ieepteacher.util;

import com.valvivo.ieepteacher.common.AppContext;

import cn.sharesdk.onekeyshare.OnekeyShare;

/**
 * 分享（ShareSDK 一键分享）
 */
public class ShareSDKUtil {

    /**
     * 打开分享
     *
     * @param silent   是否直接分享（不显示编辑页）
     * @param title    标题
     * @param text     分享的文字
     * @param imageUrl 缩略图地址
     * @param url      点开后的网页地址
     */
    public static void showShare(boolean silent, String title, String text, String imageUrl, String url) {
        OnekeyShare oks = new OnekeyShare();
        oks.setSilent(silent);
        oks.setTitle(title);
        oks.setTitleUrl(url);
        oks.setText(text);
        oks.setImageUrl(imageUrl);
        oks.setUrl(url);
        oks.show(AppContext.getInstance());
    }
}
