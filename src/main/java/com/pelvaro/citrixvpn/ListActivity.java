package com.pelvaro.citrixvpn;

import app.util.VpnUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.view.ContextThemeWrapper;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.worx.sdk.CtxLog;

import java.lang.ref.WeakReference;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists client certificate aliases from the system KeyChain, lets the user pick one and hands the
 * list, the chosen alias and its issuer label back to the caller as the activity result.
 */
public class ListActivity extends Activity implements KeyChainAliasCallback {

  private static final String TAG = ListActivity.class.getSimpleName();
  private ListView listView;

  private CertAdapter adapter;
  private List aliases;
  private String selectedAlias = "";
  private String certOption = "";
  private int selectedIndex = -1;
  private ArrayList certEntries;

  /**
   * Grows the button's touch area by 20 px above and below and 40 px to the right, in the parent's
   * coordinates, so it must run after layout. setTouchDelegate replaces any delegate the parent
   * already has.
   */
  private static void expandCancelHitArea(Button selection, View parent) {
    Rect r = new Rect();
    selection.getHitRect(r);
    // Extend the Rect
    r.top -= 20;
    r.right += 40;
    r.bottom += 20;
    // Set the TouchDelegate to the parent view.
    parent.setTouchDelegate(new TouchDelegate(r, selection));
  }

  private static void expandSaveHitArea(Button selection, View parent) {
    Rect r = new Rect();
    selection.getHitRect(r);
    // Extend the Rect
    r.top -= 20;
    r.right += 40;
    r.bottom += 20;
    // Set the TouchDelegate to the parent view.
    parent.setTouchDelegate(new TouchDelegate(r, selection));
  }

  /**
   * action for Cancel button.
   *
   * @param view <code>View</code> that was clicked to trigger the action.
   */
  private void onCancelClicked(View view) {
    CtxLog.g(TAG, "Cancelled"); // $NON-NLS-1$
    setResult(RESULT_CANCELED);
    finish();
  }

