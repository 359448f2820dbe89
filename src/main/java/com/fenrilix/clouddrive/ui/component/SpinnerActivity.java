/*
 * Presents the entries of a string-array resource as a tappable list, marks the currently selected
 * entry with a check icon, and returns the tapped position to the caller. createIntent packs the
 * array id and the selected position into extras. onCreate loads the array and hands it, with the
 * position, to the nested adapter. A tap finishes with RESULT_OK and
 * RESULT__SELECTED_ITEM_POSITION, and the cancel button finishes with RESULT_CANCELED.
 */
package com.fenrilix.clouddrive.ui.component;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrilix.clouddrive.R;

public class SpinnerActivity extends AppCompatActivity {

    private static final String EXTRAS__TEXT_ARRAY_RES = "EXTRAS__TEXT_ARRAY_RES";
    private static final String EXTRAS__SELECTED_ITEM_POSITION = "EXTRAS__SELECTED_ITEM_POSITION";
    /**
     * Public so callers can read the chosen index from the result intent; the value is the list
     * position, which equals the index into the string array.
     */
    public static final String RESULT__SELECTED_ITEM_POSITION = "RESULT__SELECTED_ITEM_POSITION";

    /**
     * selectedItemPosition may be -1 or out of range; then no row shows the check mark.
     */
    public static Intent createIntent(Context context, int textArrayId, int selectedItemPosition) {
        Intent intent = new Intent(context, SpinnerActivity.class);
        intent.putExtra(EXTRAS__TEXT_ARRAY_RES, textArrayId);
        intent.putExtra(EXTRAS__SELECTED_ITEM_POSITION, selectedItemPosition);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spinner);

        Intent intent = getIntent();

        int textArrayRes = intent.getIntExtra(EXTRAS__TEXT_ARRAY_RES, -1);
        // Defaults to -1 when absent, which matches no row in the adapter, so the list opens with
        // nothing checked.
        int selectedItemPosition = intent.getIntExtra(EXTRAS__SELECTED_ITEM_POSITION, -1);

        // Only the array id is required; an absent or non-positive id throws before any view is
        // bound.
        if (textArrayRes <= 0) {
            throw new IllegalStateException("Wrong array string resource in Spinner activity");
        }

        String[] stringArray = getResources().getStringArray(textArrayRes);

        SpinnerAdapter spinnerAdapter = new SpinnerAdapter(this, stringArray, selectedItemPosition);
        ListView listview = (ListView) findViewById(R.id.spinnerListView);
        listview.setAdapter(spinnerAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               // A fresh result intent that shadows the launch intent of onCreate; for example,
               // tapping the third row returns 2.
               Intent intent = new Intent();
               intent.putExtra(RESULT__SELECTED_ITEM_POSITION, position);
               setResult(RESULT_OK, intent);
               finish();
           }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Draws rows from R.layout.spinner_item and shows the check icon only on the row whose
     * position equals the one given at construction; the mark never moves, because a tap closes
     * the activity.
     */
    private static class SpinnerAdapter extends ArrayAdapter<String> {

        private int selectedItemPosition;

        public SpinnerAdapter(Context context, String[] objects, int selected) {
            // Passes 0 as the layout resource because getView inflates its own row layout and
            // never relies on the base class's default row creation.
            super(context, 0, objects);
            selectedItemPosition = selected;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and both the text and the check visibility are set on
            // every call, so a recycled row never keeps another row's state.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item, parent, false);
            }

            String item = getItem(position);
            TextView itemTextView = (TextView) convertView.findViewById(R.id.textView);

            itemTextView.setText(item);

            View checkIV = convertView.findViewById(R.id.checkIV);
            // GONE rather than INVISIBLE, so unchecked rows do not reserve space for the icon.
            checkIV.setVisibility(position == selectedItemPosition ? View.VISIBLE : View.GONE);

            return convertView;
        }
    }
}
