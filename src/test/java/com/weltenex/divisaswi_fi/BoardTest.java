/*
 * Before each test, starts a Board WebSocket server on a free local port and points the app at it
 * through the "divisas.url" property. It then waits until the app shows green, holds compra 1234
 * and has its send button on, which means the All answer has arrived. Tests act through the views
 * and the board's event method. They poll with await because answers come back over the socket on
 * another thread. board.received lists, in order, every line the app sent, and each board is
 * stopped after its test.
 */
package com.weltenex.divisaswi_fi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import boardstub.Board;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Every job over the socket, against the board's stand-in on this machine. */
public class BoardTest extends AppTestBase {

    Board board;

    @Before
    public void connect() throws Exception {
        // Port 0 lets the system pick a free port; getPort then reports the one actually bound.
        board = startBoard(0);
        // Set before startApp, so the property is in place when the app opens its connection.
        System.setProperty("divisas.url", "ws://127.0.0.1:" + board.getPort() + "/alarmas");
        startApp();
        // 1234 is PLAIN's tenth field, the buy price, so this waits for the All answer rather than
        // just the socket opening.
        await(() -> imgConIs(Color.GREEN) && con.compra == 1234 && view(R.id.btnEnviarCompra).isEnabled());
    }

    @After
    public void stopBoard() throws Exception {
        board.stop();
    }

    static Board startBoard(int port) throws InterruptedException {
        Board board = new Board(port, "/alarmas", Board.PLAIN);
        board.start();
        // The started latch is counted down in the server's onStart, so this returns only once the
        // server is listening.
        board.started.await();
        return board;
    }

    /**
     * values is indexed alongside ids, so it must have at least as many entries.
     */
    void set(int[] ids, int... values) {
        for (int i = 0; i < ids.length; i++) {
            ((NumberPicker) view(ids[i])).setValue(values[i]);
        }
    }

