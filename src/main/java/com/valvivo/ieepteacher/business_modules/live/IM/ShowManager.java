/*
 * Runs one live show session over UDP. onStart builds the client, show state and agents, connects,
 * starts the agents and launches a thread that prunes old received message ids. The worker loop
 * then reconnects while offline and repeats the join until it is confirmed. Incoming packets reach
 * GotCommand, gotRespWithData, GotVisitors and GotHeartbeatResp, which update show_info and pass
 * chat messages and visitor counts to the delegate. sendMsg sends a chat packet at once and also
 * queues it with the send agent for resending.
 */
package com.valvivo.ieepteacher.business_modules.live.IM;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Owns the UDP client and the heartbeat and send agents, which are created in onStart and stopped
 * in onStop. setDatas and SetDelegate must come before start().
 */
public class ShowManager extends LiveAgent {

    /**
     * May be null; callbacks are then skipped.
     */
    ShowManagerDelegate delegate;

    /**
     * my_show_id is the decimal form of show_id, compared with the show_id string in incoming
     * JSON.
     */
    String server_ip, my_show_id, user_name;
    int server_port;

    long user_id, show_id;

    UdpClient udp_client;
    HeartbeatAgent heartbeat_agent;
    SendAgent send_agent;

    IMShowInfo show_info;

    /**
     * Reset to zero in onStart and only incremented after that.
     */
    int msg_sent_count;
    int msg_recv_count;

    /**
     * Cleared while offline and on stop, so the next online pass sends a join at once without
     * waiting on NeedSendJoin's timer.
     */
    boolean sent_join_show;

    /**
     * Maps the packet ids of recently received chat messages to their arrival time so repeats can
     * be ignored. Entries older than about 10 s are removed by the pruning thread.
     */
    final HashMap<String, Date> dict_hist_recv_msgs = new HashMap<String, Date>();

    public void SetDelegate(ShowManagerDelegate dgt, String uname) {
        this.delegate = dgt;
        this.user_name = uname;
    }

    /**
     * show_info exists only after onStart, so these getters need the manager started.
     */
    public boolean IsPushing() {
        return show_info.is_server_pushing;
    }

    public int GetCurrentQuestionGroup() {
        return show_info.current_server_question_group;
    }

    public String ShowStatus() {
        // Shows joined or not joined, then live or not live, as Chinese labels.
        return String.format("   %s %s ", show_info.join_show ? "已加入" : "未加入",
                show_info.is_server_pushing ? "直播中" : "未开播");
    }

    public void setDatas(String sip, int sport, long uid, long sid) {
        this.server_ip = sip;
        this.server_port = sport;
        this.user_id = uid;
        this.show_id = sid;
        this.my_show_id = String.valueOf(sid);
    }

    public void GotHeartbeatResp() {
        // Any heartbeat reply counts as confirmation of membership in the show.
        show_info.join_show = true;

    }

    public void GotVisitors(byte[] data) {
        // The payload starts with two 2-byte little-endian counts, online then total; the delegate
        // takes them in the reverse order.
        int online = ByteConvert.BytesToInt(data, 0, 2);
        int total = ByteConvert.BytesToInt(data, 2, 2);

        if (this.delegate != null) {
            this.delegate.onGotVisitors(total, online);
        }
    }

