/*
 * Runs a server-side clan system for a Fabric Minecraft server: players create clans, invite
 * others or ask to join, and leave, while owners and operators manage membership through one /clan
 * command tree. All state lives in static maps keyed by lowercase clan name and by player UUID.
 * clans is the source of truth, and playerClans is a reverse index that is rebuilt from it after
 * loading and kept in step by every command that changes membership. Each clan is mirrored as a
 * scoreboard team whose prefix or suffix shows the clan tag; it is reapplied on server start, on
 * login, again shortly after login, and after membership changes. Clans, invites and join requests
 * are written as JSON files under clan_data on autosave and on shutdown, and are read back once
 * the server has started.
 */
package com.telberen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * Implements ModInitializer, so onInitialize is where every event hook is set up. Clan data is
 * static and shared with locatorVisible, while the autosave counter and login recheck map belong
 * to this instance.
 */
public class TelbeRen implements ModInitializer {

    /**
     * Clans keyed by name.toLowerCase(Locale.ROOT), so commands that lowercase their argument find
     * a clan whatever case was typed. The Clan object keeps the name as typed for display.
     */
    private static final Map<String, Clan> clans = new HashMap<>();
    /**
     * Reverse index from member UUID to clan key. It must match the members sets held in clans:
     * rebuildPlayerClansMap recreates it after loading, and each command that adds or removes a
     * member updates both.
     */
    private static final Map<UUID, String> playerClans = new HashMap<>();
    /**
     * Invitee UUID to the UUID of whoever sent the invite. Because the key is the invitee, a newer
     * invite to the same player replaces the older one.
     */
    private static final Map<UUID, UUID> pendingInvites = new HashMap<>();
    /**
     * Invitee UUID to the clan key the invite is for, written together with pendingInvites.
     * cmdAccept falls back to the inviter's current clan when no entry is present here, as with an
     * invite loaded without a clan.
     */
    private static final Map<UUID, String> pendingInviteClans = new HashMap<>();
    /**
     * Clan key to the UUIDs asking to join that clan, in request order. cmdJoin avoids duplicates,
     * and the whole entry is dropped when the clan is disbanded.
     */
    private static final Map<String, List<UUID>> joinRequests = new HashMap<>();

    /**
     * Pretty printing keeps the three JSON files readable by hand. This one instance both reads
     * and writes all of them.
     */
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Set to the relative path clan_data only in SERVER_STARTED, so it resolves against the
     * server's working directory. It is null before start and after a failed load, and that blocks
     * both autosave and the shutdown save.
     */
    private static Path dataFolder;

    /**
     * Replaced by ClanConfig.load() in onInitialize. The owner-only commands change its fields and
     * then call save().
     */
    private static ClanConfig config = new ClanConfig();

    /**
     * Last JSON written, per file path string. writeIfChanged skips a write when the new JSON is
     * identical and the file still exists, so the frequent autosave only touches disk after
     * something has changed.
     */
    private static final Map<String, String> lastWritten = new HashMap<>();
    /**
     * Countdown in server ticks to the next autosave. It is decremented once per tick and reset to
     * 200 after each save.
     */
    private int ticksUntilSave = 200;
    /**
     * Player UUID to the ticks left before a second team application after login. Entries are
     * added on JOIN and removed when they fire.
     */
    private final Map<UUID, Integer> teamRecheck = new HashMap<>();

    /**
     * Runs once at mod load, before any server exists, so it only loads the config and registers
     * callbacks. Data loading waits for SERVER_STARTED, where the server and its scoreboard are
     * available to restoreAllTeams.
     */
    @Override
    public void onInitialize() {
        System.out.println("[TelbeRen] Fabric mod initializing...");
        config = ClanConfig.load();

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                registerCommands(dispatcher));

