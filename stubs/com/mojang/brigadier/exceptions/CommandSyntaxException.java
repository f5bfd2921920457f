// Stand-in for Brigadier's CommandSyntaxException: what typed input that can't be parsed or run throws.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
