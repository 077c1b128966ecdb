/*
 * Player count and ping reported for one server, read-only from code.
 */
package com.torleren.launcher.json;

public class ServerPlayer {

    private int players;
    private int ping;

    public int getPlayers() {
        return players;
    }

    public int getPing() {
        return ping;
    }
}
