/*
 * Hosts ShareOptionsFragment for one share id taken from the launching intent, and finishes when
 * the fragment reports cancel.
 */
package com.fenrilix.clouddrive.ui.folders.options;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fenrilix.clouddrive.R;

public class ShareOptionsActivity extends AppCompatActivity implements ShareOptionsFragment.ShareOptionsFragmentListener {

    public static Intent createIntent(Context context, String shareId) {
        Intent intent = new Intent(context, ShareOptionsActivity.class);
        // "shareId" is the same string as ShareOptionsFragment.EXTRA_SHARE_ID.
        intent.putExtra("shareId", shareId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);

        // Added only on first creation, because on recreation the restored fragment is already in
        // the container.
        if (savedInstanceState == null) {
            String shareId = getIntent().getStringExtra("shareId");
            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, ShareOptionsFragment.newInstance(shareId))
                .commit();
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

}
