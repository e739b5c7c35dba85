package com.beldenix.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatEditText;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.beldenix.adapter.CountryListAdapter;
import com.beldenix.annotations.ViewTheme;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.BeldenixRequestHandler;
import com.beldenix.datadroid.operation.GetLibPhoneNumberSupportedCodes;
import com.beldenix.fragments.dialog.base.BeldenixDialogFragment;
import com.beldenix.util.FlagUtils;
import com.beldenix.util.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ViewTheme(R.style.BeldenixTheme_Dialog_CountrySelect)
@ContentView(R.layout.dialog_country_list)
public class CountryListDialog extends BeldenixDialogFragment {

    public interface CountryListDialogListener {
        void onDialogItemClick(int position);
    }

    public static final String COUNTRY_ISO = "COUNTRY_ISO";
    public static final String NUMBER = "NUMBER";

    private int listViewHeight = -1;
    private int listViewItemHeight = -1;

    /**
     * Callback-Interface to notify the listener of the selected item
     */
    private CountryListDialogListener mCountryListDialogListener;

    /**
     * Country-Iso selected at the time of object creation
     */
    private String mSelectCountryIso;

    /**
     * The default number entered by the user
     */
    private String mSelectedNumber;

    /**
     * List of all available countries loaded from libphonenumber
     */
    static List<CountryListAdapter.Item> availableCountries = new ArrayList<>();

    // Maps an upper-case country ISO code to its index in availableCountries
    static HashMap<String, Integer> countrypos = new HashMap<>();

    @Inject
    Context context;

    @Inject
    protected BeldenixRequestHandler requestHandler;

    @InjectView(R.id.progressBar)
    private ProgressBar progress;

    // The EditText where user will type the country name
    @InjectView(R.id.searchCountry)
    private AppCompatEditText searchField;

    // The list of countries to choose from
    @InjectView(R.id.listCountry)
    private ListView listView;

