/*
 * Builds Conexion directly, with no socket and no views, and feeds lines to decodeData. The first
 * test maps each position of an All line to its field. The second checks that a flag is true only
 * for "1", and that each line passes the expected message to the listener. The messages are
 * collected in order in a list, so one comparison checks both their text and their sequence.
 */
package com.weltenex.divisaswi_fi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules of the board's lines, as Conexion decodes them. */
public class ConexionTest {

    @Test
    public void allLineFillsTheFieldsInItsOrder() {
        Conexion con = new Conexion();
        // Twenty fields: five network strings, then the Wi-Fi flag, nine numbers, two show flags,
        // four colors and the power flag.
        con.decodeData("All=Ap,Sta,10.0.0.2,10.0.0.1,255.255.255.0,1,2,3,4,5,6,7,8,1,0,9,10,11,12,1");
        assertEquals("Ap Sta 10.0.0.2 10.0.0.1 255.255.255.0",
                String.join(" ", con.SSID, con.SSID_STA, con.IP, con.Gateway, con.Subnet));
        assertEquals("2 3 4 5 6 7 8 9 10 11 12", con.tipo_display + " " + con.efecto + " " + con.brillo + " "
                + con.compra + " " + con.venta + " " + con.velocidad_efecto + " " + con.velocidad_mensaje + " "
                + con.color_compra + " " + con.color_venta + " " + con.color_mensaje + " " + con.color_fondo);
        assertTrue(con.wifi_is_conected && con.mostrar_compra && con.power);
        assertFalse(con.mostrar_venta);
    }

    @Test
    public void onlyOneIsTrueAndEachLineTellsItsMessage() {
        Conexion con = new Conexion();
        List<String> messages = new ArrayList<>();
        con.setConnectionListener(new Conexion.ConnectionListener() {
            public void onDisconnect() {
            }

            public void onConnect() {
            }

            public void onChangeData(String msn) {
                messages.add(msn);
            }
        });
        // "true", "2", "yes" and "on" in the four flag positions must all read as false.
        con.decodeData("All=Ap,Sta,10.0.0.2,10.0.0.1,255.255.255.0,true,2,3,4,5,6,7,8,2,yes,9,10,11,12,on");
        assertFalse(con.wifi_is_conected || con.mostrar_compra || con.mostrar_venta || con.power);
        con.decodeData("Power=1");
        // "true" is not "1", so the sell price is hidden and the message says so.
        con.decodeData("Mostrar_venta=true");
        // An unknown network event passes its own name to the listener.
        con.decodeData("Network_event=Otro_evento");
        // The message names SSID_STA, "Sta", from the earlier All line.
        con.decodeData("Wifi_conected_event=10.0.0.3,10.0.0.1,255.255.255.0");
        // The leading empty entry is what the All line reports.
        assertEquals("[, Se ha encendido el equipo, No mostrar venta, Otro_evento, "
                + "Se ha establecido la conexi\u00f3n con el wifi Sta]", messages.toString());
        assertTrue(con.power && con.wifi_is_conected);
    }
}