    public void GotCommand(byte[] data) {
        // Reads the same 10-byte header that SendPacket writes.
        long from_uid = ByteConvert.BytesToLong(data, 0, 4);
        int cmd_type = ByteConvert.BytesToInt(data, 4, 2);
        long packet_id = ByteConvert.BytesToLong(data, 6, 4);

        CommandInfo cmd = new CommandInfo();
        cmd.packet_data = data;
        cmd.cmd_type = cmd_type;
        cmd.packet_id = packet_id;

        // Packets shorter than the header, or whose body is not a JSON object of strings, are
        // dropped.
        if (!cmd.getJson()) {
            return;
        }

        String pid = String.valueOf(packet_id);
        // Type 3 is a chat message. A packet id seen within the pruning window is ignored. The id
        // is recorded and msg_recv_count raised before the fields are checked, so the count
        // includes messages later rejected for a missing field or another show.
        if (cmd.cmd_type == 3) {
            synchronized (this.dict_hist_recv_msgs) {
                if (this.dict_hist_recv_msgs.containsKey(pid)) {
                    return;
                }
                this.dict_hist_recv_msgs.put(pid, new Date());
            }

            this.msg_recv_count += 1;

            String sid, uname, msg;

            sid = cmd.GetDictData().get("show_id");
            uname = cmd.GetDictData().get("name");
            msg = cmd.GetDictData().get("msg");
            if (sid == null || uname == null || msg == null) {
                return;
            }

            if (this.my_show_id.equals(sid) == false) {
                return;
            }

            if (this.delegate != null) {
                this.delegate.onGotMsg(from_uid, uname, msg);
            }
        }

        // question
        if (cmd.cmd_type == 8) {
            String sid, is_push, group_num;

            sid = cmd.GetDictData().get("show_id");
            is_push = cmd.GetDictData().get("push");
            group_num = cmd.GetDictData().get("group");

            if (sid == null || is_push == null || group_num == null) {
                return;
            }

            if (this.my_show_id.equals(sid) == false) {
                return;
            }

            // Any value other than "1" counts as not pushing.
            this.show_info.is_server_pushing = is_push.equals("1");

            // The push flag is already set here, so a group that fails to parse still updates push
            // state.
            int igroup = 0;
            try {
                igroup = Integer.parseInt(group_num);
            } catch (Exception e) {
                return;
            }

            // Setting both local and server values makes NeedSetQuestionGroup report nothing due.
            this.show_info.current_local_question_group = igroup;
            this.show_info.current_server_question_group = igroup;
            // Echoes the received packet back to the server unchanged.
            this.udp_client.sendData(data, data.length);
        }

    }

    /**
     * Returns false when offline or when the name or message is null or empty. Otherwise it
     * returns true even if the immediate send throws, because the queued copy is resent after 3 s
     * unless acknowledged.
     */
    public boolean sendMsg(String uname, String msg) {
        if (udp_client == null || udp_client.is_online == false || uname == null || msg == null
                || uname.length() == 0 || msg.length() == 0) {
            return false;
        }

        // Formats as month-day hours:minutes in the device time zone, left empty if formatting
        // fails.
        SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm");
        String time = "";
        try {
            time = df.format(new Date());
        } catch (Exception e) {
            time = "";
        }

        HashMap<String, String> dict_data = new HashMap<String, String>();

        dict_data.put("show_id", String.valueOf(show_id));
        dict_data.put("name", uname);

        dict_data.put("msg", msg);
        dict_data.put("time", time);

        SendPacket sp = new SendPacket();
        sp.uid = this.user_id;
        sp.command_type = 3;

        if (!sp.genDataWithDict(dict_data)) {
            return false;
        }

        // Counting this first send means the agent stops after three resends.
        sp.sendSuccess();
        // Queued before the first send, so an acknowledgement that arrives quickly finds the
        // packet to remove.
        this.send_agent.addSendPacket(sp);
        try {
            this.udp_client.sendData(sp.PacketData(), sp.PacketData().length);
        } catch (Exception e) {
            Log.d("show_sm:send", "send fail: " + e.getLocalizedMessage());
        }

        this.msg_sent_count += 1;

        return true;
    }

    /**
     * Type 1 join. It is not queued for resending, as onLiveProcImp sends it again until joined; the
     * name is added only when set.
     */
    void JoinShow() {
        if (udp_client == null || udp_client.is_online == false) {
            return;
        }

        HashMap<String, String> dict_data = new HashMap<String, String>();

        dict_data.put("show_id", String.valueOf(show_id));
        if (this.user_name != null) {
            dict_data.put("name", this.user_name);
        }

        SendPacket sp = new SendPacket();
        sp.uid = this.user_id;
        sp.command_type = 1;

        if (!sp.genDataWithDict(dict_data)) {
            return;
        }

        // Restarts NeedSendJoin's 2 s timer.
        this.show_info.last_send_join_time = new Date();
        this.udp_client.sendData(sp.PacketData(), sp.PacketData().length);
    }

    /**
     * Type 2 leave, sent once with no resend and skipped when offline.
     */
    void leaveShow() {

        if (udp_client == null || udp_client.is_online == false) {
            return;
        }

        HashMap<String, String> dict_data = new HashMap<String, String>();

        dict_data.put("show_id", String.valueOf(show_id));

        SendPacket sp = new SendPacket();
        sp.uid = this.user_id;
        sp.command_type = 2;

        if (!sp.genDataWithDict(dict_data)) {
            return;
        }

        this.udp_client.sendData(sp.PacketData(), sp.PacketData().length);
    }

