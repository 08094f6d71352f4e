/*
 * Stand-in for the heater's controller, the device that the app drives over TCP. It is not the
 * device: a small TCP server on 127.0.0.1 that holds the controller's settings and answers the
 * app's text commands, printing each command that it receives.
 *
 * Run: java stubs/HeaterController.java PORT [NAME=value ...]
 * e.g. java stubs/HeaterController.java 8899 Q_T1=9990 Q_MAXTEMP=60
 * Values: Q_SPWR power 0 or 1, Q_SMODE mode 0 to 2, Q_STEMP set temperature, Q_MAXTEMP maximum
 * temperature, Q_T1 measured temperature in tenths of a degree (9990: no reading), Q_VER firmware.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HeaterController extends Thread {

    private final ServerSocket server;
    private final Map<String, String> values = new LinkedHashMap<>();
    private final List<String> received = new ArrayList<>();
    private Socket client;

    public HeaterController(int port, String... settings) throws IOException {
        values.put("Q_VER", "12");
        values.put("Q_T1", "215");
        values.put("Q_MAXTEMP", "45");
        values.put("Q_STEMP", "22");
        values.put("Q_SPWR", "0");
        values.put("Q_SMODE", "1");
        for (String setting : settings) {
            String[] pair = setting.split("=", 2);
            values.put(pair[0], pair[1]);
        }
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        setDaemon(true);
    }

    public static void main(String[] args) throws IOException {
        String[] settings = java.util.Arrays.copyOfRange(args, 1, args.length);
        HeaterController controller = new HeaterController(Integer.parseInt(args[0]), settings);
        System.out.println("Heater controller stand-in on 127.0.0.1:" + controller.getPort());
        controller.run();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The commands received so far, in order. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket next = server.accept();
                // One connection at a time: a new one, as after the app's reconnect, replaces the last.
                synchronized (this) {
                    if (client != null) {
                        client.close();
                    }
                    client = next;
                }
                new Thread(() -> serve(next)).start();
            }
        } catch (IOException closed) {
        }
    }

    private void serve(Socket socket) {
        try (InputStream in = socket.getInputStream()) {
            StringBuilder line = new StringBuilder();
            for (int b = in.read(); b != -1; b = in.read()) {
                // Each command ends with "\n\r": either byte ends a line, and empty lines are skipped.
                if (b != '\n' && b != '\r') {
                    line.append((char) b);
                } else if (line.length() > 0) {
                    socket.getOutputStream().write(answer(line.toString()).getBytes());
                    line.setLength(0);
                }
            }
        } catch (IOException dropped) {
        }
    }

    private synchronized String answer(String command) {
        System.out.println("received " + command);
        received.add(command);
        StringBuilder reply = new StringBuilder();
        if (command.equals("Q_ALL_USER_SET=?")) {
            for (String name : values.keySet()) {
                reply.append(name).append('=').append(values.get(name)).append('\r');
            }
        } else {
            String[] pair = command.split("=", 2);
            if (pair.length == 2 && List.of("Q_SPWR", "Q_SMODE", "Q_STEMP").contains(pair[0])) {
                values.put(pair[0], pair[1]);
                reply.append(command).append('\r');
            }
        }
        return reply.toString();
    }

    public void close() throws IOException {
        server.close();
        synchronized (this) {
            if (client != null) {
                client.close();
            }
        }
    }
}
