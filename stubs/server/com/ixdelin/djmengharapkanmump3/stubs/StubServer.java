package com.ixdelin.djmengharapkanmump3.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the outside hosts that the app's track arrays point at, which can't be had here:
 * the podcast hosts, the file host and the radio. It listens on localhost:8765 and serves
 * <ul>
 * <li>/ : an HTML page naming what it serves;</li>
 * <li>/audio/NAME.wav : a short tone of its own making, pitched by NAME;</li>
 * <li>/podcast/NAME.xml : an RSS feed of two episodes whose enclosures are /audio/NAME-episode-N.wav;</li>
 * <li>/stream/NAME : a live stream of tones for as long as the listener stays, up to a minute;</li>
 * <li>/7.html : the radio's Shoutcast status, from the stream's listeners.</li>
 * </ul>
 * Start it by hand with: java -cp target/test-classes com.ixdelin.djmengharapkanmump3.stubs.StubServer
 */
public final class StubServer {

    public static final int PORT = 8765;
    private static final int SAMPLE_RATE = 8000;
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/audio/") && name.endsWith(".wav")) {
                send(exchange, "audio/x-wav", tone(name, SAMPLE_RATE / 2));
            } else if (path.startsWith("/podcast/") && name.endsWith(".xml")) {
                send(exchange, "application/rss+xml", feed(name.substring(0, name.length() - 4)));
            } else if (path.startsWith("/stream/")) {
                stream(exchange, name);
            } else if (path.equals("/7.html")) {
                // The fields follow a Shoutcast 7.html reply: current listeners, stream status,
                // peak, maximum, unique listeners, bitrate in kbps and song title. The status here
                // is always 1, as if a source were connected. The bitrate comes from 8000 one-byte
                // samples a second, 64000 bits, so 64.
                send(exchange, "text/html", ("<html><body>" + listeners.get() + ",1," + peakListeners.get() + ","
                        + MAX_LISTENERS + "," + uniqueListeners.size() + "," + SAMPLE_RATE * 8 / 1000
                        + ",Tones, live</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/")) {
                send(exchange, "text/html", ("<html><body>Stand-in hosts: /audio/NAME.wav, /podcast/NAME.xml,"
                        + " /stream/NAME, /7.html</body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
    }

    public static StubServer start() throws IOException {
        StubServer stubServer = new StubServer(PORT);
        stubServer.server.start();
        return stubServer;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in hosts on http://localhost:" + PORT + "/");
    }

    private byte[] feed(String name) {
        String base = "http://localhost:" + server.getAddress().getPort() + "/audio/" + name;
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
                + "<title>" + name + " podcast</title><description>Episodes of " + name + "</description>");
        for (int episode = 1; episode <= 2; ++episode) {
            rss.append("<item><title>").append(name).append(" episode ").append(episode)
                    .append("</title><description>Episode ").append(episode).append(" of ").append(name)
                    .append("</description><enclosure url=\"").append(base).append("-episode-").append(episode)
                    .append(".wav\" type=\"audio/x-wav\" length=\"0\"/></item>");
        }
        return rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private void stream(HttpExchange exchange, String name) throws IOException {
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            // Unlike a live radio stream, this one ends after 60 one-second tones. Each second is
            // also a complete WAV file with its own header, not one continuing stream.
            for (int second = 0; second < 60; ++second) {
                out.write(tone(name + second, SAMPLE_RATE));
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left
        } finally {
            listeners.decrementAndGet();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * A mono 8-bit WAV file of a sine tone whose pitch follows the name.
     */
    static byte[] tone(String name, int samples) {
        double frequency = 220 + Math.floorMod(name.hashCode(), 660);
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int index = 0; index < samples; ++index) {
            wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * frequency * index / SAMPLE_RATE)));
        }
        return wav.array();
    }
}
