// Stand-in for the game's dedicated server (the game is not to be had here). It does the host's part
// and no more: one level, its players, the scoreboard and the command dispatcher, driven by console lines:
//   join <name> | quit <name> | op <name> | <name> /clan ... | /clan ... | tick <n> | players | stop
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final Scoreboard scoreboard = new Scoreboard();
    private final ServerLevel level = new ServerLevel(this);
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Set<String> ops = new HashSet<>();

    public Iterable<ServerLevel> getAllLevels() {
        return List.of(level);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[server] " + message);
    }

    public static void main(String[] args) throws IOException {
        new MinecraftServer().run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    private void run(BufferedReader console) throws IOException {
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() { },
                Commands.CommandSelection.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
        System.out.println("[server] Done! Type join <name>, <name> /clan ..., tick <n>, players or stop.");
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
            handle(line.trim());
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
    }

    private void handle(String line) {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        ServerPlayer player = byName(words[0]);
        switch (words[0]) {
            case "" -> { }
            case "join" -> join(rest);
            case "quit" -> quit(rest);
            case "op" -> {
                ops.add(rest);
                System.out.println("[server] Made " + rest + " a server operator");
            }
            case "tick" -> {
                for (int i = Integer.parseInt(rest); i > 0; i--) ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
            }
            case "players" -> players();
            default -> {
                if (line.startsWith("/")) {
                    perform(new CommandSourceStack(this, null, Commands.LEVEL_OWNERS), line);
                } else if (player != null && rest.startsWith("/")) {
                    perform(new CommandSourceStack(this, player, ops.contains(words[0]) ? Commands.LEVEL_OWNERS : 0), rest);
                } else {
                    System.out.println("[server] Unknown console line (is the player online?): " + line);
                }
            }
        }
    }

    private void perform(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(command.substring(1), source);
        } catch (Exception e) {
            source.sendFailure(Component.literal(e.getMessage()));
            if (e instanceof RuntimeException) e.printStackTrace();
        }
    }

    private void join(String name) {
        if (name.isEmpty() || byName(name) != null) {
            System.out.println("[server] " + name + " can't join: no name, or already online");
            return;
        }
        ServerPlayer player = new ServerPlayer(level, name);
        playerList.getPlayers().add(player);
        level.getWaypointManager().addPlayer(player);
        System.out.println("[server] " + name + " joined the game");
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(player),
                new PacketSender() { }, this);
    }

    private void quit(String name) {
        ServerPlayer player = byName(name);
        if (player == null) return;
        playerList.getPlayers().remove(player);
        level.getWaypointManager().removePlayer(player);
        System.out.println("[server] " + name + " left the game");
    }

    /** Each online player as the tab list shows them, and whom their locator bar shows. */
    private void players() {
        for (ServerPlayer player : playerList.getPlayers()) {
            PlayerTeam team = scoreboard.getPlayersTeam(player.getScoreboardName());
            Component shown = team == null ? player.getName() : Component.empty().append(team.getPlayerPrefix())
                    .append(player.getName()).append(team.getPlayerSuffix());
            String bar = level.getWaypointManager().shownTo(player).stream()
                    .map(ServerPlayer::getScoreboardName).collect(Collectors.joining(", "));
            System.out.println("[players] " + shown + " | locator bar: " + bar);
        }
    }

    private ServerPlayer byName(String name) {
        for (ServerPlayer player : playerList.getPlayers()) {
            if (player.getScoreboardName().equals(name)) return player;
        }
        return null;
    }
}
