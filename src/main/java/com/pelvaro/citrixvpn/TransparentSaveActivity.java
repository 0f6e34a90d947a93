/*
 * Offers save-and-connect, save and cancel rows. Each row sets a fixed result code (10, 11 or 12)
 * and finishes, so the launching activity decides what to do from the code alone.
 */
package com.pelvaro.citrixvpn;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;

import com.pelvaro.CitrixVPN.R;

public class TransparentSaveActivity extends Activity {

    TableRow saveAndConnectRow;
    TableRow saveRow;
    TableRow cancelRow;

    private void onSaveAndConnectClicked(View v) {
        setResult(10);
        finish();
    }

    private void onSaveClicked(View v) {
        setResult(11);
        finish();
    }

    private void onCancelClicked(View v) {
        setResult(12);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent_save);

        saveAndConnectRow = findViewById(R.id.trSaveAndConnect);

        // Save-and-connect is offered only while no VPN connection is active, and its visibility
        // is decided once, at creation.
        if (!VpnManager.getInstance().isConnected()) {
            saveAndConnectRow.setVisibility(View.VISIBLE);
        } else {
            saveAndConnectRow.setVisibility(View.GONE);
        }

        saveRow = findViewById(R.id.trSave);
        cancelRow = findViewById(R.id.trCancel);

        // The listener is attached even when the row is GONE; a hidden row receives no taps, so
        // the listener then has no effect.
        saveAndConnectRow.setOnClickListener(v -> onSaveAndConnectClicked(v));
        saveRow.setOnClickListener(v -> onSaveClicked(v));
        cancelRow.setOnClickListener(v -> onCancelClicked(v));
    }
}