    private RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {

        @Override
        public void onRequestConnectionError(Request request, int statusCode) {
        }

        @Override
        public void onRequestCustomError(Request request, Bundle resultData) {
        }

        @Override
        public void onRequestDataError(Request request) {
        }

        @Override
        public void onRequestFinished(Request request, Bundle resultData) {
            if (request.isOfType(GetLibPhoneNumberSupportedCodes.OPCODE)) {

                // Both static collections are rebuilt together so that every index stored in
                // countrypos points at the matching item in availableCountries. They are shared by
                // every dialog instance and by the static getCountryAt lookups.
                countrypos.clear();
                availableCountries.clear();


                ArrayList<GetLibPhoneNumberSupportedCodes.CountryInfo> countries = resultData.getParcelableArrayList("LIST");
                if (countries != null) {
                    int pos = 0;
                    for (GetLibPhoneNumberSupportedCodes.CountryInfo country : countries) {
                        Drawable icon = FlagUtils.getFlagDrawable(context, country.getIso());
                        CountryListAdapter.Item item = new CountryListAdapter.Item(country.getName(), icon, country.getIso(), country.getCode(), false);

                        availableCountries.add(item);
                        // Lookups upper-case their input, so an item is found only if its stored
                        // ISO is upper-case. If an ISO repeats, the later position overwrites the
                        // earlier one.
                        countrypos.put(item.getIso(), pos);
                        pos++;
                    }


                }

                // The adapter is built over the static list itself, so clearing and refilling it
                // on a later load changes what this adapter shows.
                final CountryListAdapter countryAdapter = new CountryListAdapter(context, android.R.layout.simple_list_item_single_choice, android.R.id.text1, availableCountries);
                listView.setAdapter(countryAdapter);

                //get default position
                final int position = getSelectedItem();

                /*
                   When create a country select dialog, select the default country and center the position.
                   getSelectedItem() will return -1 when the country is not found.
                 */
                listView.setSelection(position);

                /*
                 * Measure the list and item heights once, on the first load
                 */
                if (listViewHeight == -1 && listViewItemHeight == -1) {
                    // Heights are taken once, from the first load. If no row is laid out yet, the
                    // item height stays 0 and centering uses the whole list height.
                    listViewHeight = listView.getHeight();
                    View listViewItem = listView.getChildAt(0);
                    listViewItemHeight = listViewItem == null ? 0 : listViewItem.getHeight();
                }

                /*
                 * The last country gets no offset; any other is offset by one item height
                 * when centering the selection in the list.
                 */
                int topPadding = position == availableCountries.size() - 1 ? 0 : listViewItemHeight;

                // Mark the default selection in the adapter
                countryAdapter.setSelectedPosition(position);


                // Check the default country and scroll it to the center of the list
                listView.setItemChecked(position, true);
                // For example, a 800 px list with a 100 px offset gives 350, so the selected row's
                // top sits 350 px below the list top.
                int listCenter = (listViewHeight - topPadding) / 2;
                listView.setSelectionFromTop(position, listCenter);


                // The search field was disabled in onViewCreated and becomes usable only once the
                // list has data to search.
                searchField.setEnabled(true);
                searchField.requestFocus();
                progress.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

            }

        }

        @Override
        public void onCancelRequest(Request r) {

        }

        @Override
        public void onNewRequest(Request r) {

        }

    };
    /**
     * Returns an item of {@link #availableCountries}
     *
     * @param context    Context. The method is static, and hence, it also requires context
     * @param position   Item at this index is retrieved
     * @return Item at this position, or null if the position is out of range
     */
    public static CountryListAdapter.Item getCountryAt(Context context, int position) {
        // Any index outside the list, including a negative one, yields null rather than an
        // exception.
        try {
            return availableCountries.get(position);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Returns an item of {@link #availableCountries}
     *
     * @param context    Context of the caller. The method is static and hence it pass context
     * @param countryIso ISO code of the country to retrieve
     * @return Item with this ISO code, or null if it is not found
     */
    public static CountryListAdapter.Item getCountryAt(Context context, String countryIso) {
        if (null == countryIso) {
            return null;
        }
        try {
        	// The key is upper-cased to match the keys stored in countrypos, so "de" and "DE" find
        	// the same item.
        	Integer pos = countrypos.get(countryIso.toUpperCase());
        	if (pos ==null || availableCountries == null)
            	return null;
        		
                return availableCountries.get(pos);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = getArguments();
        // Arguments must be set. COUNTRY_ISO must not be null, because getSelectedItem upper-cases
        // it on every load.
        mSelectCountryIso = args.getString(COUNTRY_ISO);
        mSelectedNumber = args.getString(NUMBER);
        // Only digits are kept from the number, and a missing number becomes "".
        mSelectedNumber = mSelectedNumber != null ? Validator.numbersOnly(mSelectedNumber) : "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        addTextChangedListener(searchField);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchField.getWindowToken(), 0);
              
                if (mCountryListDialogListener != null) {
                    // The list position is passed as is. getCountryAt(Context, int) reads
                    // availableCountries at that index.
                    mCountryListDialogListener.onDialogItemClick(position);
                }

                dismiss();
            }
        });
        searchField.setEnabled(false);
        searchField.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is attached only while resumed. A result finishing while paused is not
        // applied here.
        requestHandler.removeRequestListner(requestListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        requestHandler.addRequestListner(requestListener);
        // A load is enqueued only if none of this type is already running. A running one reaches
        // the listener attached above when it finishes.
        if (!requestHandler.hasAnyRunningRequestOfType(GetLibPhoneNumberSupportedCodes.OPCODE)) {
            requestHandler.enqueuRequest(BeldenixRequestFactory.getLibPhoneNumberSupportedCodes());
        }
    }


    /**
     * The index of the default selected country
     *
     * @return Index of the country selected, or -1 if it is not found
     */
    private int getSelectedItem() {
    	Integer pos = countrypos.get(mSelectCountryIso.toUpperCase());
    	if (pos == null)
    		return -1;
    	return pos;
    }

    /**
     * Add text changed listener to the EditText-view
     *
     * @param searchField {@link EditText} view
     */

    private void addTextChangedListener(final EditText searchField) {

        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Typing scrolls to the first country whose name starts with the text. With no
                // match, the list stays where it is.
                if (s.length() > 0) {
                    int pos = getFirstMatchedPosition(s.toString());
                    if (pos != -1)
                    	listView.setSelection(pos);
                } else {
                 
                    // Clearing the text re-centers the checked country using one full item height
                    // as the offset. With nothing checked, the list scrolls to the top.
                    int pos = listView.getCheckedItemPosition();
                    if (pos != -1) {
                    	int listCenter = (listViewHeight - listViewItemHeight) / 2;
                        listView.setSelectionFromTop(pos, listCenter);
                    } else {
                        listView.setSelection(0);
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
    }

    /**
     * @param str String searched in {@link #availableCountries}, irrespective of the case
     * @return Index of the {@link CountryListAdapter.Item} in the list, whose name starts with the specified str, or -1
     */
    private int getFirstMatchedPosition(String str) {
        // The match ignores case and uses the default locale. The scan returns the first match in
        // list order.
        str = str.toLowerCase();

        int pos = 0;
        for (CountryListAdapter.Item country : availableCountries) {
            if (country.getName().toLowerCase().startsWith(str)) {
                return pos;
            }

            pos++;
        }

        return -1;
    }

    public void setCountryListDialogListener(CountryListDialogListener listener) {
        this.mCountryListDialogListener = listener;
    }
}
