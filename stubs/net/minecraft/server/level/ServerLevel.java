// Stand-in for the game's ServerLevel: the one level of the stand-in server, holding every player.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.waypoints.ServerWaypointManager;

import java.util.List;

public class ServerLevel {
    private final MinecraftServer server;
    private final ServerWaypointManager waypointManager = new ServerWaypointManager();

    public ServerLevel(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers();
    }

    public ServerWaypointManager getWaypointManager() {
        return waypointManager;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
