/*
 * Tracks one show's state. For a publisher it holds the wanted (local) and server-confirmed push
 * flag and question group. Each Need method says whether a join, push start, push stop or group
 * change request is due, allowing at most one per 2 s from its timestamp.
 */
package com.valvivo.ieepteacher.business_modules.live.IM;

import java.util.Date;

public class IMShowInfo {
	public long show_id;
	
	//publisher
	public boolean is_publisher;
	public boolean is_local_pushing = false;
	public int current_local_question_group = 0;

	public boolean is_server_pushing = false;
	public int current_server_question_group = 0;
	
	//viewer
	public boolean join_show = false;
	
	/**
	 * Starting 1,000,000 ms ahead makes pass_ms negative, so each Need method returns false until
	 * its time is set to a real send time. ShowManager sends the first join through its own
	 * sent_join_show flag.
	 */
	public Date last_send_join_time=new Date(new Date().getTime()+1000000);
	public Date last_start_push_time=new Date(new Date().getTime()+1000000);
	public Date last_stop_push_time=new Date(new Date().getTime()+1000000);
	public Date last_set_group_time=new Date(new Date().getTime()+1000000);
	
	public boolean NeedSendJoin(){
		if(join_show){
			return false;
		}
		
		// Integer division means at least 2000 ms must pass: 1999 ms gives 1, which is still too
		// soon.
		int pass_ms=(int) (new Date().getTime()-this.last_send_join_time.getTime());
		if(pass_ms/1000<2){
			return false;
		}
		return true;
	}

	public boolean NeedStartPush(){
		if(!is_publisher || !is_local_pushing){
			return false;
		}
		if(is_server_pushing){
			return false;
		}
		
		int pass_ms=(int) (new Date().getTime()-this.last_start_push_time.getTime());
		if(pass_ms/1000<2){
			return false;
		}
		return true;
	}

	public boolean NeedStopPush(){
		// Due only when the publisher no longer wants to push but the server still reports
		// pushing.
		if(!is_publisher || is_local_pushing){
			return false;
		}
		if(!is_server_pushing){
			return false;
		}
		
		int pass_ms=(int) (new Date().getTime()-this.last_stop_push_time.getTime());
		if(pass_ms/1000<2){
			return false;
		}
		return true;
	}

	public boolean NeedSetQuestionGroup(){
		// Due only while the wanted group differs from the one the server reported.
		if(!is_publisher || current_local_question_group==current_server_question_group){
			return false;
		}
		int pass_ms=(int) (new Date().getTime()-this.last_set_group_time.getTime());
		if(pass_ms/1000<2){
			return false;
		}
		return true;
	}
	
}
