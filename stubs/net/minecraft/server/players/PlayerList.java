// Stand-in for Minecraft's PlayerList: the joined players.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().name().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Only appends; the game's method also sets up the player's connection.
     */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
    }
}
