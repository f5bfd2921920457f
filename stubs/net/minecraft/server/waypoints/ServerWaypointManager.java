// Stand-in for the game's ServerWaypointManager: keeps, for each player, the connections that show them
// on other players' locator bars, asking each transmitter for them.
package net.minecraft.server.waypoints;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.waypoints.WaypointTransmitter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServerWaypointManager {
    private final Map<ServerPlayer, Map<ServerPlayer, WaypointTransmitter.Connection>> connections = new LinkedHashMap<>();

    public void addPlayer(ServerPlayer player) {
        connections.put(player, new LinkedHashMap<>());
        for (ServerPlayer other : connections.keySet()) {
            update(player, other);
            update(other, player);
        }
    }

    public void removePlayer(ServerPlayer player) {
        connections.remove(player);
        for (Map<ServerPlayer, WaypointTransmitter.Connection> byReceiver : connections.values()) byReceiver.remove(player);
    }

    /** Asks the transmitter again for its connection with every player. */
    public void remakeConnections(ServerPlayer transmitter) {
        for (ServerPlayer receiver : connections.keySet()) update(transmitter, receiver);
    }

    /** The players shown on the receiver's locator bar. */
    public List<ServerPlayer> shownTo(ServerPlayer receiver) {
        List<ServerPlayer> shown = new ArrayList<>();
        connections.forEach((transmitter, byReceiver) -> {
            if (byReceiver.containsKey(receiver)) shown.add(transmitter);
        });
        return shown;
    }

    private void update(ServerPlayer transmitter, ServerPlayer receiver) {
        Map<ServerPlayer, WaypointTransmitter.Connection> byReceiver = connections.get(transmitter);
        transmitter.makeWaypointConnectionWith(receiver).ifPresentOrElse(
                connection -> byReceiver.put(receiver, connection), () -> byReceiver.remove(receiver));
    }
}
