/*
 * Holds one received command: the raw packet plus header fields that the caller fills in. getJson
 * decodes everything after the 10-byte header (4-byte uid, 2-byte type, 4-byte packet id, as
 * SendPacket writes it) as a JSON object of string pairs. GetDictData returns that map once
 * getJson has run.
 */
package com.valvivo.ieepteacher.business_modules.live.IM;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class CommandInfo {
	public long uid; //4 bytes
	public long cmd_type; //2 bytes
	public long packet_id; //4 bytes
	
	public byte[] packet_data;
	
	/**
	 * Null until getJson parses a body.
	 */
	HashMap<String, String> dict_data=null;

	public HashMap<String, String> GetDictData(){
		return this.dict_data;
	}
		
	public boolean getJson(){
		// Fewer than 10 bytes cannot hold the header, so nothing is parsed. Exactly 10 bytes gives
		// an empty body.
		if(packet_data==null || packet_data.length<10){
			return false;
		}

		String json_text=null;
		byte[] json_data=new byte[packet_data.length-10];
		System.arraycopy(packet_data, 10, json_data, 0, json_data.length);
		try {
			json_text = new String(json_data, "UTF8");
		} catch (Exception e) {
			Log.d("show_cmd_info:getJson", e.getLocalizedMessage());
			return false;
		}
		
		try {
			Gson gson = new Gson(); 
			Type mapType = new TypeToken<HashMap<String,String>>(){}.getType(); 
			this.dict_data=gson.fromJson(json_text, mapType);
		} catch (Exception e) {
			Log.d("show_cmd_info:getDict", e.getLocalizedMessage());
			return false;
		}
		
		return true;
	}
	
}
