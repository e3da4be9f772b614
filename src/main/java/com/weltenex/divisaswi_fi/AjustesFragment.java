/*
 * Fills eighteen labelled text views from the fields of the shared Conexion and redraws them
 * whenever Conexion reports a connect, a data change or a disconnect. The listener callbacks only
 * store the latest message and post one shared runnable to a Handler. That runnable redraws every
 * label and toasts the stored message. onCreateView must run before any callback can arrive,
 * because the views, handler and runnable are all made there. onDestroyView unregisters the
 * listener and drops queued posts, so a destroyed view is never written to.
 */
package com.weltenex.divisaswi_fi;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * Shows, read-only, the board settings that Conexion keeps; it sends nothing to the board.
 */
public class AjustesFragment extends Fragment {

    View view;
    /**
     * One label per board setting; each is bound in onCreateView and rewritten in full by every
     * set_values call.
     */
    TextView txtPower, txtBrillo, txtEfecto, txtVelocidadEfecto, txtVelocidadMensaje, txtMostrarCompra,
            txtMostrarVenta, txtColorCompra, txtColorVenta, txtColorMensaje, txtColorFondo, txtTipoDisplay,
            txtSSID, txtSSIDSta, txtWifi, txtIP, txtGateway, txtSubnet;
    Conexion con;
    /**
     * Kept so onDestroyView can remove exactly the instance that was registered.
     */
    Conexion.ConnectionListener listener;
    /**
     * Made without a Looper argument, so it posts to the thread that runs onCreateView, which is
     * the main thread.
     */
    Handler handler;
    Runnable runnable;
    Context context;
    /**
     * Latest text from onChangeData; empty means there is nothing to toast. It is a single field,
     * so if two changes arrive before the runnable runs, only the second is shown.
     */
    String notification = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.ajustes_layout, container, false);
        con = Conexion.getInstance();
        context = getContext();

        txtPower = view.findViewById(R.id.txtPower);
        txtBrillo = view.findViewById(R.id.txtBrillo);
        txtEfecto = view.findViewById(R.id.txtEfecto);
        txtVelocidadEfecto = view.findViewById(R.id.txtVelocidadEfecto);
        txtVelocidadMensaje = view.findViewById(R.id.txtVelocidadMensaje);
        txtMostrarCompra = view.findViewById(R.id.txtMostrarCompra);
        txtMostrarVenta = view.findViewById(R.id.txtMostrarVenta);
        txtColorCompra = view.findViewById(R.id.txtColorCompra);
        txtColorVenta = view.findViewById(R.id.txtColorVenta);
        txtColorMensaje = view.findViewById(R.id.txtColorMensaje);
        txtColorFondo = view.findViewById(R.id.txtColorFondo);
        txtTipoDisplay = view.findViewById(R.id.txtTipoDisplay);
        txtSSID = view.findViewById(R.id.txtSSID);
        txtSSIDSta = view.findViewById(R.id.txtSSIDSta);
        txtWifi = view.findViewById(R.id.txtWifi);
        txtIP = view.findViewById(R.id.txtIP);
        txtGateway = view.findViewById(R.id.txtGateway);
        txtSubnet = view.findViewById(R.id.txtSubnet);

        // Draws the state Conexion already holds, so the page is filled before any callback
        // arrives.
        set_values();

        // Listener callbacks come from the socket's thread; the handler runs set_values on the main
        // thread.
        handler = new Handler();
        // One shared instance for all three callbacks, so a single removeCallbacks in
        // onDestroyView cancels every pending redraw.
        runnable = new Runnable() {
            @Override
            public void run() {
                set_values();
                // Price messages are shown by DivisasFragment.
                if(!notification.equals("") && !notification.contains("precio")) {
                    Toast.makeText(context, notification, Toast.LENGTH_SHORT).show();
                    // Cleared after showing, so a later onConnect or onDisconnect post redraws the
                    // labels without repeating the toast. For example, "Se ha apagado el equipo"
                    // is toasted once.
                    notification = "";
                }
            }
        };
        con.setConnectionListener(listener = new Conexion.ConnectionListener() {
            @Override
            public void onConnect() {
                handler.post(runnable);
            }

            @Override
            public void onChangeData(String data) {
                notification = data;
                handler.post(runnable);
            }

            @Override
            public void onDisconnect() {
                handler.post(runnable);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is removed first so no new posts can be queued, and then the ones already
        // queued are dropped.
        con.removeConnectionListener(listener);
        handler.removeCallbacks(runnable);
    }

    /**
     * Reads the Conexion fields at call time and touches views, so it must run on the main thread,
     * as both of its callers ensure.
     */
    void set_values() {
        txtPower.setText("Encendido: " + si_no(con.power));
        txtBrillo.setText("Brillo: " + con.brillo);
        txtEfecto.setText("Efecto: " + con.efecto);
        txtVelocidadEfecto.setText("Velocidad del efecto: " + con.velocidad_efecto);
        txtVelocidadMensaje.setText("Velocidad del mensaje: " + con.velocidad_mensaje);
        txtMostrarCompra.setText("Mostrar compra: " + si_no(con.mostrar_compra));
        txtMostrarVenta.setText("Mostrar venta: " + si_no(con.mostrar_venta));
        txtColorCompra.setText("Color de compra: " + con.color_compra);
        txtColorVenta.setText("Color de venta: " + con.color_venta);
        txtColorMensaje.setText("Color del mensaje: " + con.color_mensaje);
        txtColorFondo.setText("Color de fondo: " + con.color_fondo);
        txtTipoDisplay.setText("Tipo de display: " + con.tipo_display);
        txtSSID.setText("WiFi Access Point: " + con.SSID);
        txtSSIDSta.setText("WiFi estaci\u00f3n: " + con.SSID_STA);
        txtWifi.setText("WiFi conectado: " + si_no(con.wifi_is_conected));
        txtIP.setText("IP: " + con.IP);
        txtGateway.setText("Gateway: " + con.Gateway);
        txtSubnet.setText("Subred: " + con.Subnet);
    }

    /**
     * Turns a flag into a label word; power true gives "Encendido: Sí".
     */
    String si_no(boolean value) {
        return value ? "S\u00ed" : "No";
    }
}
