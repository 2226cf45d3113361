/*
 * Fetches the leaderboard from a rate server over a plain TCP socket on a background thread.
 * startDownload closes the previous connection and builds a RateConnection. Its constructor
 * interrupts the previous download thread and queues a new one in ThreadPool, where a later poll
 * starts it. The thread connects, sends one line, reads one reply line, parses it into RateEntry
 * records and hands them to the HUD menu, then closes the socket.
 */
package com.selrarel.cinderellarun;

import android.provider.Settings;
import android.util.Log;

import com.selrarel.cinderellarun.util.Prefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class RateDownloader {

    RateDownloader() {
    }

    /**
     * Lives in the outer object so that each new connection can interrupt the thread of the one
     * before it.
     */
    Thread downloadThread;
    private RateConnection connection;
    // A run points the system property rate.host at its own rate server.
    private String host = System.getProperty("rate.host", "203.0.113.10");
    private int port = 36487;

    /**
     * Returns the saved id if there is one. Otherwise it uses ANDROID_ID, or a random numeric
     * string when that is missing or shorter than 7 characters, and saves the result so later
     * calls return it. The random form joins two ints below 10^8: 123 and 4567 give "1234567".
     */
    private String deviceId() {
        String deviceId = Prefs.getString("device_id", MyApplication.getAppContext());
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId == null || deviceId.length() < 7)
                deviceId = "" + (int) (Math.random() * 1e8) + (int) (Math.random() * 1e8);
            Prefs.putString("device_id", MyApplication.getAppContext(), deviceId);
        }
        return deviceId;
    }

    public void startDownload() {
        if (connection != null) connection.close();
        connection = new RateConnection();
    }
    
    public class RateConnection {
        private Socket socket;
        private BufferedReader reader;
        private PrintWriter writer;

        public RateConnection() {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i("Network_Log", "GameRatesDawnloader started");
                        // connect swallows I/O errors and leaves reader and writer null, so the
                        // check below ends the run quietly.
                        connect();
                        if (reader == null || writer == null) return;
                        // These interrupt checks let a newer download abandon this one before it
                        // sends a request or publishes results.
                        if (Thread.currentThread().isInterrupted()) return;
                        Log.i("Network_Log", "GameRatesDawnloader Socket connection created");
                        sendRequest();
                        if (Thread.currentThread().isInterrupted()) return;
                        Log.i("Network_Log", "GameRatesDawnloader sendRequest");
                        readRates();
                        Log.i("Network_Log", "GameRatesDawnloader ends");

                    } catch (Exception | Error e) {
                        MyApplication.getMainActivity().getCrashReporter().logExceptionInThread(e, "Exception in GameRatesDawnloader run");
                    } finally {
                        // Runs even after a caught exception or an early return, so the socket is always closed.
                        close();
                    }
                }
            };
            // This interrupts the previous download's thread; that connection's socket is closed
            // by startDownload.
            if (downloadThread != null) downloadThread.interrupt();
            downloadThread = ThreadPool.startTrackedThread(r);
        }

        private void close() {
            try {
                if (socket != null) socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void sendRate(String s) {
            // Every outgoing line is framed as game_rate|payload|?!|!|!?|.
            if (writer != null) writer.println("game_rate|" + s + "|?!|!|!?|");
        }

        /**
         * Expects one line containing the |?!|!|!?| marker. Text up to the first | is skipped, and
         * the rest is read as id|label|rate| triples. For example "x|3|a|42|7|b|40|?!|!|!?|"
         * yields (3, a, 42) and (7, b, 40); the next triple tries to parse "?!" as an id, which
         * stops parsing. A read error or a missing marker publishes nothing.
         */
        private void readRates() {
            if (reader == null) return;
            String mes = null;
            try {
                mes = reader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (mes == null || mes.contains("|?!|!|!?|") == false) return;
            String searched = mes.substring(mes.indexOf("|") + "|".length());

            List<RateEntry> leaders = new ArrayList<RateEntry>(11);

            while (searched.contains("|")) {
                String id = searched.substring(0, searched.indexOf("|"));
                searched = searched.substring(searched.indexOf("|") + "|".length());
                // A trailing partial triple is dropped.
                if (!searched.contains("|")) break;

                String label = searched.substring(0, searched.indexOf("|"));
                searched = searched.substring(searched.indexOf("|") + "|".length());
                if (!searched.contains("|")) break;

                String rate = searched.substring(0, searched.indexOf("|"));
                searched = searched.substring(searched.indexOf("|") + "|".length());

                try {
                    leaders.add(new RateEntry(Integer.parseInt(id), Integer.parseInt(rate), label));
                } catch (Exception e) {
                    break;
                }
            }

            if (Thread.currentThread().isInterrupted()) return;

            // A reply with the marker but no complete triple still publishes an empty list.
            MyApplication.getMainActivity().getGlView().renderer.hudRenderer.menuState.setRates(leaders);
        }

        private void sendRequest() {

            // The request holds the device id, login, package name and total stars, in that order.
            String request = deviceId() + "|" + MainActivity.getLogin() + "|" + MyApplication.getAppContext().getPackageName() + "|" + MainActivity.getTotalStars();
            sendRate(request);
            Log.d("TMP", "sendRequest=" + request);
        }

        private void connect() {
            try {
                socket = new Socket(InetAddress.getByName(host), port);
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                // autoFlush is on, so each println from sendRate leaves at once.
                writer = new PrintWriter(socket.getOutputStream(), true);
            } catch (IOException e) {
                Log.e("Network_Log", "Can't create connection");
            }
        }

        public class RateEntry {
            public int id;
            public int rate;
            public String label;

            public RateEntry(int id, int rate, String label) {
                this.id = id;
                this.rate = rate;
                this.label = label;
            }
        }
    }
}
