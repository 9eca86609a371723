/*
 * Runs node on stubs/server/server.js with a temporary config: the JSON file from stubs/server
 * with the given keys overwritten. A daemon thread copies the process's merged output into output
 * line by line. The constructor blocks until the first line announces the port, then builds url
 * and points the app at it. close() resets the app's socket before ending the process, and
 * waitFor() polls a condition while running the main looper.
 */
package com.syriza.chatr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syriza.chatr.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Runs the server stand-in of stubs/server on a free port, with config overrides, for one test. */
public class TestServer implements AutoCloseable {
    public final String url;
    /**
     * Copy-on-write because the reader thread appends while the test thread reads.
     */
    public final List<String> output = new CopyOnWriteArrayList<>();
    private final Process process;

    /** overrides: config keys and values in pairs. The app is pointed at the server. */
    public TestServer(String... overrides) throws Exception {
        JSONObject config = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/config.json").toPath()), StandardCharsets.UTF_8));
        // Values are stored as strings. An odd number of arguments fails on the last key with
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < overrides.length; i += 2) {
            config.put(overrides[i], overrides[i + 1]);
        }
        File configFile = File.createTempFile("config", ".json");
        Files.write(configFile.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        // Stderr is merged into stdout, so error output also reaches output and one pipe drains
        // both.
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/server/server.js").redirectErrorStream(true);
        // Port 0 asks the server to bind any free port, which it reports in its first line.
        builder.environment().put("PORT", "0");
        builder.environment().put("CONFIG", configFile.getPath());
        process = builder.start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // The loop ends at end of stream, once the process exits.
                for (String line; (line = in.readLine()) != null; ) {
                    output.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        // As a daemon, the reader thread never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // The looper is not run during startup. If the server's first line is anything else, this
        // times out after 15 s.
        waitUntil(() -> !output.isEmpty() && output.get(0).startsWith("listening on "), false);
        url = "http://127.0.0.1:" + output.get(0).substring("listening on ".length());
        AppUtils.updateEndpoint(url);
    }

    @Override
    public void close() throws Exception {
        Strngrz.getInstance().resetSocket();
        process.destroy();
        // Waits at most 5 s and does not throw if the process is still running.
        process.waitFor(5, TimeUnit.SECONDS);
    }

    /** Sends the server a signal, STOP to freeze it and CONT to let it go on. */
    public void signal(String name) throws Exception {
        // Uses the system kill command with the process's pid, so it needs a Unix-like host.
        new ProcessBuilder("kill", "-" + name, String.valueOf(process.pid())).start().waitFor(5, TimeUnit.SECONDS);
    }

    /** Runs the main looper, moving its clock, until the condition holds; fails after 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        waitUntil(condition, true);
    }

    private static void waitUntil(BooleanSupplier condition, boolean idle) {
        // The deadline is wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            if (idle) {
                // Moves Robolectric's looper clock 50 ms ahead and runs the tasks that fall due,
                // so the app's delayed work advances while the server runs in real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            try {
                // The real pause gives the server and the reader thread time to make progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
