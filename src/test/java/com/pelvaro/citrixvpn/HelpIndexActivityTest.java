package com.pelvaro.citrixvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.pelvaro.CitrixVPN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// A plain Application until VpnApplication compiles.
@Config(application = android.app.Application.class)
public class HelpIndexActivityTest {
    @Test
    public void topicShowsItsTextAndBackCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpIndexActivity.class)
                .putExtra("HELP_INDEX", 12);
        ActivityController<HelpIndexActivity> controller = Robolectric.buildActivity(HelpIndexActivity.class, intent).setup();
        HelpIndexActivity activity = controller.get();
        TextView content = activity.findViewById(R.id.tvHelpContent);
        assertEquals(activity.getString(R.string.help_respond_to_push_notification), content.getText().toString());
        activity.findViewById(R.id.helpIndexButtonBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
