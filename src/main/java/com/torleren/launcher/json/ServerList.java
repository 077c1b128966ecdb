/*
 * Holds the list of servers, which can be read and replaced as a whole.
 */
package com.torleren.launcher.json;

import java.util.List;

public class ServerList {

    private List<Server> servers;

    public List<Server> getServers() {
        return servers;
    }

    public void setServers(List<Server> servers) {
        this.servers = servers;
    }
}