    int[] digits(int... ids) {
        int[] values = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = ((NumberPicker) view(ids[i])).getValue();
        }
        return values;
    }

    @Test
    public void connectAsksForAllAndShowsItOnBothPages() {
        assertTrue(board.received.contains("Request=All"));
        assertTrue(imgConIs(Color.GREEN));
        // 1234 spreads over the four pickers, most significant digit first.
        assertArrayEquals(new int[] {1, 2, 3, 4}, digits(R.id.compra1, R.id.compra2, R.id.compra3, R.id.compra4));
        // The sell price 1250 spreads the same way.
        assertArrayEquals(new int[] {1, 2, 5, 0}, digits(R.id.venta1, R.id.venta2, R.id.venta3, R.id.venta4));
        assertEquals("WiFi Access Point: Divisas", text(R.id.txtSSID));
        assertEquals("Velocidad del mensaje: 3", text(R.id.txtVelocidadMensaje));
    }

    @Test
    public void lostBoardTurnsRedAndTheTimerReconnects() throws Exception {
        // Kept so the restarted board listens at the same URL the app reconnects to.
        int port = board.getPort();
        board.stop();
        await(() -> imgConIs(Color.RED) && !view(R.id.btnEnviarCompra).isEnabled()
                && !view(R.id.btnEnviarVenta).isEnabled() && !view(R.id.btnEnviarMensaje).isEnabled());
        board = startBoard(port);
        // Advances the main looper's clock by three seconds, so a delayed reconnect scheduled
        // there gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> imgConIs(Color.GREEN) && view(R.id.btnEnviarCompra).isEnabled());
    }

    @Test
    public void sendsBothPricesAndShowsTheBoardsAnswer() throws Exception {
        int[] compra = {R.id.compra1, R.id.compra2, R.id.compra3, R.id.compra4};
        int[] venta = {R.id.venta1, R.id.venta2, R.id.venta3, R.id.venta4};
        set(compra, 0, 1, 2, 5);
        view(R.id.btnEnviarCompra).performClick();
        await(() -> con.compra == 125 && "Se ha cambiado el precio de compra a 125".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(board.received.contains("Precio_compra=0125"));
        // Every answer refreshes both rows from the board's state, so the sell price is set after.
        set(venta, 9, 8, 7, 6);
        view(R.id.btnEnviarVenta).performClick();
        await(() -> con.venta == 9876 && "Se ha cambiado el precio de venta a 9876".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(board.received.contains("Precio_venta=9876"));
        // Only the last four digits of a larger price fit the pickers.
        board.event("Precio_compra=12345");
        await(() -> Arrays.equals(new int[] {2, 3, 4, 5}, digits(compra)));
    }

    /**
     * The latest AlertDialog's custom view is its EditText. The method returns the protocol line
     * the board would receive, so the caller can check it.
     */
    String sendMessage(String text, int button) throws Exception {
        view(R.id.btnEnviarMensaje).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(button).performClick();
        return "Mensaje=" + text;
    }

    @Test
    public void messageDialogSendsOnlyOnEnviar() throws Exception {
        String cancelled = sendMessage("No va", DialogInterface.BUTTON_NEGATIVE);
        String sent = sendMessage("Hola mundo", DialogInterface.BUTTON_POSITIVE);
        await(() -> board.received.contains(sent));
        // Lines arrive in order, so once the sent message is there, a cancelled one would already
        // have appeared before it.
        assertFalse(board.received.contains(cancelled));
        assertEquals(View.VISIBLE, view(R.id.btnEnviarMensaje).getVisibility());
        // The replaced slice holds isConnect, tipo_display, Efecto and Brillo, so only
        // tipo_display changes, from 2 to 1, and the message button is then expected to be hidden.
        con.decodeData(Board.PLAIN.replace(",1,2,0,5,", ",1,1,0,5,"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view(R.id.btnEnviarMensaje).getVisibility());
    }

    /** What a pull does once its spinner settles; Robolectric draws no frames to settle it. */
    void pull(SwipeRefreshLayout swipe) throws Exception {
        // Reads SwipeRefreshLayout's private listener field to get the listener the app
        // registered, then calls it directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on first, so the test can see the app turn it off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void pullToRefreshAsksForAllAndStops() throws Exception {
        SwipeRefreshLayout swipe = view(R.id.swipeRefresh);
        // Cleared so that a "Request=All" found later must come from this pull.
        board.received.clear();
        pull(swipe);
        await(() -> board.received.contains("Request=All") && !swipe.isRefreshing());
        board.stop();
        // Waits until the socket is closed. A pull after that must stop the spinner at once, since
        // the next check does not wait.
        await(() -> !con.ws.isOpen());
        pull(swipe);
        assertFalse(swipe.isRefreshing());
    }

    void event(String line, int id, String shown, String message) throws Exception {
        board.event(line);
        // An empty message means the line brings no toast, so only the label is checked.
        await(() -> text(id).equals(shown) && (message.isEmpty() || message.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void boardEventsChangeWhatTheAppShows() throws Exception {
        event("Power=0", R.id.txtPower, "Encendido: No", "Se ha apagado el equipo");
        // With power off, both price buttons are expected to be disabled.
        assertFalse(view(R.id.btnEnviarCompra).isEnabled());
        assertFalse(view(R.id.btnEnviarVenta).isEnabled());
        event("Power=1", R.id.txtPower, "Encendido: S\u00ed", "Se ha encendido el equipo");
        assertTrue(view(R.id.btnEnviarCompra).isEnabled());
        event("Brillo=7", R.id.txtBrillo, "Brillo: 7", "");
        event("Efecto=4", R.id.txtEfecto, "Efecto: 4", "El tipo de efecto a cambiado.");
        event("Velocidad_efecto=8", R.id.txtVelocidadEfecto, "Velocidad del efecto: 8", "");
        event("Velocidad_mensaje=9", R.id.txtVelocidadMensaje, "Velocidad del mensaje: 9", "");
        event("Mostrar_compra=0", R.id.txtMostrarCompra, "Mostrar compra: No", "No mostrar compra");
        event("Mostrar_venta=0", R.id.txtMostrarVenta, "Mostrar venta: No", "No mostrar venta");
        event("Color_compra=5", R.id.txtColorCompra, "Color de compra: 5", "El color de compra ha cambiado");
        event("Color_venta=6", R.id.txtColorVenta, "Color de venta: 6", "El color de venta ha cambiado");
        event("Color_mensaje=7", R.id.txtColorMensaje, "Color del mensaje: 7", "El color del mensaje ha cambiado");
        event("Color_fondo=4", R.id.txtColorFondo, "Color de fondo: 4", "El color de fondo a cambiado");
        event("Wifi_sta_changed_event=Oficina,127.0.0.3,127.0.0.4,255.255.0.0", R.id.txtSSIDSta,
                "WiFi estaci\u00f3n: Oficina", "El wifi ha cambiado a Oficina");
        // A station change makes the board mark Wi-Fi as disconnected, so the label reads "No"
        // until the connected event arrives.
        assertEquals("WiFi conectado: No", text(R.id.txtWifi));
        event("Wifi_conected_event=127.0.0.5,127.0.0.6,255.255.255.0", R.id.txtIP, "IP: 127.0.0.5",
                "Se ha establecido la conexi\u00f3n con el wifi Oficina");
        assertEquals("WiFi conectado: S\u00ed", text(R.id.txtWifi));
        event("Network_event=Wifi_disconected_event", R.id.txtWifi, "WiFi conectado: No",
                "Se ha perdido la conexi\u00f3n con el wifi.");
        event("Wifi_ap_changed_event=Tablero", R.id.txtSSID, "WiFi Access Point: Tablero",
                "EL nombre del WiFi Acces Point a cambiado a Tablero");
    }
}
