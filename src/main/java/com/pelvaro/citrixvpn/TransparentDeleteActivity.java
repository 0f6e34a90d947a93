/*
 * Shows delete and cancel rows and returns a fixed result code to the caller: 101 for delete and
 * 102 for cancel. The activity finishes right after either tap.
 */
package com.pelvaro.citrixvpn;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;

import com.pelvaro.CitrixVPN.R;

public class TransparentDeleteActivity extends Activity {

    /**
     * The caller can tell delete from cancel only by this code.
     */
    private void onDeleteClicked(View v) {
        setResult(101);
        finish();
    }

    private void onCancelClicked(View v) {
        setResult(102);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent_delete);

        TableRow deleteRow = findViewById(R.id.trDelConnection);
        TableRow cancelRow = findViewById(R.id.trDelCancel);

        deleteRow.setOnClickListener(v -> onDeleteClicked(v));
        cancelRow.setOnClickListener(v -> onCancelClicked(v));
    }
}
