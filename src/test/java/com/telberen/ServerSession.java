package com.telberen;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in server started as the README starts it, in its own process and folder, so that each run
 * begins with TelbeRen's static state fresh. Console lines go in; what it prints lands in out.txt.
 */
final class ServerSession {
    final Path dir;
    private final Process process;
    private final Writer console;
    private int seen;

    ServerSession(Path dir) throws IOException {
        this.dir = dir;
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.Launcher")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        console = process.outputWriter(StandardCharsets.UTF_8);
    }

    /** Runs the lines from start to stop and returns all that the server printed. */
    static String run(Path dir, String... lines) throws Exception {
        return new ServerSession(dir).send(lines).finish();
    }

    ServerSession send(String... lines) throws IOException {
        for (String line : lines) console.write(line + "\n");
        console.flush();
        return this;
    }

    /** Sends the lines, then waits until the server prints marker after what was awaited before. */
    void await(String marker, String... lines) throws Exception {
        send(lines);
        for (int i = 0; i < 600; i++) {
            int at = Files.readString(dir.resolve("out.txt")).indexOf(marker, seen);
            if (at >= 0) {
                seen = at + marker.length();
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no \"" + marker + "\" in:\n" + Files.readString(dir.resolve("out.txt")));
    }

    /** Closes the console, so the server stops, and returns all that it printed. */
    String finish() throws Exception {
        console.close();
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly();
        return Files.readString(dir.resolve("out.txt"));
    }
}
