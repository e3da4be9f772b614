/*
 * Shows the buy and sell prices as four single-digit pickers each, and sends edited prices, typed
 * messages and refresh requests over the websocket held by the Conexion instance. Each connection
 * callback posts one shared runnable to a handler. That runnable calls set_values, which copies
 * con.compra and con.venta into the pickers and enables the buttons by socket and power state,
 * then toasts price data. Pull-to-refresh is turned off while a finger is on a picker, so dragging
 * a digit is not read as a pull-down. onDestroyView detaches the listener and any pending runnable
 * from the views it built.
 */
package com.weltenex.divisaswi_fi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class DivisasFragment extends Fragment {

    LinearLayout view;
    /**
     * Four pickers per price, most significant digit first, so each price shown spans 0000 to
     * 9999.
     */
    NumberPicker compra1, compra2, compra3, compra4, venta1, venta2, venta3, venta4;
    Button btnCompra, btnVenta, btnMensaje;
    Conexion con;
    Conexion.ConnectionListener listener;
    Handler handler;
    Runnable runnable;
    Context context;
    SharedPreferences preferences;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Last string passed to onChangeData; the runnable reads it on the handler's thread and clears
     * it once shown.
     */
    String notification = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = (LinearLayout) inflater.inflate(R.layout.divisas_layout, container, false);
        con = Conexion.getInstance();
        context = getContext();

        compra1 = view.findViewById(R.id.compra1);
        compra2 = view.findViewById(R.id.compra2);
        compra3 = view.findViewById(R.id.compra3);
        compra4 = view.findViewById(R.id.compra4);

        venta1 = view.findViewById(R.id.venta1);
        venta2 = view.findViewById(R.id.venta2);
        venta3 = view.findViewById(R.id.venta3);
        venta4 = view.findViewById(R.id.venta4);

        btnCompra = view.findViewById(R.id.btnEnviarCompra);
        btnVenta = view.findViewById(R.id.btnEnviarVenta);
        btnMensaje = view.findViewById(R.id.btnEnviarMensaje);

        swipeRefresh = view.findViewById(R.id.swipeRefresh);

        // Evento tocar
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Inhabilitar el refresh mientras se toca en el picker
                // A tap that does not scroll brings no idle event, so lifting the finger turns it back on.
                swipeRefresh.setEnabled(event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL);
                return false;
            }
        };
        // Evento parar el scroll
        NumberPicker.OnScrollListener scrollListener = new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker numberPicker, int i) {
                // Refresh is also turned back on when a picker reports it has stopped scrolling.
                if (i == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Habilitar el refresh cuando deja de scrolear
                    swipeRefresh.setEnabled(true);
                }
            }
        };
        // Establecer cantidad de dígitos
        compra1.setMaxValue(9);
        compra2.setMaxValue(9);
        compra3.setMaxValue(9);
        compra4.setMaxValue(9);
        venta1.setMaxValue(9);
        venta2.setMaxValue(9);
        venta3.setMaxValue(9);
        venta4.setMaxValue(9);
        // Eventos en los numberpicker
        compra1.setOnTouchListener(touchListener);
        compra2.setOnTouchListener(touchListener);
        compra3.setOnTouchListener(touchListener);
        compra4.setOnTouchListener(touchListener);
        venta1.setOnTouchListener(touchListener);
        venta2.setOnTouchListener(touchListener);
        venta3.setOnTouchListener(touchListener);
        venta4.setOnTouchListener(touchListener);
        compra1.setOnScrollListener(scrollListener);
        compra2.setOnScrollListener(scrollListener);
        compra3.setOnScrollListener(scrollListener);
        compra4.setOnScrollListener(scrollListener);
        venta1.setOnScrollListener(scrollListener);
        venta2.setOnScrollListener(scrollListener);
        venta3.setOnScrollListener(scrollListener);
        venta4.setOnScrollListener(scrollListener);

        // Fills the pickers and buttons from whatever Conexion already holds, before any
        // connection callback has arrived.
        set_values();

        // Created on the thread running onCreateView, the UI thread, so posted runnables touch the
        // views there whichever thread calls the listener.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                set_values();
                // The match is case-sensitive: only data containing lowercase "precio" gives a
                // toast. Clearing the field stops a later connect or disconnect post from showing
                // the same text again.
                if(!notification.equals("") && notification.contains("precio")) {
                    Toast.makeText(context, notification, Toast.LENGTH_SHORT).show();
                    notification = "";
                }
            }
        };
        // Eventos de conexión
        con.setConnectionListener(listener = new Conexion.ConnectionListener() {
            @Override
            public void onConnect() {
                handler.post(runnable);
            }

            @Override
            public void onChangeData(String data) {
                notification = data;
                // Carga datos cuando se recibe un msg
                handler.post(runnable);
            }

            @Override
            public void onDisconnect() {
                handler.post(runnable);
            }
        });
        // Evento refresh
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With an open socket the spinner keeps turning until the next set_values call,
                // brought by a later callback, stops it. Without one it is stopped at once, since
                // no reply can come.
                if(con.ws != null && con.ws.isOpen()) {
                    // Solicitar todos los datos de nuevo
                    con.ws.sendText("Request=All");
                } else {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
        // Evento presionar botón de compra
        btnCompra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Generar la cadena
                String msg = "Precio_compra=";
                msg += compra1.getValue();
                msg += compra2.getValue();
                msg += compra3.getValue();
                msg += compra4.getValue();
                // Enviar la cadena
                con.ws.sendText(msg);
            }
        });
        // Evento presionar botón de venta
        btnVenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Generar la cadena
                String msg = "Precio_venta=";
                msg += venta1.getValue();
                msg += venta2.getValue();
                msg += venta3.getValue();
                msg += venta4.getValue();
                // Enviar la cadena
                con.ws.sendText(msg);
            }
        });
        // Evento presionar botón de mensaje
        btnMensaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ventana del mensaje
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Escribir un mensaje");
                // Edittext del mensaje
                EditText input = new EditText(context);
                input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                alert.setView(input);
                // Botón de acción del dialog
                alert.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The typed text follows "Mensaje=" as entered, with no trimming or length
                        // check.
                        String msg = "Mensaje=";
                        msg += input.getText();
                        con.ws.sendText(msg);
                    }
                });
                // Botón para cerrar el dialog
                alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // No hacer nada
                    }
                });
                // Mostrar dialog
                alert.show();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view is made again with its own listener, so this one stops here.
        con.removeConnectionListener(listener);
        // Drops a runnable that is posted but not yet run, so set_values cannot reach views of the
        // destroyed layout.
        handler.removeCallbacks(runnable);
    }

    void set_values() {
        // Si hay refresh terminar la animación
        if(swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        // Enables -- Desenables
        btnCompra.setEnabled(con.ws != null && con.ws.isOpen() && con.power);
        btnVenta.setEnabled(con.ws != null && con.ws.isOpen() && con.power);
        btnMensaje.setEnabled(con.ws != null && con.ws.isOpen() && con.power);
        // Establecer los valores de compra
        compra1.setValue((con.compra/1000)%10);
        compra2.setValue((con.compra/100)%10);
        compra3.setValue((con.compra/10)%10);
        compra4.setValue(con.compra%10);
        // Establecer los valores de venta
        venta1.setValue((con.venta/1000)%10);
        venta2.setValue((con.venta/100)%10);
        venta3.setValue((con.venta/10)%10);
        venta4.setValue(con.venta%10);
        // Si no tiene mensaje desabilitar y poner invisible el botón
        if(con.tipo_display >= 2) {
            btnMensaje.setEnabled(con.ws != null && con.ws.isOpen() && con.power);
            btnMensaje.setVisibility(Button.VISIBLE);
        } else {
            btnMensaje.setEnabled(false);
            btnMensaje.setVisibility(Button.GONE);
        }
    }
}
