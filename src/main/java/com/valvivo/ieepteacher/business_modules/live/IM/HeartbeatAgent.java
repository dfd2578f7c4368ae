/*
 * Keeps the UDP session alive in two modes. Until a reply arrives, it sends a 9-byte probe (uid,
 * show id, zero byte) every second. GotHeartbeatResp switches it to alive; it then sends an 8-byte
 * heartbeat only when 30 s pass without a reply, repeating every 2 s. Overdue sends build up in
 * send_count, and after the sixth it falls back to probing. Nothing is sent while is_leave_room is
 * set or while the client is offline.
 */
package com.valvivo.ieepteacher.business_modules.live.IM;

import java.util.Date;

public class HeartbeatAgent extends LiveAgent {

	UdpClient udp_client;
	boolean is_leave_room;

	long uid, show_id;
	Date last_heartbeat_time;
	boolean is_alive=false;
	int send_count;
	
	
	public HeartbeatAgent() {
		// Zero turns off the base loop's pause, so each branch below sets its own delay.
		sleep_ms=0;
	}

	public void setUdp(UdpClient ucli) {
		this.udp_client = ucli;
	}

	public void setUserID(long uid, long show_id) {
		this.uid = uid;
		this.show_id = show_id;
	}

	public void GotHeartbeatResp() {
		this.last_heartbeat_time = new Date();
		// send_count is reset only on this transition, so replies received while already alive
		// leave it unchanged.
		if(!this.is_alive){
			this.is_alive=true;
			this.send_count=0;
		}
	}

	@Override
	protected void onStart() {
		// Epoch time until the first reply, which sets the real time before is_alive turns true.
		last_heartbeat_time=new Date(0);
	}

	@Override
	protected void onStop() {
		udp_client = null;
	}

	@Override
	protected void onLiveProcImp() {
		if (is_leave_room) {
			sleep( 200);
			return;
		}

		if (!udp_client.is_online) {
			sleep( 200);
			return;
		}
		
		if(!is_alive){
			byte[] data_uid = ByteConvert.longToByte4(this.uid);
			byte[] data_sid = ByteConvert.longToByte4(this.show_id);
			byte[] data=new byte[9];
			System.arraycopy(data_uid, 0, data, 0, 4);
			System.arraycopy(data_sid, 0, data, 4, 4);
			// The trailing zero byte sets the probe apart from the 8-byte heartbeat used once
			// alive.
			data[8]=0;
			
			if (udp_client != null && udp_client.is_online) {
				udp_client.sendData(data, data.length);
			}
			
			sleep(1000);
			return;
		}
		
		// Example: a reply at 0 s means no heartbeat goes out until 30 s have passed without
		// another reply.
		long pass_ms=new Date().getTime() - last_heartbeat_time.getTime();
		if(pass_ms<30*1000){
			sleep(1000);
			return;
		}

		byte[] data_uid = ByteConvert.longToByte4(this.uid);
		byte[] data_sid = ByteConvert.longToByte4(this.show_id);
		byte[] data=new byte[8];
		System.arraycopy(data_uid, 0, data, 0, 4);
		System.arraycopy(data_sid, 0, data, 4, 4);
		
		if (udp_client != null && udp_client.is_online) {
			udp_client.sendData(data, data.length);
		}
		
		// With send_count starting at 0, the sixth overdue send makes it 6, which is more than 5,
		// and probing resumes.
		send_count++;
		if(send_count>5){
			is_alive=false;
		}
		
		sleepSeconds(2);

	}

}
