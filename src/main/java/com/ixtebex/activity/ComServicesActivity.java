/*
 * Lists the services for one entry whose numeric id arrives as the string extra "comid". The id is
 * parsed and passed to a list adapter built with the application context.
 */
package com.ixtebex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.ixtebex.R;
import com.ixtebex.adapter.ComServicesListAdapter;

public class ComServicesActivity extends Activity {
    private ListView servicelist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comservices);
        showComServices();
    }

    public void showComServices() {
        // A missing or non-numeric extra makes parseInt throw a NumberFormatException, because
        // getStringExtra returns null when the extra is absent.
        int comid = Integer.parseInt(getIntent().getStringExtra("comid"));
        servicelist = (ListView) findViewById(R.id.com_serve_list);
        ComServicesListAdapter csAdapter = new ComServicesListAdapter(getApplicationContext(), comid);
        servicelist.setAdapter(csAdapter);
    }
}
