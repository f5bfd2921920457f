/*
 * Drives each /clan job end to end: every call starts a server in its own process in a temporary
 * folder, types console lines into it and then searches all it printed for expected text. A line
 * is either a control word such as join, quit, op, tick or players, a bare command run from the
 * console, or "Name /command" typed as that player. Replies come back as "[to Name]", "[server]"
 * and "[players]" lines with colors in braces. The folder keeps config/ and clan_data/ between
 * runs, so a test can restart the server on the same data and read the saved JSON afterwards.
 */
package com.telberen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One test for each job that players and operators start, each typed into the stand-in server's console.
 */
class ClanJobsTest {
    /**
     * JUnit gives each test a new empty folder, so no test sees another's saved clans, while
     * successive runs within one test share it.
     */
    @TempDir
    Path dir;

    /**
     * After these six lines Alice owns the red clan Knights, Bob has accepted her invite and Carol
     * is online without a clan; tests built on knights() rely on all three.
     */
    static final String[] KNIGHTS = {"join Alice", "join Bob", "join Carol", "Alice /clan create Knights red",
            "Alice /clan invite Bob", "Bob /clan accept"};

    /**
     * Each call is a fresh server process on the same folder: it sends the lines, closes the
     * console, waits for the stop and returns the whole output, startup lines included.
     */
    String run(String... lines) throws Exception {
        return ServerSession.run(dir, lines);
    }

    /** Alice owns Knights with Bob in it, Carol is online too; then the lines run. */
    String knights(String... lines) throws Exception {
        // Puts KNIGHTS first and the test's own lines after it, so that six setup lines plus, say,
        // three test lines run as nine lines in a single server run.
        String[] all = new String[KNIGHTS.length + lines.length];
        System.arraycopy(KNIGHTS, 0, all, 0, KNIGHTS.length);
        System.arraycopy(lines, 0, all, KNIGHTS.length, lines.length);
        return run(all);
    }

    /**
     * Only checks that each string occurs somewhere, in any order; an expected string may span two
     * output lines through "\n", and a miss fails with the full output shown.
     */
    static void has(String out, String... expected) {
        for (String line : expected) assertTrue(out.contains(line), "expected \"" + line + "\" in:\n" + out);
    }

    /**
     * Name-based (type 3) UUID of "OfflinePlayer:" plus the name, the id under which the tests
     * expect a player in saved JSON and in lists while offline.
     */
    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Meant for after a run has ended, when the files hold what the server last saved.
     */
    String file(String name) throws Exception {
        return Files.readString(dir.resolve(name));
    }

    @Test
    void loadsTheConfigOrItsDefaults() throws Exception {
        // With no config file the first run reports the defaults, left and everyone; the JSON
        // written next makes a second run in the same folder report right and nobody.
        has(run("/clan tagposition", "/clan locatorbar"), "[TelbeRen] Fabric mod initializing...",
                "[server] {aqua}Clan tags are shown left of player names.", "[server] {aqua}Locator bar shows: everyone");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/telberen.json"), "{\"tagPosition\": \"right\", \"locatorBar\": \"nobody\"}");
        has(run("/clan tagposition", "/clan locatorbar"), "shown right of player names.", "Locator bar shows: nobody");
    }

    @Test
    void restoresClansInvitesAndRequestsAfterARestart() throws Exception {
        // Leaves a clan, an open invite for Bob and a join request from Carol on disk; the next
        // run, a new process, must load all three back so that both accepts still work.
        run("join Alice", "join Bob", "join Carol", "Alice /clan create Knights blue", "Alice /clan invite Bob",
                "Carol /clan join Knights");
        has(run("join Alice", "join Bob", "join Carol", "players", "Bob /clan accept", "Alice /clan accept Carol"),
                "[TelbeRen] Loaded 1 clans.", "[players] {blue}[Knights] {reset}Alice",
                "[to Bob] You joined clan {blue}Knights",
                "[to Carol] {green}Your request to join clan {blue}Knights{green} was accepted.");

        // Unparseable clans.json: the run reports the load failure, and even after a new clan and
        // 200 ticks the file still holds the broken text, so the server did not write over it.
        Files.writeString(dir.resolve("clan_data/clans.json"), "{\"clans\": [");
        has(run("join Alice", "Alice /clan create Rooks red", "tick 200"), "[TelbeRen] Failed to load data");
        assertEquals("{\"clans\": [", file("clan_data/clans.json"));
    }

