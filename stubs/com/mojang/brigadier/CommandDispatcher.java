// Stand-in for Brigadier's CommandDispatcher: keeps the registered command trees and parses typed
// input against them, word by word, for the source that typed it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Parses input (without the leading slash) and runs the command that it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> options = roots;
        ArgumentBuilder<S, ?> node = null;
        int pos = 0;
        while (node == null || pos < input.length()) {
            if (node != null) pos++; // the space after the previous node
            ArgumentBuilder<S, ?> next = null;
            int end = -1;
            // Takes the first usable child that matches, in registration order, and never goes
            // back to try another; Brigadier prefers a matching literal over argument siblings and
            // parses each relevant branch before choosing one.
            for (ArgumentBuilder<S, ?> option : options) {
                if (!option.canUse(source)) continue;
                end = option.parse(input, pos);
                if (end >= 0 && (end == input.length() || input.charAt(end) == ' ')) {
                    next = option;
                    break;
                }
            }
            if (next == null) {
                throw error(node == null ? "Unknown command" : "Incorrect argument for command", input, pos);
            }
            if (next instanceof RequiredArgumentBuilder<?> argument) {
                arguments.put(argument.getName(), input.substring(pos, end));
            }
            node = next;
            options = node.getArguments();
            pos = end;
        }
        if (node.getCommand() == null) throw error("Unknown or incomplete command", input, pos);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private static CommandSyntaxException error(String message, String input, int pos) {
        String before = input.substring(Math.max(0, pos - 10), pos);
        return new CommandSyntaxException(message + " at position " + pos + ": "
                + (pos > 10 ? "..." : "") + before + "<--[HERE]");
    }
}
