// Stand-in for the VPN core binding (native code that no registry serves here); see README.
package io.nekohasekai.libbox;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one config: opens the tun through the platform for a tun inbound, watches the default
 * interface, and serves the mixed inbound as an HTTP CONNECT proxy that dials through the route's
 * final outbound. Only an http outbound is spoken; any other refuses the connection.
 */
public final class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket inbound;
    private InterfaceUpdateListener monitor;
    volatile String defaultInterface;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    /** The command channel for other clients; the stand-in has none to serve. */
    public void start() { }

    public synchronized void startOrReloadService(String config, OverrideOptions options) throws Exception {
        closeService();
        JSONObject root = new JSONObject(config), outbound = null;
        String finalTag = root.getJSONObject("route").getString("final");
        JSONArray outbounds = root.getJSONArray("outbounds"), inbounds = root.getJSONArray("inbounds");
        for (int i = 0; i < outbounds.length(); i++) if (finalTag.equals(outbounds.getJSONObject(i).getString("tag"))) outbound = outbounds.getJSONObject(i);
        try {
            monitor = (name, index, expensive, constrained) -> defaultInterface = name;
            platform.startDefaultInterfaceMonitor(monitor);
            for (int i = 0; i < inbounds.length(); i++) {
                JSONObject in = inbounds.getJSONObject(i);
                if (in.getString("type").equals("tun")) platform.openTun(new TunOptions(in));
                else if (in.getString("type").equals("mixed")) serve(in, outbound);
            }
        } catch (Exception e) {
            closeService();
            throw e;
        }
    }

    private void serve(JSONObject in, JSONObject outbound) throws Exception {
        ServerSocket server = inbound = new ServerSocket(in.getInt("listen_port"), 50, InetAddress.getByName(in.getString("listen")));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    sockets.add(client);
                    new Thread(() -> relay(client, outbound)).start();
                } catch (IOException closed) {
                    // A listener that fails without closeService is the core stopping by itself.
                    if (inbound == server) handler.serviceStop();
                    return;
                }
            }
        }, "core-inbound");
        accept.setDaemon(true);
        accept.start();
    }

    private void relay(Socket client, JSONObject outbound) {
        Socket upstream = new Socket();
        sockets.add(upstream);
        try (upstream; Socket downstream = client) {
            String[] request = head(client.getInputStream()).split(" ");
            OutputStream reply = client.getOutputStream();
            if (!request[0].equals("CONNECT") || request.length < 2 || outbound == null || !outbound.optString("type").equals("http")) {
                reply.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            upstream.connect(new InetSocketAddress(outbound.getString("server"), outbound.getInt("server_port")), 5000);
            upstream.getOutputStream().write(("CONNECT " + request[1] + " HTTP/1.1\r\nHost: " + request[1] + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (!head(upstream.getInputStream()).matches("HTTP/1\\.[01] 200( .*)?")) {
                reply.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            reply.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = new Thread(() -> copy(client, upstream));
            up.start();
            copy(upstream, client);
        } catch (Exception ignored) {
            // The connection is dropped; the other side sees it closed.
        } finally {
            sockets.remove(client);
            sockets.remove(upstream);
        }
    }

    /** Reads an HTTP head byte by byte, so nothing after it is consumed, and returns its first line. */
    private static String head(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        int value;
        while (!text.toString().endsWith("\r\n\r\n")) {
            if ((value = in.read()) < 0 || text.length() > 8192) throw new IOException("Bad request head");
            text.append((char) value);
        }
        return text.substring(0, text.indexOf("\r\n"));
    }

    private static void copy(Socket from, Socket to) {
        try {
            byte[] buffer = new byte[8192];
            int count;
            InputStream in = from.getInputStream();
            while ((count = in.read(buffer)) != -1) to.getOutputStream().write(buffer, 0, count);
            to.shutdownOutput();
        } catch (IOException ignored) {
            // Either side closed.
        }
    }

    /** Ends the running config: the inbound, every relayed connection, and the interface monitor. */
    public synchronized void closeService() throws IOException {
        ServerSocket server = inbound;
        inbound = null;
        if (server != null) server.close();
        for (Socket socket : sockets) socket.close();
        sockets.clear();
        if (monitor != null) platform.closeDefaultInterfaceMonitor(monitor);
        monitor = null;
    }

    public void close() throws IOException { closeService(); }
}
