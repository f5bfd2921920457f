// Stand-in for the game's ServerPlayer: an online player of the stand-in server, whose UUID comes from
// the name by the game's offline-mode rule.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ServerPlayer extends LivingEntity {
    private final ServerLevel level;
    private final String name;
    private final UUID uuid;

    public ServerPlayer(ServerLevel level, String name) {
        this.level = level;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public String getScoreboardName() {
        return name;
    }

    public ServerLevel level() {
        return level;
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[to " + name + "] " + message);
    }
}
