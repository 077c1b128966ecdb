/*
 * List of ServerPlayer entries, kept in a field named servers.
 */
package com.torleren.launcher.json;

import java.util.List;

public class ServerPlayerList {

    private List<ServerPlayer> servers;

    public List<ServerPlayer> getServers() {
        return servers;
    }
}
