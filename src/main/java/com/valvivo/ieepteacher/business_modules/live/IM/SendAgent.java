/*
 * Resends packets until they are acknowledged. addSendPacket stores each packet by its id, gotResp
 * drops it when acknowledged, and each pass of the worker loop (1 s base pause) resends any packet
 * last sent more than 3 s ago. A packet whose send_count exceeds 3 is dropped instead, so a
 * sendMsg packet, which enters with count 1, goes out at most four times.
 */
package com.valvivo.ieepteacher.business_modules.live.IM;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SendAgent extends LiveAgent {
	/**
	 * Keyed by the decimal string of the packet id. Every change to it is made while holding its
	 * lock.
	 */
	final HashMap<String, SendPacket> dict_id_packet = new HashMap<String, SendPacket>();
	UdpClient udp_client;

	public void setUdp(UdpClient ucli) {
		this.udp_client = ucli;
	}

	public void addSendPacket(SendPacket sp) {
		if (sp == null) {
			return;
		}

		synchronized (this.dict_id_packet) {
			dict_id_packet.put(String.valueOf(sp.PacketID()), sp);
		}
	}

	public void gotResp(long packet_id) {
		synchronized (this.dict_id_packet) {
			String pid = String.valueOf(packet_id);

			if (this.dict_id_packet.containsKey(pid)) {
				this.dict_id_packet.remove(pid);
			}

		}

	}

	@Override
	protected void onStart() {

	}

	@Override
	protected void onStop() {
		udp_client = null;
	}

	@Override
	protected void onLiveProcImp() {

		// Checked without the lock; a packet added meanwhile is picked up on the next pass.
		if (this.dict_id_packet.isEmpty()) {
			return;
		}

		Iterator<Map.Entry<String, SendPacket>> sp_iter = null;
		synchronized (this.dict_id_packet) {
			// A copy, so removals here and by gotResp or a new packet from sendMsg leave the walk intact.
			sp_iter = new HashMap<String, SendPacket>(this.dict_id_packet).entrySet().iterator();
		}

		while (sp_iter.hasNext()) {
			Map.Entry<String, SendPacket> kv = null;
			synchronized (this.dict_id_packet) {
				kv = sp_iter.next();
			}

			if (kv == null) {
				continue;
			}

			String pid = kv.getKey();
			SendPacket sp = kv.getValue();
			if (sp == null) {
				continue;
			}
			// Packets flagged is_removed are skipped but stay in the map.
			if (sp.is_removed) {
				continue;
			}

			int dif_ms = (int) (new Date().getTime() - sp.last_send_time
					.getTime());
			if (dif_ms <= 3000) {
				continue;
			}

			// Count 4 means one first send plus three resends already made.
			if (sp.send_count > 3) {

				synchronized (this.dict_id_packet) {

					this.dict_id_packet.remove(pid);
				}

				continue;
			}

			if (udp_client != null && udp_client.is_online) {
				if (!sp.is_removed && sp.PacketData() != null) {
					udp_client.sendData(sp.PacketData(),
							sp.PacketData().length);
				}
			}

			// Counted even when offline, so attempts made while the client is down still use up
			// the limit.
			sp.sendSuccess();

		}

	}
}
