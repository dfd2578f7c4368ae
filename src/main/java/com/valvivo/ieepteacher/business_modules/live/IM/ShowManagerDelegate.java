/*
 * Callbacks that ShowManager uses to report visitor counts and chat messages for its current show.
 */
package com.valvivo.ieepteacher.business_modules.live.IM;

public interface ShowManagerDelegate {
	void onGotVisitors(int total,int online);
	void onGotMsg(long uid,String name,String msg);
}