    @Test
    void tagsAJoiningPlayer() throws Exception {
        run("join Alice", "Alice /clan create Knights red");
        // Alice's clan comes from the first run's saved data; 20 ticks pass before players shows
        // her tag.
        has(run("join Alice", "tick 20", "players"), "[TelbeRen] Applied team for Alice in clan Knights",
                "[players] {red}[Knights] {reset}Alice");
    }

    @Test
    void autosavesEvery200TicksAndRewritesOnlyChangedFiles() throws Exception {
        // await sends lines and blocks until "[players] Bob" shows up past the last match, so each
        // step is known to be processed before files are checked mid-run.
        ServerSession server = new ServerSession(dir);
        server.await("[players] Bob", "join Alice", "join Bob", "Alice /clan create Knights red", "tick 199", "players");
        // 199 ticks in, nothing is saved yet; the single tick after it reaches 200 and the file
        // must then exist.
        assertFalse(Files.exists(dir.resolve("clan_data/clans.json")));
        server.await("[players] Bob", "tick 1", "players");
        // Replaces the saved clans with marker text: clans do not change during the next 200 ticks
        // or the stop, so the text survives, while Bob's invite reaches invites.json and
        // requests.json holds an empty list.
        Files.writeString(dir.resolve("clan_data/clans.json"), "unchanged since the last save");
        server.await("[players] Bob", "Alice /clan invite Bob", "tick 200", "players");
        server.finish();
        assertEquals("unchanged since the last save", file("clan_data/clans.json"));
        has(file("clan_data/invites.json"), uuid("Bob"));
        has(file("clan_data/requests.json"), "\"requests\": []");
    }

    @Test
    void createsAClanAndRefusesBadOnes() throws Exception {
        // Traced in order: purple is no color, a 17-letter name is one over the 16 limit,
        // dark_aqua succeeds, Alice can't found a second clan, KNIGHTS clashes with Knights
        // despite case, and a 16-letter name passes for Bob.
        has(run("join Alice", "join Bob", "Alice /clan create Knights purple", "Alice /clan create Abcdefghijklmnopq red",
                        "Alice /clan create Knights dark_aqua", "Alice /clan create Rooks red", "Bob /clan create KNIGHTS red",
                        "Bob /clan create Abcdefghijklmnop gold", "players"),
                "[to Alice] {red}Invalid color. Example: RED, BLUE, GREEN",
                "[to Alice] {red}Clan name too long (max 16 chars).", "[to Alice] Clan created: {dark_aqua}Knights",
                "[to Alice] {red}You are already in a clan.", "[to Bob] {red}A clan with that name already exists.",
                "[players] {dark_aqua}[Knights] {reset}Alice", "[players] {gold}[Abcdefghijklmnop] {reset}Bob");
    }

    @Test
    void invitesAPlayer() throws Exception {
        // Zed never joined, so is not found; Dave owns Rooks, so is in a clan; only Bob gets the
        // invite.
        has(run("join Alice", "join Bob", "join Dave", "Alice /clan create Knights red", "Dave /clan create Rooks blue",
                        "Alice /clan invite Zed", "Alice /clan invite Dave", "Alice /clan invite Bob"),
                "[to Alice] {red}Player not found.", "[to Alice] {red}That player is already in a clan.",
                "[to Bob] {yellow}Alice invited you to join clan {red}Knights{yellow}. Type /clan accept to join or /clan deny to decline.",
                "[to Alice] {green}Invite sent to Bob");
    }

    @Test
    void acceptsAnInvite() throws Exception {
        // The first accept comes before any invite, so there is nothing to accept.
        has(run("join Alice", "join Bob", "Bob /clan accept", "Alice /clan create Knights red", "Alice /clan invite Bob",
                        "Bob /clan accept", "players"),
                "[to Bob] {red}You have no pending invites.", "[to Bob] You joined clan {red}Knights",
                "[to Alice] {green}Bob joined your clan.", "[players] {red}[Knights] {reset}Bob");
    }

    @Test
    void declinesAnInvite() throws Exception {
        // Denying removes the invite, so the following accept finds none.
        String out = run("join Alice", "join Bob", "Alice /clan create Knights red", "Alice /clan invite Bob",
                "Bob /clan deny", "Bob /clan accept");
        has(out, "[to Bob] {yellow}Invite declined.", "[to Bob] {red}You have no pending invites.");
    }

    @Test
    void asksToJoin() throws Exception {
        // The lower-case "knights" still reaches Knights, while requests.json stores the name as
        // typed beside Bob's UUID.
        has(run("join Alice", "join Bob", "Alice /clan create Knights red", "Bob /clan join knights"),
                "[to Alice] {yellow}Bob requested to join your clan. Type /clan accept Bob or /clan deny Bob",
                "[to Bob] {green}Join request sent to clan {red}Knights");
        has(file("clan_data/requests.json"), "\"clanName\": \"knights\"", uuid("Bob"));
    }

