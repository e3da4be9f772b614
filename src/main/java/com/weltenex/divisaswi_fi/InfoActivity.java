package com.weltenex.divisaswi_fi;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and what it does; MainActivity's btnInfo opens it.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
    }
}
