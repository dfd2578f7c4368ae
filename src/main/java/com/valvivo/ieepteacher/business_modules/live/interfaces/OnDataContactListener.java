/*
 * Callbacks for when comments are ready and when a comment is sent.
 */
package com.valvivo.ieepteacher.business_modules.live.interfaces;

/**
 * <p/>
 * 评论相关接口
 */
public interface OnDataContactListener {

    void onCommentsReady();

    void onCommentSend(String content);
}