  /**
   * action for save button.
   *
   * @param view <code>View</code> that was clicked to trigger the action.
   */
  private void onSaveClicked(View view) {
    CtxLog.g(TAG, "Button Save"); // $NON-NLS-1$
    final Intent intent = new Intent("com.citrixvpn.ADD_VPN_CONNECTION");
    // Returns every alias still listed, including ones imported here, so the caller can keep the
    // whole set.
    intent.putStringArrayListExtra("com.citrixvpn.CERT_ALIAS", (ArrayList) aliases);
    intent.putExtra("com.citrixvpn.CERT_OPTION", certOption);
    intent.putExtra("com.citrixvpn.SEL_CERT_ALIAS", selectedAlias);

    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  /**
   * Action that will be taken when user click any list item.
   *
   * @param parent   - <code>AdapterView</code> The AdapterView where the click happened.
   * @param view     - <code>View</code> The view within the AdapterView that was clicked.
   * @param position - <code>int</code> The position of the view in the list.
   * @param id       - <code>long</code> The row id of the item that was clicked.
   */
  private void onItemClick(AdapterView parent, View view, int position, long id) {
    // Tapping the row that is already selected changes nothing. On the first tap selectedIndex is
    // -1, and AdapterView.getItemAtPosition returns null for a negative position, hence the null
    // check.
    if (position != selectedIndex) {
      SessionData cc = (SessionData) listView.getItemAtPosition(selectedIndex);
      if (cc != null) {
        cc.setEnabled(false);
      }

      selectedIndex = position;
      cc = (SessionData) listView.getItemAtPosition(selectedIndex);
      cc.setEnabled(true);

      // Rows and aliases are matched by index; publishCertDetails keeps the two lists aligned.
      selectedAlias = (String) aliases.get(position);
      // The stored option is the row's issuer label, which the fetch task compares against to
      // re-mark the selection on reload.
      setCertOption(cc.getUsername());

      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Removes from both lists at the same index so they stay aligned. If the selected row is removed
   * and others remain, selection moves to the first row; a row removed above it moves it up one.
   */
  private void removeCertAt(int position, DialogInterface dialog, int which) {
    certEntries.remove(position);
    aliases.remove(position);

    if (selectedIndex == position && !aliases.isEmpty()) {
      SessionData cc = (SessionData) listView.getItemAtPosition(0);
      cc.setEnabled(true);

      selectedAlias = (String) aliases.get(0);
      setCertOption(cc.getUsername());

      selectedIndex = 0;
    } else if (position < selectedIndex) {
      selectedIndex--;
    } else if (selectedIndex == position) {
      selectedIndex = -1;
      selectedAlias = "";
      setCertOption("");
    }

    adapter.notifyDataSetChanged();
  }

  /**
   * Returning true consumes the long press, so the row's click handler does not also fire.
   */
  private boolean onItemLongClick(
      AdapterView parent, View view, int position, long id) {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(
        new ContextThemeWrapper(this, R.style.AppToolbarDialog));

    // The callback ignores which entry was picked, so any choice removes the row at this position.
    alertDialog.setItems(R.array.removeItem, (dialog, which) -> removeCertAt(position, dialog, which));

    AlertDialog alert = alertDialog.create();
    alert.show();

    return true;
  }

  private void loadCertDetails(List aliasLst) {
    try {
      CertDetailsTask fetchCertTask = new CertDetailsTask(this, aliasLst, true);
      fetchCertTask.execute(new Void[0]);
    } catch (Exception e) {
      CtxLog.k(TAG, "Exception while adding cert details to list view", e);
    }
  }

  private void setupList() {
    listView = (ListView) findViewById(R.id.custom_list1);
    adapter = new CertAdapter(this, certEntries);
    listView.setAdapter(adapter);

    listView.setOnItemClickListener(
        (parent, view, position, id) -> onItemClick(parent, view, position, id));
    listView.setOnItemLongClickListener(
        (parent, view, position, id) -> onItemLongClick(parent, view, position, id));

  }

  private void setCertOption(String certOption) {
    this.certOption = certOption;
  }

  /**
   * AsyncTask.execute must be called on the UI thread. runOnUiThread runs the task at once when
   * already on it, as in onCreate.
   */
  private void postLoadCertDetails(List aliasList) {
    runOnUiThread(() -> loadCertDetails(aliasList));
  }

  /**
   * @param alias - Chosen alias string.
   */
  @Override
  public void alias(String alias) {

    // A null alias means the picker was dismissed without a choice. An alias already listed is
    // ignored, so aliases holds no duplicates.
    runOnUiThread(() -> {
      if (alias != null && !aliases.contains(alias)) {
        aliases.add(alias);
        // Reloads every alias, not only the new one, because the task clears the displayed entries
        // before refilling them.
        postLoadCertDetails(aliases);
      }
    });
  }

  /**
   * Import button.
   *
   * @param view <code>View</code> that was clicked to trigger the action.
   */
  public void doImport(View view) {
    CtxLog.g(TAG, "doImport " + certEntries.size());
    startCredentialImport();
  }

  /**
   * Call Import from Credentials Store API dialog.
   */
  void startCredentialImport() {
    CtxLog.g(TAG, "Import from Credential Storage Selected");
    KeyChain.choosePrivateKeyAlias(this, this, new String[0], null, null, -1, null);
    CtxLog.g(TAG, "Import from Credential Storage End");
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    setResult(RESULT_CANCELED);
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_list);

    final Bundle extras = getIntent().getExtras();

    // Must exist before postLoadCertDetails: from onCreate the task's onPreExecute runs
    // synchronously inside execute and clears this list.
    certEntries = new ArrayList();

    if (extras != null) {
      aliases = extras.getStringArrayList("com.citrixvpn.CERT_ALIAS");
      certOption = extras.getString("com.citrixvpn.CERT_OPTION", "");

      if (aliases == null) {
        aliases = new ArrayList();
      }

      postLoadCertDetails(aliases);
    }

    setupList();

    /* Cancel button */
    Button selection = (Button) findViewById(R.id.buttonCancel);
    View parent = (View) selection.getParent();
    // Posted so the button's hit rect is read after layout. Before layout it has no size.
    parent.post(() -> expandCancelHitArea(selection, parent));

    selection.setOnClickListener(view -> onCancelClicked(view));

    /* Save button */
    Button saveSelection = (Button) findViewById(R.id.buttonSave);

    View saveParent = (View) saveSelection.getParent();
    saveParent.post(() -> expandSaveHitArea(saveSelection, saveParent));

    saveSelection.setOnClickListener(view -> onSaveClicked(view));
  }

  @Override
  protected void onResume() {
    super.onResume();
    adapter.notifyDataSetChanged();
  }

  /**
   * Static, holding the activity only weakly, so a pending fetch does not keep a finished activity
   * alive. A task instance can execute only once, so each load creates a new one.
   */
  private static class CertDetailsTask extends AsyncTask {
    private final WeakReference activityRef;
    private final boolean selectedOnly; //Whether the cert matching the current option is marked as selected
    private final List aliases;
    private final ArrayList certDetails = new ArrayList();
    private final List failedAliases = new ArrayList(); //Aliases for which fetch failed
    private int selectedPosition = -1;

    CertDetailsTask(ListActivity activity, List list, boolean singleOnly) {
      activityRef = new WeakReference(activity);
      this.aliases = new ArrayList(list);
      this.selectedOnly = singleOnly;
    }

    protected Void fetchCertDetails(Void... voids) {
      ListActivity listActivity = (ListActivity) activityRef.get();
      if (listActivity == null) {
        return null;
      }

      for (String alias : (List<String>) aliases) {
        SessionData cc = new SessionData();
        cc.setEnabled(false);
        try {
          // Blocking KeyChain call, allowed here because this runs on the background thread.
          X509Certificate[] certificateChain = KeyChain.getCertificateChain(listActivity, alias);
          if (certificateChain != null && certificateChain.length > 0) {
            // Row label is the CertIssuer string plus the issuer common name, e.g. label "Issuer:
            // " and CN "CA1" give "Issuer: CA1". This is the value stored as certOption.
            cc.setUsername(listActivity.getString(R.string.CertIssuer)
                + VpnUtils.getIssuerCommonName(certificateChain[0]));
            cc.setServerUrl(VpnUtils.getSubjectCommonName(certificateChain[0]));
            cc.setExpiryDate(certificateChain[0].getNotAfter());

            // The alias picked on this screen wins. Before any pick, matching is by issuer label,
            // so only the first cert from that issuer is enabled and becomes the selected position.
            String pickedAlias = ListActivity.getSelectedAlias(listActivity);
            if (selectedOnly && selectedPosition == -1 && (pickedAlias.isEmpty()
                ? cc.getUsername().equals(ListActivity.getCertOption(listActivity))
                : alias.equals(pickedAlias))) {
              //enable only selected cert
              cc.setEnabled(true);
              // Index within certDetails. Failed aliases never enter it and are removed from
              // aliases on publish, so it is also the list position.
              selectedPosition = certDetails.size();
            }
            certDetails.add(cc);
          } else {
            failedAliases.add(alias);
          }
        } catch (InterruptedException e) {
          CtxLog.q(TAG, "Thread got interrupted while fetching cert details", e);
          // Restores the interrupt status for the thread running the task.
          Thread.currentThread().interrupt();
        } catch (Exception e) {
          CtxLog.k(TAG, "Exception while fetching cert details from OS: " + alias, e);
          failedAliases.add(alias);
        }
      }

      return null;
    }

    protected void publishCertDetails(Void result) {
      ListActivity listActivity = (ListActivity) activityRef.get();
      if (listActivity != null) {

        if (selectedPosition != -1) {
          setSelectedIndex(listActivity, selectedPosition);
        }

        // Appends to the list cleared in onPreExecute, so the result replaces the previous
        // contents.
        ListActivity.getCertEntries(listActivity).addAll(certDetails);
        // Drops aliases whose chain could not be read, so aliases stays index-aligned with the
        // displayed entries.
        ListActivity.getAliases(listActivity).removeAll(failedAliases);
        getAdapter(listActivity).notifyDataSetChanged();
      }
    }

    // Background task -> Fetches CertDetails from OS
    @Override
    protected Object doInBackground(Object[] params) {
      return fetchCertDetails((Void[]) params);
    }

    // UI Thread Post fetch -> Adds Fetched cert details to List View
    @Override
    protected void onPostExecute(Object result) {
      publishCertDetails((Void) result);
    }

    @Override
    protected void onPreExecute() {
      ListActivity listActivity = (ListActivity) activityRef.get();
      // Runs on the thread that called execute, before the background fetch.
      ListActivity.getCertEntries(listActivity).clear();
    }
  }

  /**
   * Static accessors let the static task reach the activity's fields through its weak reference.
   */
  static CertAdapter getAdapter(ListActivity activity) {
    return activity.adapter;
  }

  static List getAliases(ListActivity activity) {
    return activity.aliases;
  }

  static ArrayList getCertEntries(ListActivity activity) {
    return activity.certEntries;
  }

  static String getCertOption(ListActivity activity) {
    return activity.certOption;
  }

  static String getSelectedAlias(ListActivity activity) {
    return activity.selectedAlias;
  }

  static void setSelectedIndex(ListActivity activity, int selectedIndex) {
    activity.selectedIndex = selectedIndex;
  }

  static String getTag() {
    return TAG;
  }
}