    @Test
    void acceptsARequest() throws Exception {
        // Lower-case "bob" still names Bob.
        has(run("join Alice", "join Bob", "Alice /clan create Knights red", "Bob /clan join Knights",
                        "Alice /clan accept bob", "players"),
                "[to Bob] {green}Your request to join clan {red}Knights{green} was accepted.",
                "[to Alice] {green}Player accepted into the clan.", "[players] {red}[Knights] {reset}Bob");
    }

    @Test
    void deniesARequest() throws Exception {
        // Once denied the request is gone, so a later accept of Bob finds nothing.
        has(run("join Alice", "join Bob", "Alice /clan create Knights red", "Bob /clan join Knights",
                        "Alice /clan deny Bob", "Alice /clan accept Bob"),
                "[to Bob] {yellow}Your request to join {red}Knights{yellow} was denied.",
                "[to Alice] {green}Join request denied.",
                "[to Alice] {red}No join request from that player (or they are offline).");
    }

    @Test
    void kicksAMember() throws Exception {
        // After the kick Bob's players line has no tag ("Bob |") and his own list call finds no
        // clan.
        has(knights("Alice /clan kick Bob", "players", "Bob /clan list"), "[to Alice] {green}Bob kicked from clan.",
                "[to Bob] {red}You were kicked from clan Knights", "[players] Bob |", "[to Bob] {red}You are not in a clan.");
    }

    @Test
    void leavesAClan() throws Exception {
        // The owner is refused; the member Bob may leave and loses his tag.
        has(knights("Alice /clan leave", "Bob /clan leave", "players"),
                "[to Alice] {red}You are the owner. Use /clan disband or /clan transfer.",
                "[to Bob] {green}You left the clan {red}Knights", "[players] Bob |");
    }

    @Test
    void disbandsAClan() throws Exception {
        // Carol's pending request dies with the clan: list all finds none and requests.json is
        // saved with an empty list.
        has(knights("Carol /clan join Knights", "Alice /clan disband", "players", "Carol /clan list all"),
                "[to Bob] {red}Your clan was disbanded.", "[to Alice] {green}Clan disbanded.", "[players] Alice |",
                "[players] Bob |", "[to Carol] {yellow}No clans exist.");
        has(file("clan_data/requests.json"), "\"requests\": []");
    }

    @Test
    void transfersOwnership() throws Exception {
        // After the transfer Alice is a plain member who may leave, and Bob has the owner's right
        // to invite.
        has(knights("Alice /clan transfer Bob", "Alice /clan leave", "Bob /clan invite Carol"),
                "[to Alice] {green}Ownership transferred to Bob", "[to Bob] {green}You are now the clan owner.",
                "[to Alice] {green}You left the clan {red}Knights", "[to Carol] {yellow}Bob invited you");
    }

    @Test
    void sendsClanChatWithTheTagOnTheSetSide() throws Exception {
        // Everything after "message" is the text, commas and spaces included; after tagposition
        // right the tag follows the name, and Carol, outside the clan, receives nothing.
        String out = knights("Alice /clan message hi there, all", "/clan tagposition right", "Bob /clan message back");
        has(out, "[to Bob] {red}[Knights]{white} Alice: hi there, all", "[to Alice] {red}[Knights]{white} Alice: hi there, all",
                "[to Alice] {white}Bob {red}[Knights]{white}: back");
        assertFalse(out.contains("[to Carol]"), out);
    }

    @Test
    void listsOwnClanWithOfflineMembersByUuid() throws Exception {
        // Offline Bob is listed by UUID; "Alice\n" also checks that her line ends there.
        has(knights("quit Bob", "Alice /clan list"), "[to Alice] {aqua}Clan {red}Knights{aqua} members:",
                "[to Alice] " + uuid("Bob"), "[to Alice] Alice\n");
    }

    @Test
    void listsAllClans() throws Exception {
        // Carol, in Rooks, can still list every clan with owner and members.
        has(knights("Carol /clan create Rooks blue", "Carol /clan list all"), "[to Carol] {aqua}All clans:",
                "[to Carol] {red}Knights:\n{white}owner: Alice\nmembers: ", "[to Carol] {blue}Rooks:\n{white}owner: Carol\nmembers: Carol");
    }

    @Test
    void refreshesTheTag() throws Exception {
        has(knights("Carol /clan refresh", "Bob /clan refresh"), "[to Carol] {red}You are not in a clan.",
                "[to Bob] {green}Clan prefix refreshed!", "[TelbeRen] Manual refresh for Bob in clan Knights");
    }

