package de.mirorix;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.rules.ExternalResource;

/**
 * Starts the stand-in server (stubs/server/server.py) on port 80 of 127.0.0.1 for the tests and the
 * start, unless one answers there already, and stops what it started; its log goes on in target/stub-server.log.
 * The server opens port 443 (HTTPS) and writes target/stub-truststore.p12 before port 80, so waiting for port 80
 * waits for both.
 */
public final class StubServer {

    private StubServer() {
    }

    public static Process start() throws IOException, InterruptedException {
        if (isRunning()) {
            return null;
        }
        Process server = new ProcessBuilder("python3", "stubs/server/server.py", "80")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stub-server.log"))).start();
        for (int i = 0; i < 100 && !isRunning(); i++) {
            Thread.sleep(100);
        }
        if (!isRunning()) {
            throw new IOException("the stand-in server did not start, see target/stub-server.log");
        }
        return server;
    }

    public static void stop(Process server) {
        if (server != null) {
            server.destroy();
        }
    }

    /** The server for a test class (its @ClassRule): started before its first test and stopped after its last. */
    public static ExternalResource rule() {
        return new ExternalResource() {
            private Process server;

            @Override
            protected void before() throws Throwable {
                server = start();
            }

            @Override
            protected void after() {
                stop(server);
            }
        };
    }

    private static boolean isRunning() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 80), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
