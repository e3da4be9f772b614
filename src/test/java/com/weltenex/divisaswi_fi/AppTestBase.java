/*
 * Resets Conexion's static instance by reflection, then builds MainActivity through create, start
 * and resume. Each test therefore begins with a new connection object and a new screen. The
 * helpers find views on that activity, read their text, check the connection icon's tint and poll
 * the main looper until a condition holds.
 */
package com.weltenex.divisaswi_fi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity, the launcher, as Robolectric starts it, with a new Conexion each time. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    Conexion con;

    void startApp() throws Exception {
        Field instance = Conexion.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A static field takes null as its target object; this clears the singleton before the
        // activity starts.
        instance.set(null, null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Read after setup, so it is the instance the activity's screens are using.
        con = Conexion.getInstance();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms give the five-second limit. Each idle runs the main-thread posts
        // that socket callbacks have made since the last round.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    boolean imgConIs(int color) {
        ImageView imgCon = view(R.id.imgCon);
        // Compares a freshly built SRC_ATOP filter with the icon's filter. PorterDuffColorFilter
        // equality checks the color and the mode.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP).equals(imgCon.getColorFilter());
    }
}