        // Saves with logging on shutdown. It is skipped while dataFolder is null, which is also
        // the case when the server stops before SERVER_STARTED has run.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            System.out.println("[TelbeRen] Server stopping. Saving clan data...");
            if (dataFolder != null) saveAllData();
        });

        // Order matters here. Data must be loaded before teams are rebuilt from clans, and
        // playerClans is rebuilt from the loaded members. restoreAllTeams reads only clans and the
        // config, so it does not need playerClans yet.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            dataFolder = Paths.get("clan_data");
            loadAllData();
            restoreAllTeams(server);
            rebuildPlayerClansMap();
        });

        // On each login the player's team is set at once, and again 20 ticks later (about one
        // second at 20 ticks per second) through teamRecheck. Both calls go through
        // applyTeamForPlayer, which also takes a clanless player off any leftover clan_ team.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, serverInstance) -> {
            ServerPlayer player = handler.getPlayer();
            applyTeamForPlayer(serverInstance, player, true);
            teamRecheck.put(player.getUUID(), 20);
        });

        // The instance method is registered, so tick shares this instance's ticksUntilSave and
        // teamRecheck.
        ServerTickEvents.END_SERVER_TICK.register(this::tick);
    }

    // ---------- LOCATOR-BAR VISIBILITY ----------

    public static boolean locatorVisible(ServerPlayer source, ServerPlayer receiver) {
        // Decides whether source appears on receiver's locator bar under the configured mode. In
        // CLAN mode both players must map to the same clan key. A player with no clan has a null
        // key, so two clanless players give false: they are hidden from everyone and see no one.
        return switch (config.locatorBarMode()) {
            case EVERYONE -> true;
            case NOBODY -> false;
            case CLAN -> {
                String clanKey = playerClans.get(source.getUUID());
                yield clanKey != null && clanKey.equals(playerClans.get(receiver.getUUID()));
            }
        };
    }

    /**
     * Re-send all waypoint connection packets so the current visibility rule is
     * applied immediately.
     */
    private static void refreshLocatorBars(MinecraftServer server) {
        // Walks each level's own player list, so each player is refreshed once, in the level they
        // are currently in, and locatorVisible is consulted again for them.
        for (ServerLevel level : server.getAllLevels()) {
            for (ServerPlayer p : level.players()) {
                level.getWaypointManager().remakeConnections(p);
            }
        }
    }

    // ---------- SERVER TICK ----------

    private void tick(MinecraftServer server) {
        // Counts each pending recheck down by one per tick. A player entered with 20 reaches 19
        // after the first tick and 0 on the 20th, and only then are they removed and their team
        // applied again. The keys are copied first because entries are removed inside the loop.
        if (!teamRecheck.isEmpty()) {
            for (UUID id : new ArrayList<>(teamRecheck.keySet())) {
                int left = teamRecheck.get(id) - 1;
                if (left > 0) {
                    teamRecheck.put(id, left);
                    continue;
                }
                teamRecheck.remove(id);
                // The player may have logged out within those ticks. getPlayer then returns null
                // and the entry is simply dropped.
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                if (player != null) applyTeamForPlayer(server, player, false);
            }
        }
        // dataFolder stays null until SERVER_STARTED has loaded the files, and is null again after a
        // failed load. Autosave therefore never runs without a good load; otherwise the empty maps
        // would be written over the saved data. At the normal 20 ticks per second, a 200-tick
        // interval saves about every 10 seconds.
        if (dataFolder != null && --ticksUntilSave <= 0) {
            ticksUntilSave = 200;
            // Autosave passes false so the periodic save does not print a line every time.
            saveAllData(false);
        }
    }

    // ---------- PERSISTENCE ----------

    private void saveAllData() { saveAllData(true); }

    /**
     * Compares against the cached string, not the file's contents. An edit made to the file
     * outside the server is therefore overwritten only when the data here changes, and a deleted
     * file is recreated on the next save. The cache is updated only after a successful write, so a
     * write that throws is tried again on the next save.
     */
    private void writeIfChanged(Path file, String json) throws IOException {
        String key = file.toString();
        if (json.equals(lastWritten.get(key)) && Files.exists(file)) return;
        Files.writeString(file, json);
        lastWritten.put(key, json);
    }

    /**
     * Writes three files in turn: clans.json, invites.json, requests.json. An exception at any
     * step is caught and logged, the files after it are not written in that pass, and the next
     * autosave tries again.
     */
    private void saveAllData(boolean log) {
        try {
            // Creates clan_data on the first save when the load found no folder.
            if (!Files.exists(dataFolder)) Files.createDirectories(dataFolder);

            Path clansFile = dataFolder.resolve("clans.json");
            ClanDataContainer clanContainer = new ClanDataContainer();
            // Clans are saved as a plain list. The map key is rebuilt from each name on load, so
            // it is not stored.
            clanContainer.clans = new ArrayList<>(clans.values());
            writeIfChanged(clansFile, gson.toJson(clanContainer));

            Path invitesFile = dataFolder.resolve("invites.json");
            InviteDataContainer inviteContainer = new InviteDataContainer();
            inviteContainer.invites = new ArrayList<>();
            // Each invite is flattened to invitee, inviter and clan key. The clan is null when
            // pendingInviteClans has no entry for that invitee, and loadAllData accepts that.
            for (Map.Entry<UUID, UUID> entry : pendingInvites.entrySet()) {
                inviteContainer.invites.add(new InviteEntry(entry.getKey(), entry.getValue(),
                        pendingInviteClans.get(entry.getKey())));
            }
            writeIfChanged(invitesFile, gson.toJson(inviteContainer));

            Path requestsFile = dataFolder.resolve("requests.json");
            RequestDataContainer requestContainer = new RequestDataContainer();
            requestContainer.requests = new ArrayList<>();
            for (Map.Entry<String, List<UUID>> entry : joinRequests.entrySet()) {
                // Each clan key and its list of requesting UUIDs become one RequestEntry. A list
                // left empty after accepts or denials is still saved as an empty entry.
                requestContainer.requests.add(new RequestEntry(entry.getKey(), entry.getValue()));
            }
            writeIfChanged(requestsFile, gson.toJson(requestContainer));

            if (log) System.out.println("[TelbeRen] Data saved successfully.");
        } catch (Exception e) {
            System.err.println("[TelbeRen] Failed to save data: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Each file is optional. A file replaces its maps only when it parses to a non-null list, so a
     * missing or empty file leaves those maps untouched. Gson fills the private container classes
     * by reflection and reads the ChatFormatting color by enum constant name.
     */
    private void loadAllData() {
        try {
            // With no folder yet, dataFolder stays set, so the first autosave creates the folder.
            if (!Files.exists(dataFolder)) {
                System.out.println("[TelbeRen] No data folder found, starting fresh.");
                return;
            }

            Path clansFile = dataFolder.resolve("clans.json");
            if (Files.exists(clansFile)) {
                ClanDataContainer clanContainer = gson.fromJson(Files.readString(clansFile),
                        ClanDataContainer.class);
                if (clanContainer != null && clanContainer.clans != null) {
                    clans.clear();
                    for (Clan clan : clanContainer.clans) {
                        // Keys are rebuilt with the same lowercase rule cmdCreate uses. A later
                        // entry whose name lowercases to the same key replaces an earlier one.
                        clans.put(clan.name.toLowerCase(Locale.ROOT), clan);
                    }
                    System.out.println("[TelbeRen] Loaded " + clans.size() + " clans.");
                }
            }

            Path invitesFile = dataFolder.resolve("invites.json");
            if (Files.exists(invitesFile)) {
                InviteDataContainer inviteContainer = gson.fromJson(Files.readString(invitesFile),
                        InviteDataContainer.class);
                if (inviteContainer != null && inviteContainer.invites != null) {
                    pendingInvites.clear();
                    pendingInviteClans.clear();
                    for (InviteEntry entry : inviteContainer.invites) {
                        // An entry without a clan only fills pendingInvites. cmdAccept then uses
                        // the inviter's current clan.
                        pendingInvites.put(entry.invitee, entry.inviter);
                        if (entry.clan != null) pendingInviteClans.put(entry.invitee, entry.clan);
                    }
                }
            }

            Path requestsFile = dataFolder.resolve("requests.json");
            if (Files.exists(requestsFile)) {
                RequestDataContainer requestContainer = gson.fromJson(Files.readString(requestsFile),
                        RequestDataContainer.class);
                if (requestContainer != null && requestContainer.requests != null) {
                    joinRequests.clear();
                    for (RequestEntry entry : requestContainer.requests) {
                        // Clan keys are used as stored and not lowercased again. saveAllData
                        // writes the keys of joinRequests, which already come from cmdJoin's
                        // lowercased argument or from playerClans.
                        joinRequests.put(entry.clanName, entry.requests);
                    }
                }
            }
        } catch (Exception e) {
            // Maps filled before the exception keep their loaded contents in memory. The server
            // then runs with partly loaded data until it restarts.
            System.err.println("[TelbeRen] Failed to load data: " + e.getMessage());
            e.printStackTrace();
            // Nothing is saved after a failed load, so the files are kept as they are.
            dataFolder = null;
        }
    }

    /**
     * Derives the reverse index only from the members of each clan. If a UUID appears in two
     * clans' member sets, the clan visited later in HashMap order wins.
     */
    private void rebuildPlayerClansMap() {
        playerClans.clear();
        for (Map.Entry<String, Clan> entry : clans.entrySet()) {
            for (UUID memberId : entry.getValue().members) {
                playerClans.put(memberId, entry.getKey());
            }
        }
        System.out.println("[TelbeRen] Rebuilt player-clan mapping for " +
                playerClans.size() + " players.");
    }

    // ---------- COMMANDS ----------

    private void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Builds a single /clan tree. Player arguments are single words matched against online
        // names ignoring case, not entity selectors. The message argument is greedy, so it takes
        // the rest of the line, spaces included. accept and deny each have two forms: without an
        // argument they answer the caller's own invite, and with a player name they let an owner
        // settle a join request. The locatorbar, tagposition and op branches require LEVEL_OWNERS,
        // so sources below that permission level can neither see nor run them.
        dispatcher.register(Commands.literal("clan")
                .then(Commands.literal("create")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .then(Commands.argument("color", StringArgumentType.word())
                                        .executes(this::cmdCreate))))
                .then(Commands.literal("invite")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(this::cmdInvite)))
                .then(Commands.literal("accept").executes(this::cmdAccept)
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(this::cmdAcceptPlayer)))
                .then(Commands.literal("deny").executes(this::cmdDeny)
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(this::cmdDenyPlayer)))
                .then(Commands.literal("kick")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(this::cmdKick)))
                .then(Commands.literal("leave").executes(this::cmdLeave))
                .then(Commands.literal("disband").executes(this::cmdDisband))
                .then(Commands.literal("transfer")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(this::cmdTransfer)))
                .then(Commands.literal("join")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(this::cmdJoin)))
                .then(Commands.literal("message")
                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                .executes(this::cmdMessage)))
                .then(Commands.literal("list").executes(this::cmdList)
                        .then(Commands.literal("all").executes(this::cmdListAll)))
                .then(Commands.literal("refresh").executes(this::cmdRefresh))

                // Server-owner-only settings
                .then(Commands.literal("locatorbar")
                        .requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                        .executes(this::cmdLocatorBarShow)
                        .then(Commands.literal("everyone").executes(ctx -> cmdLocatorBarSet(ctx, ClanConfig.LocatorBarMode.EVERYONE)))
                        .then(Commands.literal("clan").executes(ctx -> cmdLocatorBarSet(ctx, ClanConfig.LocatorBarMode.CLAN)))
                        .then(Commands.literal("nobody").executes(ctx -> cmdLocatorBarSet(ctx, ClanConfig.LocatorBarMode.NOBODY))))
                .then(Commands.literal("tagposition")
                        .requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                        .executes(this::cmdTagPositionShow)
                        .then(Commands.literal("left").executes(ctx -> cmdTagPositionSet(ctx, "left")))
                        .then(Commands.literal("right").executes(ctx -> cmdTagPositionSet(ctx, "right"))))

                .then(Commands.literal("op")
                        .requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                        .then(Commands.argument("clanname", StringArgumentType.word())
                                .then(Commands.literal("disband")
                                        .executes(this::cmdOpDisband))
                                .then(Commands.literal("invite")
                                        .then(Commands.argument("player", StringArgumentType.word())
                                                .executes(this::cmdOpInvite)))
                                .then(Commands.literal("kick")
                                        .then(Commands.argument("player", StringArgumentType.word())
                                                .executes(this::cmdOpKick)))
                                .then(Commands.literal("transfer")
                                        .then(Commands.argument("player", StringArgumentType.word())
                                                .executes(this::cmdOpTransfer))))));
    }

    // ---------- HELPERS ----------

    private static void msg(ServerPlayer player, Component text) {
        player.sendSystemMessage(text);
    }

    private static Component red(String s) {
        return Component.literal(s).withStyle(ChatFormatting.RED);
    }

    private static Component green(String s) {
        return Component.literal(s).withStyle(ChatFormatting.GREEN);
    }

    // ---------- OWNER-ONLY: CONFIG COMMANDS ----------

    private int cmdTagPositionShow(CommandContext<CommandSourceStack> ctx) {
        // Read-only report. Passing false to sendSuccess keeps the reply from being broadcast to
        // other operators.
        ctx.getSource().sendSuccess(() -> Component.literal("Clan tags are shown "
                + (config.tagOnRight() ? "right of" : "left of") + " player names.")
                .withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    private int cmdTagPositionSet(CommandContext<CommandSourceStack> ctx, String side) {
        // Stored as the literal left or right chosen by the command node, so only these two values
        // reach this field.
        config.tagPosition = side;
        config.save();
        restoreAllTeams(ctx.getSource().getServer()); // re-apply prefix/suffix
        // true lets the change be echoed to other operators and the server log, unlike the show
        // commands.
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Clan tags are now shown " + side + " of player names.")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private int cmdLocatorBarShow(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Locator bar shows: " + config.locatorBarMode().label())
                .withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    private int cmdLocatorBarSet(CommandContext<CommandSourceStack> ctx, ClanConfig.LocatorBarMode mode) {
        // The enum name is stored lowercased, so CLAN becomes clan, the same word used as the
        // literal in the command tree.
        config.locatorBar = mode.name().toLowerCase(Locale.ROOT);
        config.save();
        // Rebuilds connections so the new mode applies at once to players already online.
        refreshLocatorBars(ctx.getSource().getServer());
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Locator bar now shows: " + mode.label())
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private int cmdCreate(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = getPlayer(ctx);
        // Commands return 0 only when the source is not a player. Rejections that were reported to
        // the player return 1, the same as success.
        if (player == null) return 0;
        UUID playerId = player.getUUID();

        String name = StringArgumentType.getString(ctx, "name");
        // Color names are uppercased to match ChatFormatting constant names, so red and Red both
        // give RED.
        String colorArg = StringArgumentType.getString(ctx, "color").toUpperCase(Locale.ROOT);

        // Membership is checked first, so a player already in a clan gets that message even if the
        // name is also too long.
        if (playerClans.containsKey(playerId)) {
            msg(player, red("You are already in a clan."));
            return 1;
        }
        // The 16-character limit applies to the raw name. The team id is cut further by
        // teamIdFromClanName.
        if (name.length() > 16) {
            msg(player, red("Clan name too long (max 16 chars)."));
            return 1;
        }

        ChatFormatting color;
        try {
            // valueOf accepts any ChatFormatting constant name. An unknown one throws
            // IllegalArgumentException, which is reported as an invalid color.
            color = ChatFormatting.valueOf(colorArg);
        } catch (Exception ex) {
            msg(player, red("Invalid color. Example: RED, BLUE, GREEN"));
            return 1;
        }

        String key = name.toLowerCase(Locale.ROOT);
        String teamId = teamIdFromClanName(name);
        // Uniqueness is checked on the lowercase key, so "Foo" and "foo" count as the same clan, and
        // on the team id, so no two clans share a team.
        if (clans.containsKey(key) || clans.values().stream()
                .anyMatch(c -> teamIdFromClanName(c.name).equals(teamId))) {
            msg(player, red("A clan with that name already exists."));
            return 1;
        }

        // The owner is also added to members. kick and leave refuse the owner, and transfer only
        // picks an existing member, so the owner stays in members.
        Clan clan = new Clan(name, color, playerId);
        clan.members.add(playerId);
        // clans and playerClans are both updated before the team is applied, keeping the reverse
        // index in step.
        clans.put(key, clan);
        playerClans.put(playerId, key);
        // Creates the scoreboard team with the tag and adds the creator, who is online, to it.
        applyTeamForClan(player.level().getServer(), clan);

        refreshLocatorBars(player.level().getServer());
        msg(player, Component.literal("Clan created: ").append(Component.literal(name).withStyle(color)));
        return 1;
    }

    private int cmdInvite(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = getPlayer(ctx);
        if (player == null) return 0;
        UUID playerId = player.getUUID();
        String targetName = StringArgumentType.getString(ctx, "player");

        String clanKey = playerClans.get(playerId);
        if (clanKey == null) {
            msg(player, red("You are not in a clan."));
            return 1;
        }
        // Not null-checked: this relies on every key in playerClans naming an existing clan. The
        // same lookup pattern recurs in the other owner commands.
        Clan clan = clans.get(clanKey);

        if (!clan.owner.equals(playerId)) {
            msg(player, red("Only the owner can invite players."));
            return 1;
        }

        // The target must be online, because names are matched only against connected players.
        ServerPlayer target = lookupOnlinePlayer(player.level().getServer(), targetName);
        if (target == null) {
            msg(player, red("Player not found."));
            return 1;
        }
        // Only current membership is checked. An earlier invite from another clan is simply
        // replaced by this one.
        if (playerClans.containsKey(target.getUUID())) {
            msg(player, red("That player is already in a clan."));
            return 1;
        }

        // Both maps are keyed by the target, so the inviter and the clan stay paired for cmdAccept
        // and cmdDeny.
        pendingInvites.put(target.getUUID(), playerId);
        pendingInviteClans.put(target.getUUID(), clanKey);
        msg(target, Component.literal(player.getName().getString() + " invited you to join clan ")
                .append(Component.literal(clan.name).withStyle(clan.color))
                .append(Component.literal(". Type /clan accept to join or /clan deny to decline."))
                .withStyle(ChatFormatting.YELLOW));
        msg(player, green("Invite sent to " + target.getName().getString()));
        return 1;
    }

    private int cmdAccept(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = getPlayer(ctx);
        if (player == null) return 0;
        UUID playerId = player.getUUID();

        if (!pendingInvites.containsKey(playerId)) {
            msg(player, red("You have no pending invites."));
            return 1;
        }

        // The invite is consumed before the checks below, so an accept that fails still clears it.
        UUID inviterId = pendingInvites.remove(playerId);

        String inviteClan = pendingInviteClans.remove(playerId);
        // Prefers the clan stored with the invite. If there is none, it falls back to the
        // inviter's current clan, which may differ from the clan they were in when inviting.
        String clanKey = inviteClan != null ? inviteClan : playerClans.get(inviterId);

        // Covers a clan disbanded after the invite was sent, since disband removes the clan but
        // leaves pending invites in place.
        if (clanKey == null || !clans.containsKey(clanKey)) {
            msg(player, red("The inviting clan no longer exists."));
            return 1;
        }

        // Checked again at accept time because the player may have joined another clan since being
        // invited.
        if (playerClans.containsKey(playerId)) {
            msg(player, red("You are already in a clan."));
            return 1;
        }

        Clan clan = clans.get(clanKey);
        clan.members.add(playerId);
        playerClans.put(playerId, clanKey);

        MinecraftServer server = player.level().getServer();
        // Adds the new member to the clan team, then refreshes locator bars because visibility in
        // CLAN mode depends on membership.
        applyTeamForClan(server, clan);
        refreshLocatorBars(server);

        msg(player, Component.literal("You joined clan ").append(Component.literal(clan.name).withStyle(clan.color)));
        // The inviter is told only if online. For an operator invite, the inviter is the operator.
        ServerPlayer inviter = server.getPlayerList().getPlayer(inviterId);
        if (inviter != null) msg(inviter, green(player.getName().getString() + " joined your clan."));
        return 1;
    }

    private int cmdAcceptPlayer(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = getPlayer(ctx);
        if (player == null) return 0;
        UUID playerId = player.getUUID();
        String targetName = StringArgumentType.getString(ctx, "player");

        String ownerClanKey = playerClans.get(playerId);
        if (ownerClanKey == null) {
            msg(player, red("You are not in a clan."));
            return 1;
        }
        Clan clan = clans.get(ownerClanKey);
        if (!clan.owner.equals(playerId)) {
            msg(player, red("Only the owner can accept join requests."));
            return 1;
        }

        MinecraftServer server = player.level().getServer();
        // getOrDefault supplies a fresh empty list when the clan has no requests, and findRequest
        // finds nothing in it.
        List<UUID> requests = joinRequests.getOrDefault(ownerClanKey, new ArrayList<>());
        // Requests are matched by the requester's current name, so only requesters who are online
        // can be found.
        UUID found = findRequest(server, requests, targetName);
        if (found == null) {
            msg(player, red("No join request from that player (or they are offline)."));
            return 1;
        }

        // Removed before the membership check, so a request from someone who has since joined
        // another clan is cleared along with the refusal.
        requests.remove(found);
        joinRequests.put(ownerClanKey, requests);

        if (playerClans.containsKey(found)) {
            msg(player, red("That player is already in a clan."));
            return 1;
        }
        // Same order as in cmdAccept: member set, reverse index, team, then locator bars.
        clan.members.add(found);
        playerClans.put(found, ownerClanKey);
        applyTeamForClan(server, clan);
        refreshLocatorBars(server);

        ServerPlayer newMember = server.getPlayerList().getPlayer(found);
        if (newMember != null) msg(newMember, Component.literal("Your request to join clan ")
                .append(Component.literal(clan.name).withStyle(clan.color))
                .append(Component.literal(" was accepted.")).withStyle(ChatFormatting.GREEN));
        msg(player, green("Player accepted into the clan."));
        return 1;
    }

    private int cmdDeny(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = getPlayer(ctx);
        if (player == null) return 0;
        UUID playerId = player.getUUID();

        // pendingInviteClans is cleared only when an invite existed, keeping the two maps paired.
        if (pendingInvites.remove(playerId) != null) {
            pendingInviteClans.remove(playerId);
            msg(player, Component.literal("Invite declined.").withStyle(ChatFormatting.YELLOW));
        } else {
            msg(player, red("You have no pending invites."));
        }
        return 1;
    }

    private int cmdDenyPlayer(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = getPlayer(ctx);
        if (player == null) return 0;
        UUID playerId = player.getUUID();
        String targetName = StringArgumentType.getString(ctx, "player");

        String ownerClanKey = playerClans.get(playerId);
        if (ownerClanKey == null) {
            msg(player, red("You are not in a clan."));
            return 1;
        }
        Clan clan = clans.get(ownerClanKey);
        if (!clan.owner.equals(playerId)) {
            msg(player, red("Only the owner can deny join requests."));
            return 1;
        }

        MinecraftServer server = player.level().getServer();
        List<UUID> requests = joinRequests.getOrDefault(ownerClanKey, new ArrayList<>());
        UUID found = findRequest(server, requests, targetName);
        if (found == null) {
            msg(player, red("No join request from that player (or they are offline)."));
            return 1;
        }

        requests.remove(found);
        joinRequests.put(ownerClanKey, requests);
        // The requester is notified only if online, which findRequest already required in order to
        // match them.
        ServerPlayer denied = server.getPlayerList().getPlayer(found);
        if (denied != null) msg(denied, Component.literal("Your request to join ")
                .append(Component.literal(clan.name).withStyle(clan.color))
                .append(Component.literal(" was denied.")).withStyle(ChatFormatting.YELLOW));
        msg(player, green("Join request denied."));
        return 1;
    }

    /**
     * Linear scan that resolves each UUID to an online player and compares names ignoring case. It
     * returns the first match, or null when the list is empty or no requester with that name is
     * online.
     */
    private static UUID findRequest(MinecraftServer server, List<UUID> requests, String targetName) {
        for (UUID u : new ArrayList<>(requests)) {
            ServerPlayer candidate = server.getPlayerList().getPlayer(u);
            if (candidate != null && candidate.getName().getString().equalsIgnoreCase(targetName)) {
                return u;
            }
        }
        return null;
    }

    private int cmdKick(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = getPlayer(ctx);
        if (player == null) return 0;
        UUID playerId = player.getUUID();
        String targetName = StringArgumentType.getString(ctx, "player");

        String clanKey = playerClans.get(playerId);
        if (clanKey == null) {
            msg(player, red("You are not in a clan."));
            return 1;
        }
        Clan clan = clans.get(clanKey);
        if (!clan.owner.equals(playerId)) {
            msg(player, red("Only the owner can kick members."));
            return 1;
        }

        MinecraftServer server = player.level().getServer();
        ServerPlayer target = lookupOnlinePlayer(server, targetName);
        if (target == null) {
            msg(player, red("Player not found."));
            return 1;
        }
        // Membership is checked against this clan's own set, so an owner cannot kick players of
        // other clans.
        if (!clan.members.contains(target.getUUID())) {
            msg(player, red("That player is not in your clan."));
            return 1;
        }
        if (target.getUUID().equals(clan.owner)) {
            msg(player, red("You can't kick yourself. Use /clan disband or /clan transfer."));
            return 1;
        }

        clan.members.remove(target.getUUID());
        playerClans.remove(target.getUUID());
        // removeFromTeam clears the player from every team that lists them, not only this clan's
        // team.
        removeFromTeam(server, target);
        refreshLocatorBars(server);

        msg(player, green(target.getName().getString() + " kicked from clan."));
        msg(target, Component.literal("You were kicked from clan ")
                .append(Component.literal(clan.name).withStyle(clan.color))
                .withStyle(ChatFormatting.RED));
        return 1;
    }

    private int cmdLeave(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = getPlayer(ctx);
        if (player == null) return 0;
        UUID playerId = player.getUUID();

        String clanKey = playerClans.get(playerId);
        if (clanKey == null) {
            msg(player, red("You are not in a clan."));
            return 1;
        }
        Clan clan = clans.get(clanKey);
        // Owners cannot leave; they must transfer ownership or disband first, so the clan keeps
        // its owner among its members.
        if (clan.owner.equals(playerId)) {
            msg(player, red("You are the owner. Use /clan disband or /clan transfer."));
            return 1;
        }

        MinecraftServer server = player.level().getServer();
        clan.members.remove(playerId);
        playerClans.remove(playerId);
        removeFromTeam(server, player);
        refreshLocatorBars(server);

        msg(player, Component.literal("You left the clan ").append(Component.literal(clan.name)
                .withStyle(clan.color)).withStyle(ChatFormatting.GREEN));
        return 1;
    }

    private int cmdDisband(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = getPlayer(ctx);
        if (player == null) return 0;
        UUID playerId = player.getUUID();

        String clanKey = playerClans.get(playerId);
        if (clanKey == null) {
            msg(player, red("You are not in a clan."));
            return 1;
        }
        Clan clan = clans.get(clanKey);
        if (!clan.owner.equals(playerId)) {
            msg(player, red("Only the owner can disband."));
            return 1;
        }

        disband(player.level().getServer(), clanKey, clan, "Your clan was disbanded.");
        msg(player, green("Clan disbanded."));
        return 1;
    }

    /**
     * Shared by owner and operator disband; notice is the text sent to members. Online members are
     * told and taken off teams at once. Offline members only lose their playerClans entry, and
     * their team membership goes when the team itself is removed below.
     */
    private void disband(MinecraftServer server, String clanKey, Clan clan, String notice) {
        for (UUID m : new ArrayList<>(clan.members)) {
            ServerPlayer p = server.getPlayerList().getPlayer(m);
            if (p != null) {
                msg(p, red(notice));
                removeFromTeam(server, p);
            }
            playerClans.remove(m);
        }
        clans.remove(clanKey);
        // Pending join requests are dropped with the clan. Pending invites to it are left in place
        // and rejected on accept.
        joinRequests.remove(clanKey);
        // The team is found through the same derived id used to create it, so the id rule has to
        // stay only in teamIdFromClanName.
        PlayerTeam team = server.getScoreboard().getPlayerTeam(teamIdFromClanName(clan.name));
        if (team != null) server.getScoreboard().removePlayerTeam(team);
        refreshLocatorBars(server);
    }

    private int cmdTransfer(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = getPlayer(ctx);
        if (player == null) return 0;
        UUID playerId = player.getUUID();
        String targetName = StringArgumentType.getString(ctx, "player");

        String clanKey = playerClans.get(playerId);
        if (clanKey == null) {
            msg(player, red("You are not in a clan."));
            return 1;
        }
        Clan clan = clans.get(clanKey);
        if (!clan.owner.equals(playerId)) {
            msg(player, red("Only the owner can transfer ownership."));
            return 1;
        }

        MinecraftServer server = player.level().getServer();
        ServerPlayer newOwner = lookupOnlinePlayer(server, targetName);
        // The new owner must be online and a member. Transferring to oneself passes these checks
        // and changes nothing.
        if (newOwner == null || !clan.members.contains(newOwner.getUUID())) {
            msg(player, red("Player not found or not in your clan."));
            return 1;
        }

        // Only the owner field changes. Members and playerClans already include the new owner, so
        // applyTeamForClan below only reasserts the team.
        clan.owner = newOwner.getUUID();
        msg(player, green("Ownership transferred to " + newOwner.getName().getString()));
        msg(newOwner, green("You are now the clan owner."));
        applyTeamForClan(server, clan);
        return 1;
    }

    private int cmdJoin(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = getPlayer(ctx);
        if (player == null) return 0;
        UUID playerId = player.getUUID();
        // The name is lowercased to form the clan key, so /clan join foo finds a clan created as
        // Foo.
        String clanKey = StringArgumentType.getString(ctx, "name").toLowerCase(Locale.ROOT);

        if (!clans.containsKey(clanKey)) {
            msg(player, red("Clan not found."));
            return 1;
        }
        if (playerClans.containsKey(playerId)) {
            msg(player, red("You are already in a clan."));
            return 1;
        }

        // A repeated request adds no duplicate, but the owner is notified again each time.
        List<UUID> reqs = joinRequests.computeIfAbsent(clanKey, k -> new ArrayList<>());
        if (!reqs.contains(playerId)) reqs.add(playerId);

        Clan requestClan = clans.get(clanKey);
        // Only an online owner hears about the request. It stays queued in joinRequests and is
        // saved, so the owner can accept it later while the requester is online.
        ServerPlayer owner = player.level().getServer().getPlayerList().getPlayer(requestClan.owner);
        String name = player.getName().getString();
        if (owner != null) {
            msg(owner, Component.literal(name + " requested to join your clan. Type /clan accept " + name
                    + " or /clan deny " + name).withStyle(ChatFormatting.YELLOW));
        }
        msg(player, Component.literal("Join request sent to clan ")
                .append(Component.literal(requestClan.name).withStyle(requestClan.color))
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    private int cmdMessage(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = getPlayer(ctx);
        if (player == null) return 0;
        String message = StringArgumentType.getString(ctx, "message");

        String clanKey = playerClans.get(player.getUUID());
        if (clanKey == null) {
            msg(player, red("You are not in a clan."));
            return 1;
        }
        Clan clan = clans.get(clanKey);
        // Sent to each online member, the sender included. The tag goes before or after the name
        // using the same setting as the team tags. For clan Foo, sender Alex and message hi, the
        // left form reads [Foo] Alex: hi and the right form reads Alex [Foo]: hi.
        for (UUID memberId : clan.members) {
            ServerPlayer member = player.level().getServer().getPlayerList().getPlayer(memberId);
            if (member != null) {
                Component tag = Component.literal("[" + clan.name + "]").withStyle(clan.color);
                String name = player.getName().getString();
                msg(member, config.tagOnRight()
                        ? Component.literal(name + " ").withStyle(ChatFormatting.WHITE)
                                .append(tag)
                                .append(Component.literal(": " + message).withStyle(ChatFormatting.WHITE))
                        : Component.empty().append(tag)
                                .append(Component.literal(" " + name + ": " + message)
                                        .withStyle(ChatFormatting.WHITE)));
            }
        }
        return 1;
    }

    private int cmdList(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = getPlayer(ctx);
        if (player == null) return 0;
        String clanKey = playerClans.get(player.getUUID());
        if (clanKey == null) {
            msg(player, red("You are not in a clan."));
            return 1;
        }
        Clan clan = clans.get(clanKey);
        msg(player, Component.literal("Clan ").append(Component.literal(clan.name).withStyle(clan.color))
                .append(Component.literal(" members:")).withStyle(ChatFormatting.AQUA));
        for (UUID m : clan.members) {
            // Offline members are shown by UUID, because names are resolved only for online
            // players.
            msg(player, Component.literal(getNameIfOnline(player.level().getServer(), m)));
        }
        return 1;
    }

    private int cmdListAll(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = getPlayer(ctx);
        if (player == null) return 0;

        if (clans.isEmpty()) {
            msg(player, Component.literal("No clans exist.").withStyle(ChatFormatting.YELLOW));
            return 1;
        }
        MinecraftServer server = player.level().getServer();
        msg(player, Component.literal("All clans:").withStyle(ChatFormatting.AQUA));
        for (Clan c : clans.values()) {
            // Member names are joined with a comma and space, and an offline owner is likewise
            // shown by UUID. Clans appear in HashMap order, not creation order.
            String members = c.members.stream().map(uuid -> getNameIfOnline(server, uuid))
                    .collect(Collectors.joining(", "));
            msg(player, Component.literal(c.name + ":\n").withStyle(c.color)
                    .append(Component.literal("owner: " + getNameIfOnline(server, c.owner)
                            + "\nmembers: " + members).withStyle(ChatFormatting.WHITE)));
        }
        return 1;
    }

    // ---------- REFRESH ----------

    private int cmdRefresh(CommandContext<CommandSourceStack> ctx) {
        // Reapplies the team and locator bars for the caller's clan only, which corrects members'
        // team state if the scoreboard was changed by other means.
        ServerPlayer player = getPlayer(ctx);
        if (player == null) return 0;
        String clanKey = playerClans.get(player.getUUID());
        if (clanKey == null) {
            msg(player, red("You are not in a clan."));
            return 1;
        }
        Clan clan = clans.get(clanKey);
        applyTeamForClan(player.level().getServer(), clan);
        refreshLocatorBars(player.level().getServer());
        msg(player, green("Clan prefix refreshed!"));
        System.out.println("[TelbeRen] Manual refresh for " + player.getName().getString() +
                " in clan " + clan.name);
        return 1;
    }

    // ---------- OP COMMANDS ----------

    private int cmdOpDisband(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = getPlayer(ctx);
        if (player == null) return 0;
        // Operator commands find the clan by the lowercased argument instead of by the caller's
        // own membership, but the caller still has to be a player.
        String clanKey = StringArgumentType.getString(ctx, "clanname").toLowerCase(Locale.ROOT);
        Clan clan = clans.get(clanKey);
        if (clan == null) {
            msg(player, red("Clan not found."));
            return 1;
        }
        disband(player.level().getServer(), clanKey, clan, "Your clan was disbanded by an operator.");
        msg(player, green("Clan " + clan.name + " disbanded by operator."));
        return 1;
    }

    private int cmdOpInvite(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = getPlayer(ctx);
        if (player == null) return 0;
        String clanKey = StringArgumentType.getString(ctx, "clanname").toLowerCase(Locale.ROOT);
        String targetName = StringArgumentType.getString(ctx, "player");

        Clan clan = clans.get(clanKey);
        if (clan == null) {
            msg(player, red("Clan not found."));
            return 1;
        }
        ServerPlayer target = lookupOnlinePlayer(player.level().getServer(), targetName);
        if (target == null) {
            msg(player, red("Player not found."));
            return 1;
        }
        if (playerClans.containsKey(target.getUUID())) {
            msg(player, red("That player is already in a clan."));
            return 1;
        }

        // The operator is recorded as inviter without being a member. cmdAccept uses the stored
        // clan key, so the operator's own clan plays no part unless that entry is missing.
        pendingInvites.put(target.getUUID(), player.getUUID());
        pendingInviteClans.put(target.getUUID(), clanKey);
        msg(target, Component.literal("An operator invited you to join clan ")
                .append(Component.literal(clan.name).withStyle(clan.color))
                .append(Component.literal(". Type /clan accept to join or /clan deny to decline."))
                .withStyle(ChatFormatting.YELLOW));
        msg(player, green("Operator invite sent to " + target.getName().getString()));
        return 1;
    }

    private int cmdOpKick(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = getPlayer(ctx);
        if (player == null) return 0;
        String clanKey = StringArgumentType.getString(ctx, "clanname").toLowerCase(Locale.ROOT);
        String targetName = StringArgumentType.getString(ctx, "player");

        Clan clan = clans.get(clanKey);
        if (clan == null) {
            msg(player, red("Clan not found."));
            return 1;
        }
        MinecraftServer server = player.level().getServer();
        ServerPlayer target = lookupOnlinePlayer(server, targetName);
        if (target == null) {
            msg(player, red("Player not found."));
            return 1;
        }
        if (!clan.members.contains(target.getUUID())) {
            msg(player, red("That player is not in the clan."));
            return 1;
        }
        // Owner protection matches cmdKick, so the clan keeps its owner.
        if (target.getUUID().equals(clan.owner)) {
            msg(player, red("That player owns the clan. Transfer ownership or disband the clan instead."));
            return 1;
        }

        clan.members.remove(target.getUUID());
        playerClans.remove(target.getUUID());
        removeFromTeam(server, target);
        refreshLocatorBars(server);

        msg(player, green(target.getName().getString() + " kicked from clan " + clan.name + " by operator."));
        msg(target, Component.literal("You were kicked from clan ")
                .append(Component.literal(clan.name).withStyle(clan.color))
                .append(Component.literal(" by an operator.")).withStyle(ChatFormatting.RED));
        return 1;
    }

    private int cmdOpTransfer(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = getPlayer(ctx);
        if (player == null) return 0;
        String clanKey = StringArgumentType.getString(ctx, "clanname").toLowerCase(Locale.ROOT);
        String targetName = StringArgumentType.getString(ctx, "player");

        Clan clan = clans.get(clanKey);
        if (clan == null) {
            msg(player, red("Clan not found."));
            return 1;
        }
        MinecraftServer server = player.level().getServer();
        ServerPlayer newOwner = lookupOnlinePlayer(server, targetName);
        if (newOwner == null || !clan.members.contains(newOwner.getUUID())) {
            msg(player, red("Player not found or not in the clan."));
            return 1;
        }

        // Same effect as cmdTransfer, but for any clan named in the argument rather than the
        // caller's own.
        clan.owner = newOwner.getUUID();
        msg(player, green("Ownership of clan " + clan.name + " transferred to "
                + newOwner.getName().getString() + " by operator."));
        msg(newOwner, green("You are now the clan owner (transferred by operator)."));
        applyTeamForClan(server, clan);
        return 1;
    }

    // ---------- TEAM APPLICATION ----------

    private void restoreAllTeams(MinecraftServer server) {
        System.out.println("[TelbeRen] Restoring teams for " + clans.size() + " clans");
        // Called on start and when the tag side changes. Each clan rebuilds only its own team.
        for (Clan clan : clans.values()) {
            applyTeamForClan(server, clan);
        }
    }

    private void applyTeamForClan(MinecraftServer server, Clan clan) {
        // Creates the team if it is missing, writes the tag on the configured side and clears the
        // other side, then brings online players into line with clan.members. Offline players are
        // not touched because only connected players are scanned; applyTeamForPlayer corrects them
        // on their next login.
        Scoreboard sb = server.getScoreboard();
        String teamId = teamIdFromClanName(clan.name);
        PlayerTeam team = sb.getPlayerTeam(teamId);
        if (team == null) {
            team = sb.addPlayerTeam(teamId);
        }

        // Prefix and suffix are both set each time, so switching sides leaves no stale tag. For
        // clan Foo in BLUE with the tag on the right, the suffix is " [Foo]" in blue and the
        // prefix is empty.
        if (config.tagOnRight()) {
            team.setPlayerPrefix(Component.empty());
            team.setPlayerSuffix(Component.literal(" [" + clan.name + "]").withStyle(clan.color));
        } else {
            team.setPlayerPrefix(Component.literal("[" + clan.name + "] ").withStyle(clan.color));
            team.setPlayerSuffix(Component.empty());
        }

        // remove online players from the team who are no longer members
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            String name = online.getScoreboardName();
            if (team.getPlayers().contains(name) && !clan.members.contains(online.getUUID())) {
                sb.removePlayerFromTeam(name, team);
            }
        }

        for (UUID memberId : clan.members) {
            ServerPlayer player = server.getPlayerList().getPlayer(memberId);
            // Skips players already on this team. addPlayerToTeam moves a player off any other
            // team they were on.
            if (player != null && team != sb.getPlayersTeam(player.getScoreboardName())) {
                sb.addPlayerToTeam(player.getScoreboardName(), team);
            }
        }
    }

    private void applyTeamForPlayer(MinecraftServer server, ServerPlayer player, boolean log) {
        // Resolves the player's clan through playerClans. A key with no matching clan is treated
        // as no clan.
        String clanKey = playerClans.get(player.getUUID());
        Clan clan = clanKey != null ? clans.get(clanKey) : null;
        String name = player.getScoreboardName();
        Scoreboard sb = server.getScoreboard();

        if (clan == null) {
            PlayerTeam current = sb.getPlayersTeam(name);
            // Only teams whose name starts with clan_ are left, so teams that were not made from a
            // clan are kept.
            if (current != null && current.getName().startsWith("clan_")) {
                sb.removePlayerFromTeam(name, current);
            }
            return;
        }

        // applyTeamForClan already adds online members. The check after it adds this player only
        // if they are still not on the team.
        applyTeamForClan(server, clan);
        PlayerTeam team = sb.getPlayerTeam(teamIdFromClanName(clan.name));
        if (team != null && sb.getPlayersTeam(name) != team) {
            sb.addPlayerToTeam(name, team);
        }

        if (log) {
            System.out.println("[TelbeRen] Applied team for " + name + " in clan " + clan.name);
        }
    }

    private void removeFromTeam(MinecraftServer server, ServerPlayer player) {
        Scoreboard sb = server.getScoreboard();
        String playerName = player.getScoreboardName();
        // The team collection is copied so removals during the loop do not disturb the iteration.
        for (PlayerTeam t : new ArrayList<>(sb.getPlayerTeams())) {
            if (t.getPlayers().contains(playerName)) {
                sb.removePlayerFromTeam(playerName, t);
            }
        }
    }

    private String teamIdFromClanName(String clanName) {
        // Team ids are "clan_" plus the clan name with every character outside A-Z, a-z and 0-9
        // removed, cut to 16 characters. That leaves at most 11 name characters. For example
        // "My-Clan!" becomes "clan_MyClan", and "AbcdefghijklMNOP" becomes "clan_Abcdefghijk".
        // Names that match after stripping and cutting would map to the same scoreboard team, so
        // cmdCreate refuses a name whose id another clan has. A name with no letters or digits maps
        // to "clan_".
        String id = "clan_" + clanName.replaceAll("[^A-Za-z0-9]", "");
        return id.length() > 16 ? id.substring(0, 16) : id;
    }

    // ---------- LOOKUPS ----------

    private String getNameIfOnline(MinecraftServer server, UUID uuid) {
        // Falls back to the UUID string, since names of offline players are not looked up.
        ServerPlayer p = server.getPlayerList().getPlayer(uuid);
        return p != null ? p.getName().getString() : uuid.toString();
    }

    private ServerPlayer getPlayer(CommandContext<CommandSourceStack> ctx) {
        try {
            // getPlayerOrException throws when the source is not a player, such as the console or
            // a command block. The reply then goes to that source without being broadcast, and the
            // caller returns 0.
            return ctx.getSource().getPlayerOrException();
        } catch (Exception e) {
            ctx.getSource().sendSuccess(() -> red("Only players can use this command."), false);
            return null;
        }
    }

    private ServerPlayer lookupOnlinePlayer(MinecraftServer server, String name) {
        // Returns the first online player whose name matches ignoring case, or null when none
        // does.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.getName().getString().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    // ---------- CLAN CLASS & DATA CONTAINERS ----------

    private static class Clan {
        /**
         * Name as typed at creation, used for display and for the team id. The map key is its
         * lowercase form.
         */
        String name;
        /**
         * Saved in JSON by enum constant name.
         */
        ChatFormatting color;
        /**
         * Changed only by the two transfer commands, each of which requires the new owner to
         * already be in members.
         */
        UUID owner;
        /**
         * A HashSet, so adding an existing member does nothing, and the member order in listings
         * is not stable.
         */
        Set<UUID> members = new HashSet<>();

        Clan(String name, ChatFormatting color, UUID owner) {
            this.name = name;
            this.color = color;
            this.owner = owner;
        }
    }

    // Container classes for JSON persistence.

    private static class ClanDataContainer {
        /**
         * Each wrapper gives its file a top-level JSON object with one named list field, which
         * loadAllData checks for null.
         */
        List<Clan> clans;
    }

    private static class InviteDataContainer {
        List<InviteEntry> invites;
    }

    private static class InviteEntry {
        /**
         * invitee is the key used in pendingInvites and pendingInviteClans.
         */
        UUID invitee;
        UUID inviter;
        /**
         * Lowercase clan key. It may be null, in which case the invite resolves through the
         * inviter on accept.
         */
        String clan;

        InviteEntry(UUID invitee, UUID inviter, String clan) {
            this.invitee = invitee;
            this.inviter = inviter;
            this.clan = clan;
        }
    }

    private static class RequestDataContainer {
        List<RequestEntry> requests;
    }

    private static class RequestEntry {
        /**
         * Holds the lowercase clan key, not the display name.
         */
        String clanName;
        /**
         * On save this is the same list held in joinRequests; on load the parsed list is put into
         * joinRequests unchanged.
         */
        List<UUID> requests;

        RequestEntry(String clanName, List<UUID> requests) {
            this.clanName = clanName;
            this.requests = requests;
        }
    }
}