    @Test
    void setsTheLocatorBarFromConsoleOrOp() throws Exception {
        // Before op, Alice's attempt fails as an incorrect argument while the console succeeds;
        // after nobody her locator bar is empty, and once opped she sets clan, which the config
        // stores by the lower-case mode name.
        has(knights("Alice /clan locatorbar nobody", "/clan locatorbar nobody", "players", "op Alice",
                        "Alice /clan locatorbar clan", "Alice /clan locatorbar"),
                "[to Alice] {red}Incorrect argument for command", "[server] {green}Locator bar now shows: nobody",
                "[players] {red}[Knights] {reset}Alice | locator bar: \n",
                "[to Alice] {green}Locator bar now shows: clan members only",
                "[to Alice] {aqua}Locator bar shows: clan members only");
        has(file("config/telberen.json"), "\"locatorBar\": \"clan\"");
    }

    @Test
    void locatorBarShowsWhomTheModeAllows() throws Exception {
        // Clan mode: Alice and Bob see each other, Carol sees nobody; once Carol joins all three
        // see the others; nobody empties every bar; everyone shows each the other two.
        has(run("join Alice", "join Bob", "join Carol", "Alice /clan create Knights red", "Alice /clan invite Bob",
                        "Bob /clan accept", "/clan locatorbar clan", "players", "Alice /clan invite Carol",
                        "Carol /clan accept", "players", "/clan locatorbar nobody", "players", "/clan locatorbar everyone",
                        "players"),
                "Alice | locator bar: Bob\n", "Bob | locator bar: Alice\n", "[players] Carol | locator bar: \n",
                "Alice | locator bar: Bob, Carol\n", "Carol | locator bar: Alice, Bob\n",
                "Alice | locator bar: \n", "Bob | locator bar: \n",
                "Alice | locator bar: Bob, Carol\n[players] {red}[Knights] {reset}Bob | locator bar: Alice, Carol\n");
    }

    @Test
    void setsTheTagPosition() throws Exception {
        // With the tag on the right, players prints the name first, then the colored tag.
        has(knights("/clan tagposition right", "players", "/clan tagposition"),
                "[server] {green}Clan tags are now shown right of player names.", "[players] Alice{red} [Knights] |",
                "[server] {aqua}Clan tags are shown right of player names.");
        has(file("config/telberen.json"), "\"tagPosition\": \"right\"");
    }

    @Test
    void operatorDisbandsAClan() throws Exception {
        // The console is refused as not a player, Carol without op gets an incorrect argument, and
        // once opped she disbands with the lower-case name.
        has(knights("/clan op knights disband", "Carol /clan op knights disband", "op Carol", "Carol /clan op knights disband",
                        "players"),
                "[server] {red}Only players can use this command.", "[to Carol] {red}Incorrect argument for command",
                "[to Bob] {red}Your clan was disbanded by an operator.", "[to Carol] {green}Clan Knights disbanded by operator.",
                "[players] Alice |");
    }

    @Test
    void operatorInvitesToAClan() throws Exception {
        // An operator's invite is accepted with the same /clan accept as an owner's.
        has(knights("op Carol", "join Dave", "Carol /clan op Knights invite Dave", "Dave /clan accept", "players"),
                "[to Dave] {yellow}An operator invited you to join clan {red}Knights{yellow}.",
                "[to Carol] {green}Operator invite sent to Dave", "[to Dave] You joined clan {red}Knights",
                "[players] {red}[Knights] {reset}Dave");
    }

    @Test
    void operatorKicksFromAClan() throws Exception {
        // Even an operator can't kick the owner; a plain member goes and loses his tag.
        has(knights("op Carol", "Carol /clan op knights kick Alice", "Carol /clan op knights kick Bob", "players"),
                "[to Carol] {red}That player owns the clan. Transfer ownership or disband the clan instead.",
                "[to Carol] {green}Bob kicked from clan Knights by operator.",
                "[to Bob] {red}You were kicked from clan Knights by an operator.", "[players] Bob |");
    }

    @Test
    void operatorTransfersAClan() throws Exception {
        // Bob, new owner, can then kick Alice.
        has(knights("op Carol", "Carol /clan op knights transfer Bob", "Bob /clan kick Alice"),
                "[to Carol] {green}Ownership of clan Knights transferred to Bob by operator.",
                "[to Bob] {green}You are now the clan owner (transferred by operator).", "[to Bob] {green}Alice kicked from clan.");
    }
}
