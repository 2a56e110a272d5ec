package com.lorvonix.overlay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** Starts a stand-in from stubs/ as the README does, and returns once it prints that it listens. */
final class StandIn {
    private StandIn() {}

    static Process start(String name, int port) throws IOException {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/" + name + ".java", String.valueOf(port)).redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        return process;
    }
}
