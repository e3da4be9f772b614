/*
 * Before each test, starts MainActivity through AppTestBase with no board server running. The
 * tests then check the tabs and pager, the Divisas defaults, listener cleanup, the settings page
 * after a decoded All line, the sync between pager and tabs, and the info screen.
 */
package com.weltenex.divisaswi_fi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import boardstub.Board;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The app starts with both tabs, the settings page and the info screen, whatever the board does. */
public class AppTest extends AppTestBase {

    @Before
    public void start() throws Exception {
        startApp();
    }

    @Test
    public void startsWithBothTabsOnTheDivisasPage() {
        TabLayout tabs = view(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertNotNull(tabs.getTabAt(0).getIcon());
        assertNotNull(tabs.getTabAt(1).getIcon());
        assertEquals(0, ((ViewPager) view(R.id.viewPager)).getCurrentItem());
        // Each price digit has its own picker, so the maximum value is 9.
        assertEquals(9, ((NumberPicker) view(R.id.venta4)).getMaxValue());
        assertEquals("Enviar compra", text(R.id.btnEnviarCompra));
    }

    @Test
    public void divisasPageMadeBeforeAnySocketStartsWithItsButtonsOff() {
        // With no socket, a Divisas page built on its own is expected to keep its send button
        // disabled.
        con.ws = null;
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        // commitNow creates the fragment's view synchronously, so the button exists for the
        // assertion that follows.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DivisasFragment()).commitNow();
        assertFalse(host.findViewById(R.id.btnEnviarCompra).isEnabled());
    }

    @Test
    public void recreatedOrClosedScreensLeaveNoListenerBehind() {
        controller.recreate();
        // After recreation, exactly three listeners are expected. Destroying the activity must
        // bring that count to zero, which shows that each screen removes its own listener.
        assertEquals(3, con.listeners.size());
        controller.pause().stop().destroy();
        assertEquals(0, con.listeners.size());
    }

    @Test
    public void settingsTabShowsTheDecodedState() {
        // PLAIN's first field is the SSID "Divisas" and its ninth is Brillo, 5.
        con.decodeData(Board.PLAIN);
        ((TabLayout) view(R.id.tabLayout)).getTabAt(1).select();
        // Runs the queued main-thread work, so the settings page is built and its labels are
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) view(R.id.viewPager)).getCurrentItem());
        assertEquals("WiFi Access Point: Divisas", text(R.id.txtSSID));
        assertEquals("Brillo: 5", text(R.id.txtBrillo));
    }

    @Test
    public void swipingThePagerSelectsItsTab() {
        ((ViewPager) view(R.id.viewPager)).setCurrentItem(1);
        assertEquals(1, ((TabLayout) view(R.id.tabLayout)).getSelectedTabPosition());
    }

    @Test
    public void infoButtonOpensTheInfoScreen() {
        view(R.id.btnInfo).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        // The content view's first child is the layout root; its first two children are the title
        // and the text.
        ViewGroup page = (ViewGroup) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(info.getString(R.string.app_name), ((TextView) page.getChildAt(0)).getText().toString());
        assertEquals(info.getString(R.string.info_text), ((TextView) page.getChildAt(1)).getText().toString());
    }
}
