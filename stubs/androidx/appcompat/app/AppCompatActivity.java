// Stands in for androidx.appcompat.app.AppCompatActivity (AndroidX appcompat): a fragment activity whose action bar can be a Toolbar.
package androidx.appcompat.app;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar frameworkBar = getActionBar();
        return frameworkBar == null ? null : new ActionBar(frameworkBar);
    }
}
