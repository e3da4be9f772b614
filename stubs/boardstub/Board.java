/*
 * Stand-in for the Wi-Fi price board, a device that is not rebuilt here. A WebSocket server on
 * 127.0.0.1 that holds the board's state and speaks the text protocol that Conexion decodes:
 * it answers "Request=All", "Precio_compra=", "Precio_venta=" and "Mensaje=" from the app, and
 * sends each line typed on its standard input (the board's own events) to every client.
 * Arguments: [port (5100)] [path (/alarmas)] [All=... line of the starting state].
 */
package boardstub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class Board extends WebSocketServer {

    /** The fields of the All line, in its order, under the names of the lines that change them. */
    static final List<String> FIELDS = Arrays.asList("Wifi_ap_changed_event", "SSID_STA", "IP", "Gateway",
            "Subnet", "isConnect", "tipo_display", "Efecto", "Brillo", "Precio_compra", "Precio_venta",
            "Velocidad_efecto", "Velocidad_mensaje", "Mostrar_compra", "Mostrar_venta", "Color_compra",
            "Color_venta", "Color_mensaje", "Color_fondo", "Power");
    public static final String PLAIN = "All=Divisas,Casa,127.0.0.2,127.0.0.1,255.0.0.0,1,2,0,5,1234,1250,3,3,1,1,1,2,3,0,1";

    final String path;
    final String[] state;
    /** Every line the app sent, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public final CountDownLatch started = new CountDownLatch(1);

    public Board(int port, String path, String all) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        this.path = path;
        state = all.split("=", 2)[1].split(",", -1);
    }

    public String allLine() {
        return "All=" + String.join(",", state);
    }

    /** Sends a line of the board to every client, changing the fields that it names. */
    public synchronized void event(String line) {
        String[] parts = line.split("=", 2);
        String value = parts.length > 1 ? parts[1] : "";
        int field = FIELDS.indexOf(parts[0]);
        if (field >= 0) {
            state[field] = value;
        } else if (parts[0].equals("Wifi_sta_changed_event")) {
            set(1, value, "0");
        } else if (parts[0].equals("Wifi_conected_event")) {
            set(2, value, "1");
        } else if (line.equals("Network_event=Wifi_disconected_event")) {
            state[5] = "0";
        }
        broadcast(line);
    }

    void set(int first, String values, String connected) {
        String[] parts = values.split(",");
        System.arraycopy(parts, 0, state, first, Math.min(parts.length, 5 - first));
        state[5] = connected;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().equals(path)) {
            conn.close(1008, "No such path");
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("<- " + message);
        received.add(message);
        if (message.equals("Request=All")) {
            conn.send(allLine());
        } else if (message.startsWith("Precio_compra=") || message.startsWith("Precio_venta=")) {
            String[] parts = message.split("=", 2);
            event(parts[0] + "=" + Integer.parseInt(parts[1]));
        } else if (message.startsWith("Mensaje=")) {
            System.out.println("Board shows: " + message.substring(8));
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    public static void main(String[] args) throws Exception {
        Board board = new Board(args.length > 0 ? Integer.parseInt(args[0]) : 5100,
                args.length > 1 ? args[1] : "/alarmas", args.length > 2 ? args[2] : PLAIN);
        board.start();
        board.started.await();
        System.out.println("Board on ws://127.0.0.1:" + board.getPort() + board.path + ", " + board.allLine());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isEmpty()) {
                board.event(line);
            }
        }
        board.stop();
    }
}
