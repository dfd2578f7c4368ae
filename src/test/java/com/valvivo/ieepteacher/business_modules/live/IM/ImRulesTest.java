/*
 * Tests the IM client's UDP rules against a DatagramSocket on a free loopback port that plays the
 * server. setUp points a ShowManager at that port with uid 10001 and show 3001, collects delivered
 * chats, and starts it. tearDown stops the manager before closing the socket. Tests read the
 * client's datagrams through receive, which filters by length or command type. They build server
 * commands with command: a 10-byte header (4-byte uid, 2-byte command, 4-byte packet id) followed
 * by UTF-8 JSON. The client works on its own threads, so results are polled with waitUntil.
 */
package com.valvivo.ieepteacher.business_modules.live.IM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The IM rules of ShowManager / UdpClient / HeartbeatAgent / SendAgent, with the test
 * playing the IM server on a UDP socket.
 */
@RunWith(RobolectricTestRunner.class)
public class ImRulesTest {

    private DatagramSocket server;
    private ShowManager manager;
    /**
     * Thread-safe because the delegate fills it from the client's side while the test thread reads
     * and compares it.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; setDatas reads it back through getLocalPort.
        server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        manager = new ShowManager();
        manager.setDatas("127.0.0.1", server.getLocalPort(), 10001, 3001);
        manager.SetDelegate(new ShowManagerDelegate() {
            @Override
            public void onGotVisitors(int total, int online) {
            }

            @Override
            public void onGotMsg(long uid, String name, String msg) {
                received.add(uid + " " + name + " " + msg);
            }
        }, "王丽");
        manager.start();
    }

    @After
    public void tearDown() {
        manager.stop();
        server.close();
    }

    @Test
    public void probesUntilTheServerAnswersThenStaysJoined() throws Exception {
        // The first nine-byte datagram is the probe, and its bytes are compared whole.
        DatagramPacket probe = receive(9, 5000);
        assertArrayEquals(new byte[]{0x11, 0x27, 0, 0, (byte) 0xB9, 0x0B, 0, 0, 0}, data(probe));
        // Any four-byte reply sent back to the probe's source address counts as the server's
        // answer here.
        server.send(new DatagramPacket(new byte[4], 4, probe.getSocketAddress()));
        waitUntil(() -> manager.ShowStatus().contains("已加入"));
        // Alive now: no probe or heartbeat until 30 s have passed.
        assertEquals(null, receive(9, 3500));
    }

    @Test
    public void chatIsResentWithItsPacketIdUntilAcked() throws Exception {
        // Waiting for the first probe makes sure the client is running before a chat is queued.
        receive(9, 5000);
        assertTrue(manager.sendMsg("王丽", "大家好"));
        // A length of -3 picks the next command datagram whose byte 4 is 3, the chat.
        DatagramPacket first = receive(-3, 2000);
        // The JSON body starts after the 10-byte header and is decoded as UTF-8.
        assertTrue(new String(data(first), 10, first.getLength() - 10, StandardCharsets.UTF_8).contains("\"msg\":\"大家好\""));
        // With no ack from the server, the same bytes, packet id included, must go out again
        // within 5 s.
        DatagramPacket again = receive(-3, 5000);
        assertArrayEquals(data(first), data(again));
        // Echoing the 10-byte header acks the packet, after which the pending map must empty.
        server.send(new DatagramPacket(Arrays.copyOf(data(first), 10), 10, first.getSocketAddress()));
        waitUntil(() -> manager.send_agent.dict_id_packet.isEmpty());
    }

    @Test
    public void commandsAreAckedAndARepeatedChatIsDropped() throws Exception {
        SocketAddress client = receive(9, 5000).getSocketAddress();
        // Packet id 77 with show_id 3001 matches the manager's show, so it is delivered.
        byte[] chat = command(20001, 3, 77, "{\"show_id\":\"3001\",\"name\":\"小明妈妈\",\"msg\":\"老师好\"}");
        server.send(new DatagramPacket(chat, chat.length, client));
        // Sent twice: each copy is acked, but only one reaches onGotMsg.
        server.send(new DatagramPacket(chat, chat.length, client));
        // show_id 3999 differs from the manager's 3001, so this chat is acked but not delivered.
        byte[] other = command(20001, 3, 78, "{\"show_id\":\"3999\",\"name\":\"小明妈妈\",\"msg\":\"走错了\"}");
        server.send(new DatagramPacket(other, other.length, client));
        assertArrayEquals(Arrays.copyOf(chat, 10), data(receive(10, 2000)));
        assertArrayEquals(Arrays.copyOf(chat, 10), data(receive(10, 2000)));
        assertArrayEquals(Arrays.copyOf(other, 10), data(receive(10, 2000)));
        // A uid of 3000000001 is above the int range but fits four unsigned bytes; the received
        // line must carry it in full.
        byte[] high = command(3000000001L, 3, 80, "{\"show_id\":\"3001\",\"name\":\"小红爸爸\",\"msg\":\"收到\"}");
        server.send(new DatagramPacket(high, high.length, client));
        assertArrayEquals(Arrays.copyOf(high, 10), data(receive(10, 2000)));
        // Only two deliveries arrive: the repeated packet and the wrong show's chat are dropped.
        waitUntil(() -> received.size() == 2);
        assertEquals(Arrays.asList("20001 小明妈妈 老师好", "3000000001 小红爸爸 收到"), received);

        // Command 8 with uid 0 carries push and group for the show.
        byte[] question = command(0, 8, 79, "{\"show_id\":\"3001\",\"push\":\"1\",\"group\":\"2\"}");
        server.send(new DatagramPacket(question, question.length, client));
        assertArrayEquals(Arrays.copyOf(question, 10), data(receive(10, 2000)));
        // Besides the ack, the client sends the same type-8 datagram back unchanged, and the
        // manager records pushing and group 2.
        assertArrayEquals(question, data(receive(-8, 2000)));
        assertTrue(manager.IsPushing());
        assertEquals(2, manager.GetCurrentQuestionGroup());
    }

    @Test
    public void oneRetryPassDropsEveryExhaustedPacketAndOldChatId() {
        // Two packets at send_count 4, last sent 20 s ago, are both expected gone after a single
        // onLiveProcImp pass.
        SendAgent agent = new SendAgent();
        ShowManager idle = new ShowManager();
        for (int i = 0; i < 2; i++) {
            SendPacket sp = new SendPacket();
            sp.send_count = 4;
            sp.last_send_time = new Date(System.currentTimeMillis() - 20000);
            agent.addSendPacket(sp);
            // History entries with the same 20-second-old time must all go in one
            // onClearHistRecvProcImp pass.
            idle.dict_hist_recv_msgs.put(String.valueOf(i), sp.last_send_time);
        }
        agent.onLiveProcImp();
        assertTrue(agent.dict_id_packet.isEmpty());
        idle.onClearHistRecvProcImp();
        assertTrue(idle.dict_hist_recv_msgs.isEmpty());
    }

    @Test
    public void joinIsSentAgainUntilJoinedAfterAReconnectAndAfterARestart() throws Exception {
        // Byte 4 is the first byte of the command field; 1 is the join command.
        assertEquals(1, receive(-1, 5000).getData()[4]);
        // Neither the probe nor the join is answered: the join goes out again.
        assertEquals(1, receive(-1, 3500).getData()[4]);
        // Closing the UDP client makes the manager reconnect, and the join goes out again.
        manager.udp_client.close();
        DatagramPacket rejoin = receive(-1, 5000);
        assertEquals(1, rejoin.getData()[4]);
        // The join is acked by echoing its header.
        server.send(new DatagramPacket(Arrays.copyOf(data(rejoin), 10), 10, rejoin.getSocketAddress()));
        waitUntil(() -> manager.ShowStatus().contains("已加入"));
        manager.stop();
        waitUntil(() -> !manager.is_running);
        // After stop, once is_running is false, a command 2 datagram goes out.
        assertEquals(2, receive(-1, 2000).getData()[4]);
        // A fresh start sends command 1 again.
        manager.start();
        assertEquals(1, receive(-1, 5000).getData()[4]);
    }

    @Test
    public void stopPushIsNeededOnceTheLocalPushEndsWhileTheServerStillPushes() {
        // A publisher whose server still pushes, with the local push stopped 5 s ago, needs a
        // stop-push; once local pushing resumes it does not.
        IMShowInfo info = new IMShowInfo();
        info.is_publisher = true;
        info.is_server_pushing = true;
        info.last_stop_push_time = new Date(System.currentTimeMillis() - 5000);
        assertTrue(info.NeedStopPush());
        info.is_local_pushing = true;
        assertFalse(info.NeedStopPush());
    }

    /** The next datagram of that length (-1: a command, -N: a command of type N), or null after timeoutMs */
    private DatagramPacket receive(int length, int timeoutMs) throws Exception {
        // Non-matching datagrams are skipped, and the socket timeout is reset to the time left on
        // each pass.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            // Math.max keeps the timeout at least 1 ms, since setSoTimeout(0) would mean waiting
            // forever.
            server.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
            try {
                server.receive(p);
            } catch (SocketTimeoutException e) {
                return null;
            }
            // A positive length must match exactly; a negative one needs a full 10-byte header,
            // and for -N a byte 4 equal to N (-1 accepts any command).
            if (length >= 0 ? p.getLength() == length
                    : p.getLength() >= 10 && (length == -1 || p.getData()[4] == -length)) {
                return p;
            }
        }
        return null;
    }

    private static byte[] data(DatagramPacket p) {
        // Trims the 2048-byte buffer to the bytes actually received.
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    private static byte[] command(long uid, int cmd, long packetId, String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[10 + body.length];
        // uid, command and packet id go to offsets 0, 4 and 6, with the body at 10, the same
        // layout the tests slice with copyOf(…, 10).
        System.arraycopy(ByteConvert.longToByte4(uid), 0, out, 0, 4);
        System.arraycopy(ByteConvert.longToByte2(cmd), 0, out, 4, 2);
        System.arraycopy(ByteConvert.longToByte4(packetId), 0, out, 6, 4);
        System.arraycopy(body, 0, out, 10, body.length);
        return out;
    }

    private static void waitUntil(java.util.function.BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for up to 5 s; the final assert evaluates the condition once more, so
        // a late success still passes.
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(cond.getAsBoolean());
    }
}