    /**
     * Acts on an acknowledgement by the command type in its header. Types 1, 4 and 5 confirm join,
     * push start and push stop. Type 3 and any other type change nothing here.
     */
    public void gotRespWithData(byte[] data) {
        int cmd_type = ByteConvert.BytesToInt(data, 4, 2);
        if (cmd_type == 3) {
            return;
        }

        if (cmd_type == 1) {
            this.show_info.join_show = true;
            return;
        }

        if (cmd_type == 4) {
            this.show_info.is_server_pushing = true;
            return;
        }

        if (cmd_type == 5) {
            this.show_info.is_server_pushing = false;
            return;
        }

    }

    @Override
    protected void onStart() {
        this.msg_sent_count = 0;
        this.msg_recv_count = 0;

        // Built fresh on every start, so a restarted manager gets new agents and new show state.
        this.udp_client = new UdpClient();
        this.heartbeat_agent = new HeartbeatAgent();
        this.send_agent = new SendAgent();

        this.show_info = new IMShowInfo();
        this.show_info.show_id = this.show_id;

        this.udp_client.SetServer(this.server_ip, this.server_port);

        this.udp_client.SetAgents(this.heartbeat_agent, this.send_agent, this);

        this.heartbeat_agent.setUserID(this.user_id, this.show_id);
        this.heartbeat_agent.setUdp(this.udp_client);
        this.send_agent.setUdp(this.udp_client);

        this.udp_client.connect();
        this.send_agent.start();
        this.heartbeat_agent.start();

        // The pruning thread checks the same running and stop flags, so it ends when the main loop
        // ends.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("show_show_mg", "clear proc");
                onClearHistRecvProc();
            }
        });
        thread.start();
    }

    @Override
    protected void onStop() {
        // The leave packet has to go out while the client is still open, so it comes before
        // close().
        this.leaveShow();
        sleep(500);
        this.udp_client.close();

        this.heartbeat_agent.stop();
        this.send_agent.stop();

        // Server-reported state is reset, so the getters read not pushing and group 0 after a
        // stop.
        this.show_info.is_server_pushing = false;
        this.show_info.current_server_question_group = 0;

        this.show_info.join_show = false;
        this.sent_join_show = false;
    }

    @Override
    protected void onLiveProcImp() {
        // While offline, reconnect about every 2 s, with the agents wired again and a new join due.
        if (!this.udp_client.is_online) {
            this.sent_join_show = false;
            this.udp_client.SetAgents(this.heartbeat_agent, this.send_agent, this);
            this.udp_client.connect();
            sleepSeconds(2);
            return;
        }

        // Join goes out each time the client comes online, then every 2 s until the show is joined.
        if (!this.sent_join_show || this.show_info.NeedSendJoin()) {
            this.JoinShow();
            this.sent_join_show = true;
        }

        // Together with the base loop's default 1000 ms pause, each online pass takes about 1.5 s.
        sleep(500);
    }

    /**
     * Runs on its own thread. An exception pauses it 1 s and the loop continues.
     */
    void onClearHistRecvProc() {
        while (true) {
            if (!this.is_running) {
                break;
            }

            if (this.is_stop_request) {
                break;
            }

            try {
                this.onClearHistRecvProcImp();
            } catch (Exception e) {
                sleep(1000);
            }
        }
    }

    void onClearHistRecvProcImp() {
        if (this.dict_hist_recv_msgs.isEmpty()) {
            sleepSeconds(2);
            return;
        }

        Iterator<Map.Entry<String, Date>> dt_iter = null;

        // The lock is held only to take a snapshot, so GotCommand is not blocked during the walk.
        synchronized (this.dict_hist_recv_msgs) {
            // A copy, so removals here and messages recorded meanwhile leave the walk intact.
            dt_iter = new HashMap<String, Date>(this.dict_hist_recv_msgs).entrySet().iterator();
        }

        while (dt_iter.hasNext()) {
            Map.Entry<String, Date> kv = null;
            synchronized (this.dict_hist_recv_msgs) {
                kv = dt_iter.next();
            }

            if (kv == null) {
                continue;
            }

            String pid = kv.getKey();

            Date cmd_time = kv.getValue();
            if (cmd_time == null) {
                continue;
            }

            // Only whole seconds count: 10999 ms gives 10 and the entry is kept; 11000 ms gives 11
            // and it is removed.
            int dif_ms = (int) (new Date().getTime() - cmd_time.getTime());

            if (dif_ms / 1000 <= 10) {
                continue;
            }

            synchronized (this.dict_hist_recv_msgs) {
                if (this.dict_hist_recv_msgs.containsKey(pid)) {
                    this.dict_hist_recv_msgs.remove(pid);
                }
            }
        }

        // The 2 s pause keeps the walk from running back to back.
        sleepSeconds(2);
    }
}
