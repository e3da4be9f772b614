/*
 * Keeps one shared WebSocket link to a device, mirrors the device's settings in plain fields, and
 * tells registered listeners when those settings change. InitTask starts a handler loop that
 * reopens the socket every 3 seconds if one exists and is closed. initWebSocket builds a fresh
 * socket whose connect handler asks for the full state with "Request=All". Each incoming text
 * frame goes to decodeData, which matches the frame's key prefix, parses the value after "=",
 * updates the matching fields and passes a message, or an empty string, to each listener's
 * onChangeData.
 */
package com.weltenex.divisaswi_fi;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Conexion {
    /**
     * Created on the first getInstance call and then kept in this static field.
     */
    private static Conexion instance = null;
    WebSocket ws;
    /**
     * Copy-on-write, so adding or removing a listener while a for-each notification loop runs does
     * not throw ConcurrentModificationException.
     */
    CopyOnWriteArrayList<Conexion.ConnectionListener> listeners = new CopyOnWriteArrayList<Conexion.ConnectionListener>();
    String module = "";
    int version;
    boolean power = false;
    int brillo = 0;
    String SSID = "";
    String SSID_STA = "";
    String IP = "";
    String Gateway = "";
    String Subnet = "";
    boolean wifi_is_conected = false;
    int tipo_display = 0;
    int efecto = 0;
    int compra = 0;
    int venta = 0;
    int velocidad_efecto = 0;
    int velocidad_mensaje = 0;
    boolean mostrar_compra = false;
    boolean mostrar_venta = false;
    int color_compra = 0;
    int color_venta = 0;
    int color_mensaje = 0;
    int color_fondo = 0;

    Handler timer;
    Runnable runTimer;
    Context context;

    /**
     * Must run on a thread with a Looper, because the no-argument Handler binds to the calling
     * thread's looper. The loop only reconnects an existing socket, so initWebSocket must have run
     * once; until then ws is null and the task just reposts itself.
     */
    public void InitTask(){
        timer = new Handler();
        runTimer = new Runnable() {
            @Override
            public void run() {
                if(ws != null) {
                    if(!ws.isOpen()){
                        initWebSocket();
                    }
                }
                // Reposts itself unconditionally, so the check repeats every 3000 ms; nothing in
                // this class removes the callback.
                timer.postDelayed(this, 3000);
            }
        };
        // A delay of 0 queues the first check at once.
        timer.postDelayed(runTimer, 0);
    }

    /**
     * synchronized ensures that concurrent first calls create only one instance.
     */
    static synchronized Conexion getInstance(){
        if(null == instance) {
            instance = new Conexion();
        }
        return instance;
    }

    /**
     * Each call replaces ws with a brand new socket, so all three handlers must be attached again
     * here.
     */
    void initWebSocket(){
        // A connection attempt gives up after 1000 ms, well inside the 3000 ms retry period of the
        // InitTask loop.
        WebSocketFactory factory = new WebSocketFactory().setConnectionTimeout(1000);

        try {
            // The divisas.url system property overrides the built-in default URL. If createSocket
            // throws IOException, the assignment never happens and ws keeps its previous socket.
            ws = factory.createSocket(System.getProperty("divisas.url", "ws://192.168.4.1:5100/alarmas"));
            ws.addListener(new WebSocketAdapter(){
                @Override
                public void onTextMessage(WebSocket websocket, String text) throws Exception {
                    // Received a text message.
                    Log.d("TAG", "onTextMessage: "+text);
                    decodeData(text);
                }
            });

            ws.addListener(new WebSocketAdapter(){
                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                    super.onConnected(websocket, headers);
                    // The All reply, parsed in decodeData, is what fills the mirrored fields.
                    // onConnect is called right after the request is queued, so listeners may run
                    // before that reply has been decoded.
                    ws.sendText("Request=All");
                    if (listeners.size() > 0) {
                        for (int i = 0; i < listeners.size(); i++)
                            listeners.get(i).onConnect();
                    }
                }
            });

            ws.addListener(new WebSocketAdapter(){
                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                    // Listeners get onDisconnect for both server-side and client-side closes;
                    // closedByServer is not passed on.
                    super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                    if (listeners.size() > 0) {
                        for (int i = 0; i < listeners.size(); i++)
                            listeners.get(i).onDisconnect();
                    }
                }
            });


            // Returns immediately, and the outcome is reported only through the handlers above.
            // The InitTask loop retries while the socket is not open.
            ws.connectAsynchronously();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("WSError", "createWebSocket: "+e.toString());
        }
    }

    /**
     * Each block tests its own prefix with no else. No current key is a prefix of another, so at
     * most one block matches a frame. A frame without "=" makes the parts[1] access throw
     * ArrayIndexOutOfBoundsException, and a non-numeric value makes Integer.parseInt throw
     * NumberFormatException; neither is caught here.
     */
    void decodeData(String data){

        //All=SSID,SSID_STA,IP,Gateway,Subnet,isConnect,tipo_display,efecto,brillo,compra,venta,velocidad_efecto,velocidad_mensaje,mostrar_compra,mostrar_venta,color_compra,color_venta,color_mensaje,color_fondo,power
        //Power=0 -- {0,1}

        if(data.startsWith("All")){
            // The first split isolates the list after "=", and the second split cuts it into 20
            // fields. A shorter list throws partway through, leaving earlier fields updated and no
            // listener notified. String.split drops trailing empty strings, so an empty last field
            // also shortens the array.
            String parts[] = data.split("=");
            parts = parts[1].split(",");
            SSID = parts[0];
            SSID_STA = parts[1];
            IP = parts[2];
            Gateway = parts[3];
            Subnet = parts[4];
            // Flags become true only for exactly "1"; any other text gives false.
            wifi_is_conected = parts[5].equals("1");
            tipo_display = Integer.parseInt(parts[6]);
            efecto = Integer.parseInt(parts[7]);
            brillo = Integer.parseInt(parts[8]);
            compra = Integer.parseInt(parts[9]);
            venta = Integer.parseInt(parts[10]);
            velocidad_efecto = Integer.parseInt(parts[11]);
            velocidad_mensaje = Integer.parseInt(parts[12]);
            mostrar_compra = parts[13].equals("1");
            mostrar_venta = parts[14].equals("1");
            color_compra = Integer.parseInt(parts[15]);
            color_venta = Integer.parseInt(parts[16]);
            color_mensaje = Integer.parseInt(parts[17]);
            color_fondo = Integer.parseInt(parts[18]);
            power = parts[19].equals("1");
            // Notifies with an empty message rather than a user-facing text.
            for(ConnectionListener l : listeners){
                l.onChangeData("");
            }
        }

        if(data.startsWith("Power")){
            String parts[] = data.split("=");
            // For example, "Power=1" sets power to true and sends the switched-on text, while
            // "Power=0" or any other value counts as off.
            power = parts[1].equals("1");
            String msn = "";
            if(power){
                msn = "Se ha encendido el equipo";
            }else{
                msn = "Se ha apagado el equipo";
            }
            if (listeners.size() > 0) {
                for (int i = 0; i < listeners.size(); i++)
                    listeners.get(i).onChangeData(msn);
            }
        }

        // Speed and brightness updates notify with an empty message, just as All does.
        if(data.startsWith("Velocidad_efecto")){
            String parts[] = data.split("=");
            velocidad_efecto = Integer.parseInt(parts[1]);
            for(ConnectionListener l : listeners){
                l.onChangeData("");
            }
        }

        if(data.startsWith("Velocidad_mensaje")){
            String parts[] = data.split("=");
            velocidad_mensaje = Integer.parseInt(parts[1]);
            for(ConnectionListener l : listeners){
                l.onChangeData("");
            }
        }

        if(data.startsWith("Brillo")){
            String parts[] = data.split("=");
            brillo = Integer.parseInt(parts[1]);
            if (listeners.size() > 0) {
                for (int i = 0; i < listeners.size(); i++)
                    listeners.get(i).onChangeData("");
            }
        }

        if(data.startsWith("Precio_compra")){
            String parts[] = data.split("=");
            compra = Integer.parseInt(parts[1]);
            for(ConnectionListener l : listeners){
                l.onChangeData("Se ha cambiado el precio de compra a "+compra);
            }
        }

        // For example, "Precio_venta=1250" sets venta to 1250 and sends a message ending in 1250.
        if(data.startsWith("Precio_venta")){
            String parts[] = data.split("=");
            venta = Integer.parseInt(parts[1]);
            for(ConnectionListener l : listeners){
                l.onChangeData("Se ha cambiado el precio de venta a "+venta);
            }
        }

        // Follows the same pattern as Power: "1" sets the flag, and anything else clears it, each
        // with its own message.
        if(data.startsWith("Mostrar_compra")){
            String parts[] = data.split("=");
            mostrar_compra = parts[1].equals("1");
            String msn = "";
            if(mostrar_compra){
                msn = "Mostrar compra";
            }else{
                msn = "No mostrar compra";
            }
            for(ConnectionListener l : listeners){
                l.onChangeData(msn);
            }
        }

        if(data.startsWith("Mostrar_venta")){
            String parts[] = data.split("=");
            mostrar_venta = parts[1].equals("1");
            String msn = "";
            if(mostrar_venta){
                msn = "Mostrar venta";
            }else{
                msn = "No mostrar venta";
            }
            for(ConnectionListener l : listeners){
                l.onChangeData(msn);
            }
        }

        if(data.startsWith("Efecto")){
            String parts[] = data.split("=");
            efecto = Integer.parseInt(parts[1]);
            for(ConnectionListener l : listeners){
                l.onChangeData("El tipo de efecto a cambiado.");
            }
        }

        // Colors are stored as the parsed int, with no range check; for example, "Color_fondo=255"
        // sets color_fondo to 255.
        if(data.startsWith("Color_compra")){
            String parts[] = data.split("=");
            color_compra = Integer.parseInt(parts[1]);
            for(ConnectionListener l : listeners){
                l.onChangeData("El color de compra ha cambiado");
            }
        }

        if(data.startsWith("Color_venta")){
            String parts[] = data.split("=");
            color_venta = Integer.parseInt(parts[1]);
            for(ConnectionListener l : listeners){
                l.onChangeData("El color de venta ha cambiado");
            }
        }

        if(data.startsWith("Color_mensaje")){
            String parts[] = data.split("=");
            color_mensaje = Integer.parseInt(parts[1]);
            for(ConnectionListener l : listeners){
                l.onChangeData("El color del mensaje ha cambiado");
            }
        }

        if(data.startsWith("Color_fondo")){
            String parts[] = data.split("=");
            color_fondo = Integer.parseInt(parts[1]);
            for(ConnectionListener l : listeners){
                l.onChangeData("El color de fondo a cambiado");
            }
        }

        if(data.startsWith("Network_event")){
            //Wifi_disconected_event
            String parts[] = data.split("=");
            // Only the Wifi_disconected_event value is replaced by a text and clears
            // wifi_is_conected. Any other event value is passed to listeners unchanged.
            String msn = parts[1];
            if(msn.equals("Wifi_disconected_event")){
                wifi_is_conected = false;
                msn = "Se ha perdido la conexi\u00f3n con el wifi.";
            }
            if (listeners.size() > 0) {
                for (int i = 0; i < listeners.size(); i++)
                    listeners.get(i).onChangeData(msn);
            }
        }

        if(data.startsWith("Wifi_conected_event")){
            //Wifi_conected_event=IP,Gateway,Subnet
            String parts[] = data.split("=");
            String msn = "";
            // Expects three comma-separated values. The message uses SSID_STA as last set by All
            // or Wifi_sta_changed_event, because this frame carries no SSID.
            parts = parts[1].split(",");
            wifi_is_conected = true;
            IP = parts[0];
            Gateway = parts[1];
            Subnet = parts[2];
            msn = "Se ha establecido la conexi\u00f3n con el wifi "+SSID_STA;
            if (listeners.size() > 0) {
                for (int i = 0; i < listeners.size(); i++)
                    listeners.get(i).onChangeData(msn);
            }
        }

        if(data.startsWith("Wifi_sta_changed_event")){
            //Wifi_sta_changed_event=SSID,IP,Gateway,Subnet
            String parts[] = data.split("=");
            String msn = "";
            parts = parts[1].split(",");
            SSID_STA = parts[0];
            IP = parts[1];
            Gateway = parts[2];
            Subnet = parts[3];
            // Changing the station network clears the connected flag, and a later
            // Wifi_conected_event sets it back to true.
            wifi_is_conected = false;
            msn = "El wifi ha cambiado a "+SSID_STA;
            if (listeners.size() > 0) {
                for (int i = 0; i < listeners.size(); i++)
                    listeners.get(i).onChangeData(msn);
            }
        }

        if(data.startsWith("Wifi_ap_changed_event")){
            //Wifi_ap_changed_event=SSID
            String parts[] = data.split("=");
            String msn = "";
            // Takes only the text between the first and any second "=", so an SSID containing "="
            // is cut at that point.
            SSID = parts[1];
            msn = "EL nombre del WiFi Acces Point a cambiado a "+SSID;
            if (listeners.size() > 0) {
                for (int i = 0; i < listeners.size(); i++)
                    listeners.get(i).onChangeData(msn);
            }
        }

    }


    /**
     * Implementations are called from the socket handlers and from decodeData, so they run on
     * whatever thread delivers socket events, which is not necessarily the UI thread.
     */
    public interface ConnectionListener{
        void onDisconnect();
        void onConnect();
        void onChangeData(String msn);
    }

    /**
     * Listeners are not checked for duplicates. A listener added twice gets every callback twice.
     */
    public void setConnectionListener(Conexion.ConnectionListener listener){
        listeners.add(listener);
    }

    /**
     * Removes only the first occurrence, so a listener added twice stays registered once.
     */
    public void removeConnectionListener(Conexion.ConnectionListener listener){
        listeners.remove(listener);
    }
    
}
