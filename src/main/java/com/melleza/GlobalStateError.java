package com.melleza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import app.data2.LayoutIds;
import app.data2.ViewIds;

/**
 * Shown when a screen needs the current patient and none is set (the process was restarted):
 * says so and starts the app again from its launcher.
 */
public class GlobalStateError extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.global_state_error);
        Button restart = findViewById(ViewIds.restartButton);
        restart.setOnClickListener(v -> {
            Intent intent = new Intent(this, CheckPurchase.class);
            // Clearing the task drops the screens that lost their patient, so the launcher starts
            // from an empty stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
    }
}
