// Stand-in for the game's PlayerTeam: a scoreboard team, its members' names, prefix and suffix.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class PlayerTeam {
    private final String name;
    private final Set<String> players = new HashSet<>();
    private Component prefix = Component.empty();
    private Component suffix = Component.empty();

    PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Collection<String> getPlayers() {
        return players;
    }

    public Component getPlayerPrefix() {
        return prefix;
    }

    public void setPlayerPrefix(Component prefix) {
        // The game's setter replaces null with empty and notifies its scoreboard; this stub does
        // neither.
        this.prefix = prefix;
    }

    public Component getPlayerSuffix() {
        return suffix;
    }

    public void setPlayerSuffix(Component suffix) {
        this.suffix = suffix;
    }
}
