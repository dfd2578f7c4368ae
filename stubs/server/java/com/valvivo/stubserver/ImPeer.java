/*
 * A receive thread and a resend thread share the member, viewer, pending and seen maps, each
 * taking the server's data lock before touching them. Incoming packets are told apart by their
 * length, joins trigger viewer-count and state packets, and every own command stays in pending
 * until acked or sent four times. stop() ends both loops and closes the socket.
 */
package com.valvivo.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the live lessons' IM server: a UDP peer on 127.0.0.1 that speaks the protocol of the app's
 * business_modules/live/IM classes. Integers are little-endian; a command is uid(4) cmd(2) packet_id(4) + JSON.
 * <ul>
 * <li>probe (9 bytes) / heartbeat (8 bytes: uid, show_id): answered with 4 bytes; the sender becomes a member
 * of the show.</li>
 * <li>cmd 1 join {show_id, name}: answered with its 10-byte header; members get the viewer counts
 * (5 bytes: online, total) and the newcomer gets the show's state.</li>
 * <li>cmd 2 leave: the member goes.</li>
 * <li>cmd 3 chat {show_id, name, msg, time}: answered with its 10-byte header; relayed once (a resent copy,
 * same uid and packet_id, is dropped) to the other members of the show with this peer's own packet id.</li>
 * <li>Its own commands (chat relays, cmd 8 state {show_id, push, group}) are resent every 3 s until the
 * member acks with the 10-byte header (or echoes the cmd 8 packet), 4 sends at most.</li>
 * </ul>
 * All its state is guarded by the server's data lock, as the HTTP handlers are.
 */
public class ImPeer {

    private static final int RESEND_MS = 3000;
    private static final int MAX_SENDS = 4;

    private final StubServer server;
    private final Object lock;
    private final DatagramSocket socket;
    /** "uid/show_id" → member */
    private final Map<String, Member> members = new LinkedHashMap<String, Member>();
    /** show_id → every uid that has been in the show */
    private final Map<String, Set<Long>> viewers = new HashMap<String, Set<Long>>();
    /** packet id → own command waiting for its ack */
    private final Map<Long, Pending> pending = new LinkedHashMap<Long, Pending>();
    /** "uid/packet_id" of chats already relayed → when */
    private final Map<String, Long> seen = new HashMap<String, Long>();
    /** Own packet ids start far above the app's, which count from 0 */
    private long nextPacketId = 1000000;
    private volatile boolean running = true;

    public ImPeer(StubServer server) {
        this.server = server;
        this.lock = server.data();
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        daemon("impeer-receive", this::receiveLoop);
        daemon("impeer-resend", this::resendLoop);
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        running = false;
        socket.close();
    }

    /** Tells every member of the show its stream state and question group (cmd 8). */
    public void sendState(String showId) {
        synchronized (lock) {
            for (Member m : new ArrayList<Member>(members.values())) {
                if (m.showId.equals(showId)) {
                    sendCommand(m, 0, 8, state(showId));
                }
            }
        }
    }

    // ---------------------------------------------------------------- receiving

