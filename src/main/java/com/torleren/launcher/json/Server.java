/*
 * One listed server with name, address, port, online count and ping, where online and ping can be
 * overwritten after parsing.
 */
package com.torleren.launcher.json;

public class Server {

    private String name;
    private String ip;
    private int port;
    private int online;
    private int ping;

    public void setOnline(int online) {
        this.online = online;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }
}
