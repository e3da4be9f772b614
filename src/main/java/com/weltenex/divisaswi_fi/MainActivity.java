/*
 * Hosts the price screen and the settings screen as two tabs over a ViewPager, and tints a status
 * icon green or red by connection state. onCreate starts the Conexion instance's task and links
 * tabs and pager both ways. It then registers a connection listener that recolours the icon, and
 * opens the websocket only after that. The info button opens InfoActivity, and onDestroy
 * unregisters the listener.
 */
package com.weltenex.divisaswi_fi;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class MainActivity extends AppCompatActivity {

    Conexion con;
    Conexion.ConnectionListener listener;
    ViewPager viewPager;
    int colorR = 154, colorG = 174, colorB = 224;
    /**
     * Light blue tint for unselected tab icons; the selected tab's icon is tinted white.
     */
    int unSelectTab = Color.rgb(colorR,colorG,colorB);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
        con = Conexion.getInstance();
        con.InitTask();
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        ImageButton btnInfo = findViewById(R.id.btnInfo);
        ImageView imgCon = findViewById(R.id.imgCon);
        // Green only when a socket already exists and is open; otherwise the icon keeps its layout
        // colour until a connect or disconnect callback tints it.
        if(con.ws != null) {
            if(con.ws.isOpen()) {
                imgCon.setColorFilter(Color.GREEN);
            }
        }
        //Añadir color y íconos a los tabs
        tabLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_divisas);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_ajustes);
        // Tab 0 starts white because the pager opens on page 0.
        tabLayout.getTabAt(0).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(1).getIcon().setColorFilter(unSelectTab, PorterDuff.Mode.SRC_IN);

        //Inicializar el viewpager
        viewPager = findViewById(R.id.viewPager);
        PagerAdapter pagerAdapter = new PagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(pagerAdapter);
        // resaltar el tab al que corresponda el viewPager
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Añadir eventos de seleccionar el tab
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                tab.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getIcon().setColorFilter(unSelectTab, PorterDuff.Mode.SRC_IN);
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
            // Boton de informacion
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, InfoActivity.class);
                startActivity(intent);

            }
        });
        con.setConnectionListener(listener = new Conexion.ConnectionListener() {
            @Override
            public void onConnect() {
                imgCon.setColorFilter(Color.GREEN);
            }

            @Override
            public void onChangeData(String data) {

            }

            @Override
            public void onDisconnect() {
                imgCon.setColorFilter(Color.RED);
            }
        });
        // Connects once the listener is there to see it; the fragments find ws set when their views
        // are made.
        con.initWebSocket();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops connection callbacks from reaching this activity's icon after it is destroyed.
        con.removeConnectionListener(listener);
    }
}
