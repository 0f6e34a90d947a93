package com.pelvaro.citrixvpn;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.text.DateFormat;
import java.util.List;

/**
 * Rows of ListActivity's certificate list: issuer label, subject and expiry of each SessionData,
 * checked when it is the selected certificate. Shows the list it is given, so the activity's
 * changes to it appear on notifyDataSetChanged.
 */
public class CertAdapter extends ArrayAdapter<SessionData> {

    public CertAdapter(Context context, List<SessionData> certEntries) {
        super(context, 0, certEntries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) convertView;
        if (row == null) {
            row = new CheckedTextView(getContext());
            row.setCheckMarkDrawable(android.R.drawable.btn_radio);
            row.setPadding(24, 16, 24, 16);
        }
        SessionData cert = getItem(position);
        String expiry = cert.getExpiryDate() == null ? "" : DateFormat.getDateInstance().format(cert.getExpiryDate());
        row.setText(cert.getUsername() + "\n" + cert.getServerUrl() + "\n" + expiry);
        row.setChecked(cert.isEnabled());
        return row;
    }
}
