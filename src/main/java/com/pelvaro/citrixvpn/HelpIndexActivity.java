/*
 * Shows one help topic's text below a custom title bar, with a back button that finishes the
 * activity. The HELP_INDEX extra, sent by HelpActivity, selects the string resource through a
 * switch; a missing or unknown number leaves the text view as inflated.
 */
package com.pelvaro.citrixvpn;

import android.app.Activity;
import android.graphics.Rect;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.TouchDelegate;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelvaro.CitrixVPN.R;

/**
 * Activity class for displaying the help content of a selected topic.
 */
public class HelpIndexActivity extends Activity {

    /**
     * Expand the touch area of a back button
     * @param backButton   Back button to expand
     * @param buttonParent Parent of the back button
     */
    private static void expandTouchArea(Button backButton, View buttonParent) {
        // Grows the hit rectangle, in parent coordinates, by 20 px up and down and 40 px to the
        // right, leaving the left edge unchanged.
        final Rect r = new Rect();
        backButton.getHitRect(r);
        r.top -= 20;
        r.right += 40;
        r.bottom += 20;
        buttonParent.setTouchDelegate(new TouchDelegate(r, backButton));
    }

    /**
     * onClick function of Back button
     * @param ignored clicked view
     */
    private void onBackClicked(View ignored) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, and setFeatureInt must
        // come after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_help_index);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.helpindextitlebar);

        final Button backButton = findViewById(R.id.helpIndexButtonBack);
        //to expand the touch area of the button.
        final View buttonParent = (View) backButton.getParent();
        // Posted so the hit rectangle is taken after layout, when the button has its real size and
        // position.
        buttonParent.post(() -> expandTouchArea(backButton, buttonParent));
        backButton.setOnClickListener(this::onBackClicked); //onclick of back button
        final TextView helpContent = findViewById(R.id.tvHelpContent);

        // Without extras no text is set, so the layout's own content stays.
        final BaseBundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getInt returns 0 for a missing key, and 0 has no case. HelpActivity never sends 11,
            // and case order does not matter.
            switch (bundle.getInt("HELP_INDEX")) {
                case 1:
                    helpContent.setText(R.string.createConn);
                    break;
                case 2:
                    helpContent.setText(R.string.openConn);
                    break;
                case 3:
                    helpContent.setText(R.string.closeConn);
                    break;
                case 4:
                    helpContent.setText(R.string.manageConn);
                    break;
                case 5:
                    helpContent.setText(R.string.viewStats);
                    break;
                case 6:
                    helpContent.setText(R.string.sendLogs);
                    break;
                case 7:
                    helpContent.setText(R.string.settingsHelp);
                    break;
                case 8:
                    helpContent.setText(R.string.help_generate_totp_secret);
                    break;
                case 9:
                    helpContent.setText(R.string.help_add_totp_token);
                    break;
                case 10:
                    helpContent.setText(R.string.help_register_for_push_notification);
                    break;
                case 11:
                    helpContent.setText(R.string.help_automatically_create_vpn_profile);
                    break;
                case 13:
                    helpContent.setText(R.string.help_autofill_totp_token);
                    break;
                case 12:
                    helpContent.setText(R.string.help_respond_to_push_notification);
                    break;
            }
        }
    }
}
