// Stand-in for the game's WaypointTransmitter: what can appear on a player's locator bar.
package net.minecraft.world.waypoints;

import net.minecraft.server.level.ServerPlayer;

import java.util.Optional;

public interface WaypointTransmitter {
    /** The connection that shows this transmitter on the receiver's locator bar; empty for none. */
    Optional<Connection> makeWaypointConnectionWith(ServerPlayer receiver);

    record Connection(WaypointTransmitter transmitter, ServerPlayer receiver) {
    }
}
