/*
 * Only wiring: the click starts SettingsActivity through an explicit intent, and the tests reach
 * the settings screen solely by performing this click.
 */
package com.dorvevio.aman.womenssafety;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Main menu and start of the app: its one button opens the settings screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No flags or extras are set; the tests read this intent's component class name to
                // build SettingsActivity from it.
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
    }
}
