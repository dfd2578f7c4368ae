/*
 * Carries the instant-messaging server's IP and port, both kept as text and exposed only through
 * getters.
 */
package com.valvivo.ieepteacher.business_modules.live.entity;

/**
 * 即时通讯服务器地址；server_port must be a decimal number (LiveActivity parses it).
 */
public class IMParam {

    private String server_ip;
    private String server_port;

    public String getServer_ip() {
        return server_ip;
    }

    public String getServer_port() {
        return server_port;
    }
}
