// Stand-in for the game's rate (leaderboard) server, which is not available here. It speaks the
// same one-line protocol as the app's RateDownloader client and keeps all rates in memory.
package rateserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loopback-only leaderboard server. Each connection sends one "game_rate|..." line and gets one
 * "rates|..." line back with the top 10 devices of its package.
 */
public class RateServer {

    /** Default port when none is given on the command line. */
    public static final int DEFAULT_PORT = 36487;

    /** Request prefix. */
    static final String PREFIX = "game_rate|";

    /** Terminator ending both requests and replies. */
    static final String TERMINATOR = "|?!|!|!?|";

    /** Maximum number of entries in a reply. */
    static final int MAX_ENTRIES = 10;

    private static final int READ_TIMEOUT_MS = 10000;

    /** One device's latest submission. */
    static final class Entry {
        final String deviceId;
        final String login;
        final int stars;

        Entry(String deviceId, String login, int stars) {
            this.deviceId = deviceId;
            this.login = login;
            this.stars = stars;
        }
    }

    /** Orders by stars descending, then login, then device id. */
    private static final Comparator<Entry> RANKING = new Comparator<Entry>() {
        @Override
        public int compare(Entry x, Entry y) {
            if (x.stars != y.stars) return x.stars > y.stars ? -1 : 1;
            int byLogin = x.login.compareTo(y.login);
            if (byLogin != 0) return byLogin;
            return x.deviceId.compareTo(y.deviceId);
        }
    };

    /** packageName -> (deviceId -> latest entry). Guarded by itself. */
    private final Map<String, Map<String, Entry>> rates = new HashMap<String, Map<String, Entry>>();

    private final int requestedPort;
    private volatile ServerSocket serverSocket;

    /**
     * Creates a server; nothing listens until {@link #start()} or {@link #serve()}.
     *
     * @param port the port to listen on, or 0 for any free port
     */
    public RateServer(int port) {
        this.requestedPort = port;
    }

    /**
     * Runs the server on 127.0.0.1 until the process is killed.
     *
     * @param args optional port as args[0] (default 36487)
     */
    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT;
        if (args.length > 0) port = Integer.parseInt(args[0].trim());
        RateServer server = new RateServer(port);
        server.bind();
        server.serve();
    }

    /**
     * Returns the port the server listens on (the requested one before binding).
     *
     * @return the bound port
     */
    public int getPort() {
        ServerSocket s = serverSocket;
        return s != null ? s.getLocalPort() : requestedPort;
    }

    /**
     * Binds the socket and runs the accept loop on a daemon thread.
     *
     * @throws IOException if the port cannot be bound
     */
    public void start() throws IOException {
        bind();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "rate-server-accept");
        t.setDaemon(true);
        t.start();
    }

    /** Closes the server socket, ending the accept loop. */
    public void stop() {
        ServerSocket s = serverSocket;
        if (s == null) return;
        try {
            s.close();
        } catch (IOException e) {
            // Already closed.
        }
    }

    /** Binds to the loopback address and prints the listening line. */
    private synchronized void bind() throws IOException {
        if (serverSocket != null) return;
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort));
        serverSocket = s;
        System.out.println("rate server listening on 127.0.0.1:" + s.getLocalPort());
    }

    /** Accepts connections until the socket is closed, one thread per connection. */
    private void serve() {
        ServerSocket s = serverSocket;
        while (s != null && !s.isClosed()) {
            final Socket client;
            try {
                client = s.accept();
            } catch (SocketException e) {
                break; // Closed by stop().
            } catch (IOException e) {
                e.printStackTrace();
                continue;
            }
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    handle(client);
                }
            }, "rate-server-client");
            t.setDaemon(true);
            t.start();
        }
    }

    /** Reads one request line, answers it if valid, and closes the connection. */
    private void handle(Socket client) {
        try {
            client.setSoTimeout(READ_TIMEOUT_MS);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), "UTF-8"));
            String line = reader.readLine();
            String reply = line == null ? null : answer(line);
            if (reply != null) {
                Writer writer = new OutputStreamWriter(client.getOutputStream(), "UTF-8");
                writer.write(reply);
                writer.write("\n");
                writer.flush();
            }
        } catch (IOException e) {
            System.out.println("rate server: connection error: " + e);
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // Ignore.
            }
        }
    }

    /**
     * Records a request line and builds the reply.
     *
     * @param line the request line without its line break
     * @return the reply line without its line break, or null if the request is invalid
     */
    String answer(String line) {
        if (!line.startsWith(PREFIX)) return null;
        int end = line.indexOf(TERMINATOR, PREFIX.length() - 1);
        if (end < 0) return null;
        // The prefix's trailing "|" doubles as the terminator's leading one for an empty payload.
        String payload = end < PREFIX.length() ? "" : line.substring(PREFIX.length(), end);
        String[] fields = payload.split("\\|", -1);
        if (fields.length < 4) return null;
        // Device id first, package and stars last; any extra "|" belongs to the login.
        String deviceId = fields[0];
        String packageName = fields[fields.length - 2];
        StringBuilder loginBuilder = new StringBuilder(fields[1]);
        for (int i = 2; i < fields.length - 2; i++) loginBuilder.append('|').append(fields[i]);
        String login = loginBuilder.toString();
        int stars;
        try {
            stars = Integer.parseInt(fields[fields.length - 1].trim());
        } catch (NumberFormatException e) {
            return null;
        }

        List<Entry> ranking;
        synchronized (rates) {
            Map<String, Entry> devices = rates.get(packageName);
            if (devices == null) {
                devices = new HashMap<String, Entry>();
                rates.put(packageName, devices);
            }
            devices.put(deviceId, new Entry(deviceId, login, stars));
            ranking = new ArrayList<Entry>(devices.values());
        }
        Collections.sort(ranking, RANKING);
        if (ranking.size() > MAX_ENTRIES) ranking = ranking.subList(0, MAX_ENTRIES);

        StringBuilder reply = new StringBuilder("rates|");
        int place = 1;
        for (Entry entry : ranking) {
            reply.append(place++).append('|')
                    .append(label(entry.login)).append('|')
                    .append(entry.stars).append('|');
        }
        reply.append("?!|!|!?|");
        System.out.println("rate server: " + login + " " + stars + " -> " + ranking.size() + " entries");
        return reply.toString();
    }

    /** Makes a login safe for the reply: no "|" and no line breaks. */
    static String label(String login) {
        return login.replace('|', ' ').replace('\r', ' ').replace('\n', ' ')
                .replace('\u0085', ' ').replace('\u2028', ' ').replace('\u2029', ' ');
    }
}
