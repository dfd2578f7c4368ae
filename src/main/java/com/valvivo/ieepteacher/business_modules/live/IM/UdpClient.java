/*
 * Keeps one UDP socket on a system-chosen local port, sends datagrams to a configured server and,
 * on a background thread, sorts incoming datagrams by their length to notify the heartbeat, send
 * and show agents. SetServer and SetAgents are meant to come before connect: sendData resolves the
 * stored host on every send, and the receive loop skips any agent that is null. connect opens the
 * socket and starts the receive thread, and close shuts the socket so that thread ends. The
 * caller's thread and the receive thread share is_online and udp_client.
 */
package com.valvivo.ieepteacher.business_modules.live.IM;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpClient {
    String server_ip;
    int server_port;

    HeartbeatAgent heartbeat_agent;
    SendAgent send_agent;
    ShowManager show_manager;

    /**
     * Volatile so the receive thread sees another thread closing or replacing the socket, and the
     * caller sees the loop going offline.
     */
    volatile DatagramSocket udp_client = null;
    volatile boolean is_online = false;
    String udp_status = "未启动";

    public void SetServer(String ip, int port) {
        server_ip = ip;
        server_port = port;
    }

    public void SetAgents(HeartbeatAgent heart, SendAgent send, ShowManager show) {
        heartbeat_agent = heart;
        send_agent = send;
        show_manager = show;
    }

    public boolean connect() {
        if (!is_online) {
            try {
                // Port 0 lets the system pick a free local port; if the constructor throws,
                // is_online stays false and no receive thread is started.
                udp_client = new DatagramSocket(0);
                is_online = true;
                Thread udp_thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onUdpProc();
                    }
                });
                udp_thread.start();
            }catch(Exception ex){
                Log.d("show_udp_client:connect", "connect fail: " + ex.getLocalizedMessage());
            }
        }

        // True while online, so false when the socket did not open.
        return is_online;
    }

    public void close() {
        if (is_online) {
            // Cleared here, so a connect right after close opens a new socket. Closing the socket
            // makes the blocked receive throw, and the receive loop then ends and drops the agents.
            is_online = false;
            if (udp_client != null && !udp_client.isClosed())
                udp_client.close();
        }
    }

    /**
     * Sends only the first data_len bytes, e.g. a 20-byte array with data_len 10 sends bytes 0..9;
     * it returns false when offline, for a null or empty array, for a zero length or for data_len
     * larger than the array, and a negative data_len fails inside the try and also gives false.
     */
    public boolean sendData(byte[] data, int data_len) {
        boolean b_ret = false;

        if (is_online && udp_client != null && !udp_client.isClosed() && data != null && data.length != 0 && data_len != 0 && data.length >= data_len) {
            try {
                byte[] data_to_send = new byte[data_len];
                System.arraycopy(data, 0, data_to_send, 0, data_len);
                // The host name is resolved again on each send; a lookup failure is caught and
                // logged, so the call returns false rather than throwing.
                InetAddress server_addr = InetAddress.getByName(server_ip);
                final DatagramPacket sendPacket = new DatagramPacket(data_to_send, data_to_send.length, server_addr, server_port);
                udp_client.send(sendPacket);
                b_ret = true;
            } catch (Exception ex) {
                Log.d("show_udp_client:send", "send fail: " + ex.getLocalizedMessage());
            }
        }

        return b_ret;
    }

    private void onUdpProc() {
        // This loop's own socket; once a later connect has replaced it, the loop leaves the
        // client's state to the new one.
        DatagramSocket socket = udp_client;
        while (is_online && socket == udp_client) {
            // 65535 bytes is enough for any UDP payload, so a datagram is never cut short; a fresh
            // buffer is made each pass.
            byte[] recv_buf = new byte[65535];
            final DatagramPacket receivePacket = new DatagramPacket(recv_buf, recv_buf.length);
            try {
                socket.receive(receivePacket);
                int recv_len = receivePacket.getLength();
                // A zero-length datagram is received but dispatched nowhere.
                if (recv_len>0) {
                    byte[] real_recv_data = new byte[recv_len];
                    System.arraycopy(recv_buf, 0, real_recv_data, 0, recv_len);

                    // Dispatch rests on the length alone: 4 bytes is a heartbeat reply, 5 a
                    // visitors update, 10 an acknowledgement, over 10 a command; lengths 1 to 3
                    // and 6 to 9 are dropped.
                    if (recv_len == 4) {
                        if(heartbeat_agent!=null) {
                            heartbeat_agent.GotHeartbeatResp();
                        }
                        if(show_manager!=null){
                            show_manager.GotHeartbeatResp();
                        }
                    }
                    else if (recv_len == 5) {
                        if(show_manager!=null){
                            show_manager.GotVisitors(real_recv_data);
                        }
                    }
                    else if (recv_len == 10) {
                        // The packet id is the last four bytes of the 10-byte reply, offsets 6 to
                        // 9.
                        long packet_id = ByteConvert.BytesToLong(real_recv_data,6,4);
                        if(send_agent!=null) {
                            send_agent.gotResp(packet_id);
                        }
                        if(show_manager!=null) {
                            show_manager.gotRespWithData(real_recv_data);
                        }
                    }
                    else if (recv_len > 10) {
                        //超过10个字节，表示该数据报要回送应答包

                        //回送应答包
                        byte[] resp = new byte[10];
                        // The reply is the command's first 10 bytes, e.g. a 30-byte command echoes
                        // bytes 0..9, sent through sendData to the configured server and not to
                        // the packet's source address.
                        System.arraycopy(real_recv_data, 0, resp, 0, 10);
                        sendData(resp, resp.length);

                        if(show_manager!=null) {
                            show_manager.GotCommand(real_recv_data);
                        }
                    }
                }

            } catch (Exception ex) {
                Log.d("show_udp_client:udpProc", "recv fail: " + ex.getLocalizedMessage());
                // Any receive error ends the session, but only when this loop still owns the
                // current socket, so a failure on an old socket cannot take a newer session
                // offline.
                if (socket == udp_client) is_online = false;
            }
        }

        // After the loop the socket is released, and so are the agents unless a later connect has
        // already started a new session; a connect after that needs SetAgents again.
        socket.close();
        if (socket == udp_client) {
            heartbeat_agent = null;
            send_agent = null;
            show_manager=null;
        }
    }
}
