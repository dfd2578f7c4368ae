/*
 * Builds one outgoing packet. genDataWithDict turns a string map into JSON and puts a 10-byte
 * little-endian header in front: uid (4 bytes), command type (2 bytes) and packet id (4 bytes).
 * send_count and last_send_time record attempts so SendAgent can time resends.
 */
package com.valvivo.ieepteacher.business_modules.live.IM;

import android.util.Log;

import com.google.gson.Gson;

import java.util.Date;
import java.util.HashMap;

public class SendPacket {
	public long command_type;
	public long uid;
	long packet_id;
	public Date last_send_time;
	boolean is_removed;
	public int send_count;
	byte[] packet_data;

	/**
	 * Class-wide counter starting at 0 that gives each new packet the next id. Only its low 4
	 * bytes reach the header.
	 */
	static long current_packet_id = 0;
	
	public SendPacket() {
		// Creation counts as a send time, so SendAgent's 3 s wait starts here.
		this.last_send_time=new Date();
		this.packet_id = SendPacket.current_packet_id++;
	}

	public long PacketID() {
		return this.packet_id;
	}

	public byte[] PacketData() {
		return packet_data;
	}

	public void sendSuccess() {
		this.send_count += 1;
		this.last_send_time = new Date();
	}

	public boolean genDataWithDict(HashMap<String, String> dict) {
		if (dict == null) {
			return false;
		}

		Gson gs = new Gson();
		String json_text = gs.toJson(dict);

		byte[] json_data = null;
		try {
			json_data = json_text.getBytes("UTF8");
		} catch (Exception e) {
			Log.d("show_send_packet:gen", e.getLocalizedMessage());
			return false;
		}
		byte[] data_uid = ByteConvert.longToByte4(this.uid);
		byte[] data_cmd_type = ByteConvert.longToByte2(this.command_type);
		byte[] data_pid = ByteConvert.longToByte4(this.packet_id);
		// Example: a 20-byte JSON body gives a 30-byte packet.
		byte[] data = new byte[json_data.length + 10];

		System.arraycopy(data_uid, 0, data, 0, 4);
		System.arraycopy(data_cmd_type, 0, data, 4, 2);
		System.arraycopy(data_pid, 0, data, 6, 4);
		System.arraycopy(json_data, 0, data, 10, json_data.length);

		this.packet_data = data;
		return true;
	}

}
