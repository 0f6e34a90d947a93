// Stands in for androidx.activity.ComponentActivity (AndroidX activity): an activity that hands activity results (and permission
// request results) to registered callbacks.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;

public class ComponentActivity extends Activity {
    private final SparseArray<Object[]> registered = new SparseArray<>();
    private int nextRequestCode = 0xF000;

    /**
     * Unlike AndroidX, registering after the activity has started is not refused here, and a
     * contract's synchronous result is never checked.
     */
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            final ActivityResultContract<I, O> contract, final ActivityResultCallback<O> callback) {
        final int requestCode = nextRequestCode++;
        registered.put(requestCode, new Object[] {contract, callback});
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                Intent intent = contract.createIntent(ComponentActivity.this, input);
                if (RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                    requestPermissions(intent.getStringArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS), requestCode);
                    return;
                }
                // An IntentSender request also goes out as a plain activity start, whereas
                // AndroidX sends it with startIntentSenderForResult.
                startActivityForResult(intent, requestCode);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Object[] entry = registered.get(requestCode);
        if (entry != null) {
            Object result = ((ActivityResultContract<Object, Object>) entry[0]).parseResult(resultCode, data);
            ((ActivityResultCallback<Object>) entry[1]).onActivityResult(result);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        onActivityResult(requestCode, RESULT_OK, new Intent().putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, permissions)
                .putExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, grantResults));
    }
}
