/*
 * Callbacks for when the chat keyboard pops up or hides.
 */
package com.valvivo.ieepteacher.business_modules.live.interfaces;

/**
 * <p/>
 * 聊天键盘弹出隐藏接口
 */
public interface OnResizeListener {

    public abstract void keyboardPop();

    public abstract void keyboardHide();
}
