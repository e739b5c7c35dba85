/*
 * Lists phone numbers passed in through the Builder's arguments. When one is tapped, it broadcasts
 * OnDialNumberChanged with that number and closes. onCreate turns the numbers into the map rows
 * SimpleAdapter needs, and onCreateContentView sizes the ListView to the height of at most its
 * first five rows.
 */
package com.beldenix.fragments.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.beldenix.classic.R;
import com.beldenix.events.OnDialNumberChanged;
import com.beldenix.fragments.dialog.base.BeldenixAlertDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DialNumberDialog extends BeldenixAlertDialogFragment {
    private static final String PHONES = "PHONES";
    ArrayList<String> phones = new ArrayList<>();
    /**
     * The capacity comes from the still-empty initial phones list; rows are added in onCreate.
     */
    ArrayList<Map<String, Object>> data = new ArrayList<>(this.phones.size());

    public static class Builder extends com.beldenix.fragments.dialog.base.BeldenixAlertDialogFragment.Builder {
        public Builder(Context context) {
            super(context);
        }

        /**
         * Wraps the list in a new Bundle under the PHONES key and hands it to setArgs.
         */
        public Builder setPhones(ArrayList<String> phones) {
            Bundle args = new Bundle();
            args.putStringArrayList(DialNumberDialog.PHONES, phones);
            setArgs(args);
            return this;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requires arguments holding a PHONES list, as set by Builder.setPhones; each number
        // becomes a map with the single key "phone".
        this.phones = getArguments().getStringArrayList(PHONES);
        for (String item : this.phones) {
            HashMap<String, Object> m = new HashMap<>();
            m.put("phone", item);
            this.data.add(m);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setNegativeText(R.string.cancel);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView lv = new ListView(getContext());
        lv.setPadding(0, (int) getResources().getDimension(R.dimen.basePadding), 0, 0);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes phones directly, which lines up because data was built from
                // phones in the same order.
                DialNumberDialog.this.fireGlobal(new OnDialNumberChanged(DialNumberDialog.this.getContext(), DialNumberDialog.this.phones.get(i)));
                DialNumberDialog.this.dismiss();
            }
        });
        lv.setAdapter(new SimpleAdapter(getContext(), this.data, R.layout.item_phone_number, new String[]{"phone"}, new int[]{R.id.phone}));
        ListAdapter listAdapter = lv.getAdapter();
        // Size the list to fit at most the first five rows
        int totalHeight = 0;
        // The bound i <= 4 stops after five rows. With eight numbers, rows 0 to 4 are measured and
        // the rest scroll; with two, both are measured.
        for (int i = 0; i < this.phones.size() && i <= 4; i++) {
            View listItem = listAdapter.getView(i, null, lv);
            // Spec mode 0 is UNSPECIFIED, so each row reports its natural height.
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
            totalHeight += listItem.getMeasuredHeight();
        }
        // With no numbers the sum stays 0 and the default layout params are kept; -1 is
        // MATCH_PARENT width.
        if (totalHeight > 0) {
            lv.setLayoutParams(new LinearLayout.LayoutParams(-1, totalHeight));
        }
        return lv;
    }
}
