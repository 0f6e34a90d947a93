/*
 * Shows an OK and Cancel confirmation from the enable-log layout and returns the choice as
 * RESULT_OK or RESULT_CANCELED, finishing on either tap.
 */
package com.pelvaro.citrixvpn;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;

import com.pelvaro.CitrixVPN.R;

public class Transparent_EnableLog_Activity extends Activity {

    TableRow okRow;
    TableRow cancelRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent_enable_log);

        okRow = findViewById(R.id.trOK);
        cancelRow = findViewById(R.id.trCancel);

        okRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each row sets the result before finish, so the caller receives it in its result
                // callback. Leaving the screen without tapping a row returns Android's default
                // result, RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }
        });

        cancelRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
