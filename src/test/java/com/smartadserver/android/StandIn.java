package com.smartadserver.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Test helper: what the stand-in server (stubs/server.js, started by the build before the tests) received, read from
 * its request log, and the calls of its control routes (failures, preview changes...).
 */
public final class StandIn {

    /**
     * Relative to the working directory of the test JVM. Each line holds one JSON object.
     */
    private static final Path LOG = Paths.get("target", "stub", "requests.log");

    private StandIn() {
    }

    /**
     * @return every request received since the server started or since {@link #clear()}, oldest first
     */
    public static List<JSONObject> requests() {
        List<JSONObject> requests = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(LOG, StandardCharsets.UTF_8)) {
                // Blank lines are skipped, and any other line that is not JSON fails the test.
                if (!line.isEmpty()) {
                    requests.add(new JSONObject(line));
                }
            }
        } catch (IOException | JSONException e) {
            // A missing log or a malformed line fails the test instead of yielding fewer requests.
            throw new AssertionError(e);
        }
        return requests;
    }

    /**
     * @return the requests whose path matches the regular expression
     */
    public static List<JSONObject> requests(String pathRegex) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject request : requests()) {
            if (request.optString("path").matches(pathRegex)) {
                found.add(request);
            }
        }
        return found;
    }

    /**
     * Forgets the requests received so far.
     */
    public static void clear() {
        try {
            // Writes an empty file, which is created if missing.
            Files.write(LOG, new byte[0]);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until the condition holds, or fails after the timeout.
     */
    public static void await(String what, long timeoutMs, BooleanSupplier condition) {
        // The condition is checked before the deadline, so it runs at least once. The wait can
        // overshoot the timeout by one 20 ms poll.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Posted main-looper work only runs when the caller is on the main thread. On any
            // other thread the loop only sleeps.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Like {@link #await}, but the clock of the main looper runs too (by steps of 50 ms), for what waits on it: a
     * video's playback.
     */
    public static void awaitWithClock(String what, long timeoutMs, BooleanSupplier condition) {
        await(what, timeoutMs, () -> {
            // Each poll advances the looper clock by 50 ms but sleeps only 20 ms, so looper time
            // runs ahead of wall time. A 10 s timeout can cover up to 25 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /**
     * Waits for a request whose path matches the regular expression and which passes the filter, and returns it.
     */
    public static JSONObject awaitRequest(String pathRegex, Predicate<JSONObject> filter) {
        // A one-element array, because the lambda cannot assign a local. The oldest matching
        // request wins.
        JSONObject[] found = new JSONObject[1];
        // 10 s of wall time.
        await("a request to " + pathRegex, 10000, () -> {
            for (JSONObject request : requests(pathRegex)) {
                if (filter.test(request)) {
                    found[0] = request;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Asks the stand-in to answer the next requests to a path with an HTTP 500.
     */
    public static void fail(String path, int count) {
        fail(path, count, 0);
    }

    /**
     * Asks the stand-in to answer the next requests to a path with an HTTP 500, after the given time (ms).
     */
    public static void fail(String path, int count, int ms) {
        control("POST", "/_stub/fail?path=" + path + "&count=" + count + "&ms=" + ms, "");
    }

    /**
     * Calls a control route of the stand-in (/_stub/...), with the body unless it is null.
     *
     * @return the JSON object it answers
     */
    public static JSONObject control(String method, String path, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://cdn.example" + path).openConnection();
            connection.setRequestMethod(method);
            // A null body writes nothing, as for a GET. An empty string still opens the output, as
            // fail() does.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200 fails the test, and so does an answer that is not a JSON
            // object.
            if (connection.getResponseCode() != 200) {
                throw new AssertionError("the stand-in answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            throw new AssertionError(e);
        }
    }
}
