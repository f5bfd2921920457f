package com.telberen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * Server-owner settings, kept as pretty-printed JSON in config/telberen.json under the server's folder.
 */
public class ClanConfig {

    private static final Path FILE = Paths.get("config", "telberen.json");
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * "left" or "right": the side of the player name on which the clan tag is shown.
     */
    public String tagPosition = "left";
    /**
     * A LocatorBarMode name in lower case, as /clan locatorbar writes it.
     */
    public String locatorBar = "everyone";

    public enum LocatorBarMode {
        EVERYONE("everyone"),
        CLAN("clan members only"),
        NOBODY("nobody");

        private final String label;

        LocatorBarMode(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /**
     * Reads the file; with no file, or one that can't be read, the defaults: tags left, locator bar
     * everyone.
     */
    public static ClanConfig load() {
        try {
            if (Files.exists(FILE)) {
                ClanConfig config = gson.fromJson(Files.readString(FILE), ClanConfig.class);
                if (config != null) return config;
            }
        } catch (Exception e) {
            System.err.println("[TelbeRen] Failed to load config: " + e.getMessage());
        }
        return new ClanConfig();
    }

    public void save() {
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, gson.toJson(this));
        } catch (Exception e) {
            System.err.println("[TelbeRen] Failed to save config: " + e.getMessage());
        }
    }

    public boolean tagOnRight() {
        return "right".equals(tagPosition);
    }

    /**
     * An unknown value in the file counts as EVERYONE.
     */
    public LocatorBarMode locatorBarMode() {
        for (LocatorBarMode mode : LocatorBarMode.values()) {
            if (mode.name().toLowerCase(Locale.ROOT).equals(locatorBar)) return mode;
        }
        return LocatorBarMode.EVERYONE;
    }
}