    private void receiveLoop() {
        byte[] buf = new byte[65535];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            byte[] data = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
            synchronized (lock) {
                try {
                    onPacket(data, packet.getSocketAddress());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void onPacket(byte[] data, SocketAddress from) {
        if (data.length == 8 || data.length == 9) {
            join(le(data, 0, 4), String.valueOf(le(data, 4, 4)), from);
            send(from, le4(le(data, 0, 4)));
            return;
        }
        if (data.length == 10) {
            pending.remove(le(data, 6, 4));
            return;
        }
        if (data.length < 10) {
            return;
        }
        long uid = le(data, 0, 4);
        int cmd = (int) le(data, 4, 2);
        long packetId = le(data, 6, 4);
        Map<String, String> body;
        try {
            body = new Gson().fromJson(new String(data, 10, data.length - 10, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() { }.getType());
        } catch (RuntimeException e) {
            return;
        }
        if (body == null) {
            return;
        }
        String showId = body.get("show_id");
        if (cmd == 8) {
            // The member's echo of our state packet: taken as its ack, never answered.
            pending.remove(packetId);
            return;
        }
        send(from, java.util.Arrays.copyOf(data, 10));
        if (showId == null) {
            return;
        }
        if (cmd == 1) {
            join(uid, showId, from);
        } else if (cmd == 2) {
            if (members.remove(uid + "/" + showId) != null) {
                sendViewers(showId);
            }
        } else if (cmd == 3) {
            relayChat(uid, packetId, showId, body);
        }
    }

    private void join(long uid, String showId, SocketAddress from) {
        String key = uid + "/" + showId;
        Member m = members.get(key);
        boolean isNew = m == null;
        if (isNew) {
            m = new Member(uid, showId);
            members.put(key, m);
        }
        m.address = from;
        if (!isNew) {
            return;
        }
        Set<Long> all = viewers.get(showId);
        if (all == null) {
            all = new HashSet<Long>();
            viewers.put(showId, all);
        }
        all.add(uid);
        sendViewers(showId);
        JsonObject show = StubServer.find(server.list("show", "shows"), "show_id", showId);
        if (show != null && ("1".equals(StubServer.str(show, "push_status")) || groupOf(show) != 0)) {
            sendCommand(m, 0, 8, state(showId));
        }
    }

    private void relayChat(long uid, long packetId, String showId, Map<String, String> body) {
        long now = System.currentTimeMillis();
        for (Iterator<Long> it = seen.values().iterator(); it.hasNext(); ) {
            if (now - it.next() > 60000) {
                it.remove();
            }
        }
        if (seen.put(uid + "/" + packetId, now) != null) {
            return;
        }
        Map<String, String> chat = new LinkedHashMap<String, String>();
        chat.put("show_id", showId);
        chat.put("name", body.get("name"));
        chat.put("msg", body.get("msg"));
        chat.put("time", body.containsKey("time") ? body.get("time") : new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
        for (Member m : new ArrayList<Member>(members.values())) {
            if (m.showId.equals(showId) && m.uid != uid) {
                sendCommand(m, uid, 3, chat);
            }
        }
    }

    // ---------------------------------------------------------------- sending

    private Map<String, String> state(String showId) {
        JsonObject show = StubServer.find(server.list("show", "shows"), "show_id", showId);
        Map<String, String> state = new LinkedHashMap<String, String>();
        state.put("show_id", showId);
        state.put("push", show != null && "1".equals(StubServer.str(show, "push_status")) ? "1" : "0");
        state.put("group", String.valueOf(show == null ? 0 : groupOf(show)));
        return state;
    }

    private static int groupOf(JsonObject show) {
        String group = StubServer.str(show, "group");
        return group.isEmpty() ? 0 : Integer.parseInt(group);
    }

    /** 5 bytes to every member of the show: online count, total count, a pad byte */
    private void sendViewers(String showId) {
        int online = 0;
        for (Member m : members.values()) {
            if (m.showId.equals(showId)) {
                online++;
            }
        }
        Set<Long> all = viewers.get(showId);
        int total = all == null ? 0 : all.size();
        byte[] packet = new byte[]{(byte) online, (byte) (online >> 8), (byte) total, (byte) (total >> 8), 0};
        for (Member m : members.values()) {
            if (m.showId.equals(showId)) {
                send(m.address, packet);
            }
        }
    }

    private void sendCommand(Member to, long fromUid, int cmd, Map<String, String> body) {
        byte[] json = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        byte[] packet = new byte[10 + json.length];
        long packetId = nextPacketId++;
        System.arraycopy(le4(fromUid), 0, packet, 0, 4);
        packet[4] = (byte) cmd;
        packet[5] = (byte) (cmd >> 8);
        System.arraycopy(le4(packetId), 0, packet, 6, 4);
        System.arraycopy(json, 0, packet, 10, json.length);
        Pending p = new Pending(to.address, packet);
        pending.put(packetId, p);
        transmit(p);
    }

    private void resendLoop() {
        while (running) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (lock) {
                long now = System.currentTimeMillis();
                for (Iterator<Pending> it = pending.values().iterator(); it.hasNext(); ) {
                    Pending p = it.next();
                    if (now - p.lastSent <= RESEND_MS) {
                        continue;
                    }
                    if (p.sends >= MAX_SENDS) {
                        it.remove();
                    } else {
                        transmit(p);
                    }
                }
            }
        }
    }

    private void send(SocketAddress to, byte[] data) {
        try {
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            // The member is gone; it will probe again if it comes back.
        }
    }

    private void transmit(Pending p) {
        send(p.address, p.data);
        p.sends++;
        p.lastSent = System.currentTimeMillis();
    }

    private static long le(byte[] data, int start, int len) {
        long v = 0;
        for (int i = 0; i < len; i++) {
            v |= (long) (data[start + i] & 0xFF) << (8 * i);
        }
        return v;
    }

    private static byte[] le4(long v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static void daemon(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    private static class Member {
        final long uid;
        final String showId;
        SocketAddress address;

        Member(long uid, String showId) {
            this.uid = uid;
            this.showId = showId;
        }
    }

    private static class Pending {
        final SocketAddress address;
        final byte[] data;
        int sends;
        long lastSent;

        Pending(SocketAddress address, byte[] data) {
            this.address = address;
            this.data = data;
        }
    }
}
