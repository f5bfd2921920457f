// Stand-in for the game's LivingEntity: a waypoint transmitter that connects to every player but itself.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.waypoints.WaypointTransmitter;

import java.util.Optional;

public abstract class LivingEntity implements WaypointTransmitter {
    @Override
    public Optional<Connection> makeWaypointConnectionWith(ServerPlayer receiver) {
        return receiver == this ? Optional.empty() : Optional.of(new Connection(this, receiver));
    }
}
