/*
 * Wraps a python3 child process listening on a loopback port. The constructor reserves a port,
 * copies the data file to a temp file, starts the process and writes the address into the app's
 * shared preferences. A daemon thread moves every line the process prints, stderr merged, into a
 * queue. await blocks on that queue for a prefix, saw drains it without blocking, and command
 * writes to the process's stdin. Both await and saw consume lines, so a line matched or skipped by
 * one is gone for the other.
 */
package com.solletia.mmessanger;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the server replacement (stubs/smap_server.py) on a free loopback port with a copy of its
 * data file, and points the app's settings at it.
 */
public class StubServer implements Closeable {

    public final int port;
    private final File data;
    private Process process;
    private PrintWriter stdin;
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();

    public StubServer() throws IOException {
        // Port 0 lets the OS pick a free port; the socket is closed at once so the child process
        // can bind that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        data = File.createTempFile("server-data", ".json");
        data.deleteOnExit();
        // The server works on a temp copy, so its changes survive restart but never reach the file
        // under stubs/.
        Files.copy(new File("stubs/server-data.json").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        start();
        // commit() writes synchronously, so the address and accepted terms are stored before a
        // later AppHost.launch reads them; the preferences are named by the build flavor.
        RuntimeEnvironment.getApplication().getSharedPreferences(BuildConfig.FLAVOR, 0).edit()
                .putString("serverIp", "127.0.0.1").putString("serverPort", String.valueOf(port))
                .putBoolean("termsAndConditions", true).commit();
    }

    private void start() throws IOException {
        process = new ProcessBuilder("python3", "stubs/smap_server.py", String.valueOf(port), data.getPath())
                .redirectErrorStream(true).start();
        stdin = new PrintWriter(process.getOutputStream(), true);
        // The reader captures this Process rather than the field, so after restart the old thread
        // reads only its own process's output until end of stream.
        Process started = process;
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(started.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // start returns only once the child has printed a line starting "listening on", within
        // await's 15 s.
        await("listening on");
    }

    /**
     * Starts the server again on the same port with the data it kept, once the app has lost it.
     */
    public void restart() throws IOException, InterruptedException {
        // waitFor makes sure the old process has exited, and so freed the port, before start binds
        // it again.
        process.destroy();
        process.waitFor();
        start();
    }

    /**
     * A line for the server's standard input, e.g. "task {...}" or "cancel 1".
     */
    public void command(String line) {
        stdin.println(line);
    }

    /**
     * The next line the server prints that starts with the prefix; earlier lines are skipped.
     */
    public String await(String prefix) {
        try {
            // A 15 s deadline polled in 100 ms steps. Both a timeout and an interrupt fail the
            // test with AssertionError; this never returns null.
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                String line = lines.poll(100, TimeUnit.MILLISECONDS);
                if (line != null && line.startsWith(prefix)) {
                    return line;
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("the server printed no line starting with " + prefix);
    }

    /**
     * Without waiting: whether the server has printed such a line since the last look (the lines
     * read on the way are dropped). For AppHost.until, which keeps the app running meanwhile.
     */
    public boolean saw(String prefix) {
        // poll() returns null at once on an empty queue, so this is false unless a matching line
        // is already queued. Lines before the match are dropped; lines after it stay.
        for (String line; (line = lines.poll()) != null; ) {
            if (line.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The app's connection is closed first: else its reader takes the server's end for a lost
     * connection, and goes offline in whichever test runs next.
     */
    @Override
    public void close() {
        // Disconnecting before destroy means the app's connection is already closed when the
        // server process ends.
        com.solletia.service.tcp.TCPConnectionManager.getTcpManager().disconnect();
        process.destroy();
    }
}
