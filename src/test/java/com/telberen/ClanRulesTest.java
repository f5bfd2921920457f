/*
 * Checks the limits under the jobs tested in ClanJobsTest, reusing its KNIGHTS setup and has()
 * check: a member who does not own the clan is refused each owner action, invites and join
 * requests end when their clan or player changes, and a second clan name can be refused as
 * existing although it differs from the first.
 */
package com.telberen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.telberen.ClanJobsTest.KNIGHTS;
import static com.telberen.ClanJobsTest.has;

/**
 * The rules that the jobs rest on: who may do what, how invites and requests live and end, and team ids.
 */
class ClanRulesTest {
    @TempDir
    Path dir;

    @Test
    void onlyTheOwnerManagesTheClan() throws Exception {
        String[] lines = {"Carol /clan join Knights", "Bob /clan invite Carol", "Bob /clan accept Carol",
                "Bob /clan deny Carol", "Bob /clan kick Alice", "Bob /clan disband", "Bob /clan transfer Bob",
                "Carol /clan kick Bob"};
        // Two sends and finish make one run; Bob is only a member, and Carol, whose join request
        // is still pending, is in no clan.
        has(new ServerSession(dir).send(KNIGHTS).send(lines).finish(),
                "[to Bob] {red}Only the owner can invite players.", "[to Bob] {red}Only the owner can accept join requests.",
                "[to Bob] {red}Only the owner can deny join requests.", "[to Bob] {red}Only the owner can kick members.",
                "[to Bob] {red}Only the owner can disband.", "[to Bob] {red}Only the owner can transfer ownership.",
                "[to Carol] {red}You are not in a clan.");
    }

    @Test
    void invitesAndRequestsEndAsTheirClansAndPlayersChange() throws Exception {
        // Carol's later invite, from Rooks, is the one she accepts; Bob's invite outlives nothing
        // once Knights is disbanded, so a second accept finds none; his Rooks request can't be
        // accepted while he is offline, and once he founds Lions it is refused and then gone.
        has(ServerSession.run(dir, "join Alice", "join Bob", "join Carol", "join Dave", "Alice /clan create Knights red",
                        "Dave /clan create Rooks blue", "Alice /clan invite Carol", "Dave /clan invite Carol", "Carol /clan accept",
                        "Alice /clan invite Bob", "Alice /clan disband", "Bob /clan accept", "Bob /clan accept",
                        "Bob /clan join Rooks", "quit Bob", "Dave /clan accept Bob", "join Bob", "Bob /clan create Lions gold",
                        "Dave /clan accept Bob", "Dave /clan accept Bob"),
                "[to Carol] You joined clan {blue}Rooks", "[to Bob] {red}The inviting clan no longer exists.",
                "[to Bob] {red}You have no pending invites.",
                "[to Dave] {red}No join request from that player (or they are offline).",
                "[to Dave] {red}That player is already in a clan.\n[to Dave] {red}No join request from that player");
    }

    @Test
    void aNameWhoseTeamIdIsTakenIsRefused() throws Exception {
        // Bob ends without a tag, and with the default everyone both see each other on the locator
        // bar.
        has(ServerSession.run(dir, "join Alice", "join Bob", "Alice /clan create Abcdefghijk-one red",
                        "Bob /clan create Abcdefghijk_two blue", "players"),
                "[to Bob] {red}A clan with that name already exists.",
                "[players] {red}[Abcdefghijk-one] {reset}Alice | locator bar: Bob\n[players] Bob | locator bar: Alice");
    }
}
