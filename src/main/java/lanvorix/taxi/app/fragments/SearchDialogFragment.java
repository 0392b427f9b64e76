/*
 * Builds a destination search screen where the user picks a route target either from locations
 * saved in the database or from a geocoder lookup of typed text. On creation, getPreviousLocations
 * reads the saved rows, previousValues keys them by address, and previousLV lists the keys;
 * tapping one requests a route at once. The keyboard's Go action runs searchByAddress on a
 * background thread, which hands its matches to the UI thread to refill search_results and lv.
 * Tapping a match stores it as a previous location, requests a route and dismisses the screen. The
 * three toggle icons are read only when a route is requested, and an activated icon passes false
 * for its option.
 */
package lanvorix.taxi.app.fragments;

import adapters.CustomArrayAdapter;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import lanvorix.taxi.app.Logger;
import lanvorix.taxi.app.MainActivity;
import lanvorix.taxi.app.PreviousLocation;
import lanvorix.taxi.app.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import objects.CustomButtonRelativeLayout;

import routing.RouteUtils;

public class SearchDialogFragment extends Fragment {
    /**
     * Latest geocoder matches. The result list's click handler indexes into this list by position,
     * so it must keep the same order as the array shown in lv.
     */
    private List<Address> search_results;
    private Geocoder geocoder;
    private ListView lv, previousLV;
    private EditText searchEditText;
    private TextView searchResultsTextView;

    private ImageView tollIV;
    private ImageView ferryIV;
    private ImageView highwayIV;
    private ArrayList<PreviousLocation> previousLocations;
    /**
     * Address text mapped to coordinate. Rows with the same address collapse to one entry, and the
     * last row read wins.
     */
    private HashMap<String, LatLng> previousValues;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.search_dialog, container, false);

        // The fragment assumes its host is MainActivity; any other host fails this cast.
        geocoder = ((MainActivity) getActivity()).getGeocoder();

        // change title text
        TextView title = (TextView) view
                .findViewById(R.id.messagesTitleTextView);
        title.setText(getActivity().getString(R.string.search_destination));
        lv = (ListView) view.findViewById(R.id.searchResultsListView);

        searchEditText = (EditText) view.findViewById(R.id.searchEditText);

        highwayIV = (ImageView) view.findViewById(R.id.highwayIV);
        ferryIV = (ImageView) view.findViewById(R.id.ferryIV);
        tollIV = (ImageView) view.findViewById(R.id.tollIV);
        // The three icons share one listener, and it only flips their activated state.
        tollIV.setOnClickListener(toggleClickListner);
        ferryIV.setOnClickListener(toggleClickListner);
        highwayIV.setOnClickListener(toggleClickListner);

        searchResultsTextView = (TextView) view
                .findViewById(R.id.searchResultsTextView);
        previousLV = (ListView) view
                .findViewById(R.id.previousResultsListView);

        previousLocations = getPreviousLocations();

        previousValues = new HashMap<String, LatLng>();

        // Fills the map from the saved rows, so the list below shows each distinct address once.
        for (PreviousLocation prLoc : previousLocations) {
            previousValues.put(prLoc.getAddress(), prLoc.getCoordinate());
        }

        // The adapter gets the key array in the map's iteration order, and the click handler below
        // relies on that same order.
        previousLV.setAdapter(new CustomArrayAdapter(getActivity(),
                R.layout.search_results_row, previousValues.keySet().toArray()));

        previousLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                    int position, long id) {
                try {
                    // Rebuilt from the same map, which is not changed after creation, so
                    // keys[position] is the address that was shown at that row.
                    Object[] keys = previousValues.keySet().toArray();
                    ((MainActivity) getActivity()).requestRoute(
                            previousValues.get(keys[position]),
                            (String) keys[position],
                            !tollIV.isActivated(),
                            !highwayIV.isActivated(),
                            !ferryIV.isActivated(), false);
                } catch (Exception e) {
                    // A failed route request is only printed, and this screen stays open because
                    // this path never dismisses it.
                    e.printStackTrace();
                }
            }
        });

        // add listener to close dialog
        CustomButtonRelativeLayout cancel = (CustomButtonRelativeLayout) view
                .findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity())
                        .dismissFragment(SearchDialogFragment.this);
            }
        });

        setUpSearch();

        return view;
    }

    private View.OnClickListener toggleClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only flips the state; the route options read it when a route is requested.
            v.setActivated(!v.isActivated());

        }
    };

    /**
     * Walks every row of the saved-locations cursor and builds one PreviousLocation per row from
     * its latitude, longitude, address and date columns. An empty cursor reports isAfterLast at
     * once, so the method returns an empty list.
     */
    private ArrayList<PreviousLocation> getPreviousLocations() {
        ArrayList<PreviousLocation> locs = new ArrayList<PreviousLocation>();

        Cursor db_results = MainActivity.getActivity().getDb_helper()
                .fetchPreviousLocations();

        db_results.moveToFirst();
        while (!db_results.isAfterLast()) {
            PreviousLocation prLoc = new PreviousLocation();
            prLoc.setCoordinate(new LatLng(db_results.getDouble(db_results
                    .getColumnIndex("latitude")), db_results.getDouble(db_results
                    .getColumnIndex("longitude"))));
            prLoc.setAddress(db_results.getString(db_results
                    .getColumnIndex("address")));

            // The date column must match this pattern. A row whose date fails to parse is still
            // added, without a date.
            SimpleDateFormat df = new SimpleDateFormat();
            df.applyPattern("yyyy-MM-dd HH:mm:ss");
            try {
                prLoc.setDate(df.parse(db_results.getString(db_results
                        .getColumnIndex("date"))));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            db_results.moveToNext();
            locs.add(prLoc);
        }
        // The cursor is closed here, after the loop has read every row.
        db_results.close();

        return locs;
    }

    private void setUpSearch() {
        searchEditText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        // Only the Go action starts a search. Returning false leaves the event
                        // unconsumed, so the default editor handling still runs.
                        if (actionId == EditorInfo.IME_ACTION_GO) {
                            searchByAddress(v.getText().toString());
                        }
                        return false;
                    }
                });
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    // handles concatenating address names possibly null
    String appendString(String prefix, String str) {
        // Returns the prefix plus the text, or an empty string when the text is null, so a missing
        // part drops together with its separator. For example, "A St 5", null, "Region" and null
        // build "A St 5,Region".
        return str != null ? prefix + str : "";
    }

    protected void searchByAddress(final String locationName) {
        // The lookup goes over the network, so it runs off the UI thread; its results are shown
        // on the UI thread while the screen is still there.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Asks for at most 10 matches. A network failure throws IOException, which is
                    // handled below.
                    final List<Address> found = geocoder.getFromLocationName(locationName, 10);
                    MainActivity.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() == null)
                                return;
                            // Assigned on the UI thread, which is also the thread where the click
                            // handler reads it.
                            search_results = found;
                            MainActivity.logd("LOG","Searching " + locationName);

                            // values has the same size and order as search_results, so a row
                            // position is also a result index.
                            String[] values = new String[search_results.size()];
                            int i = 0;
                            // gets address line into an array so it can be displayed to a
                            // listview
                            for (Address add : search_results) {
                                values[i] = appendString("", add.getAddressLine(0))
                                        + appendString(",", add.getAddressLine(1))
                                        + appendString(",", add.getAdminArea())
                                        + appendString(" ", add.getCountryName());
                                i++;
                            }
                            // An empty match list shows the no-results message instead.
                            updateSearchResultsTextView(search_results.size() > 0);

                            InputMethodManager imm = (InputMethodManager) getActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Hides the keyboard so the result list is visible.
                            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                            lv.setAdapter(new CustomArrayAdapter(getActivity(),
                                    R.layout.search_results_row, values));
                            // Each search replaces the listener, which reads whatever
                            // search_results holds at the moment of the tap.
                            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                                    // The stored and routed text comes from RouteUtils, not from
                                    // the display string built in values.
                                    String address = RouteUtils
                                            .routableAddress(search_results.get(position));

                                    // Saved before the route is requested, so the choice appears
                                    // in the previous list the next time this screen opens. The
                                    // typed query is stored alongside it.
                                    MainActivity
                                            .getActivity()
                                            .getDb_helper()
                                            .insertPreviousLocation(
                                                    search_results.get(position).getLatitude(),
                                                    search_results.get(position).getLongitude(),
                                                    address, locationName);

                                    ((MainActivity) getActivity()).requestRoute(
                                            new LatLng(search_results.get(position)
                                                    .getLatitude(), search_results
                                                    .get(position).getLongitude()),
                                            address,
                                            !tollIV.isActivated(), !highwayIV.isActivated(),
                                            !ferryIV.isActivated(),
                                            false);
                                    ((MainActivity) getActivity())
                                    .dismissFragment(SearchDialogFragment.this);
                                }
                            });
                        }
                    });
                }

                catch (IOException e) {
                    // Only the exception message is logged; the user sees the no-results text.
                    Logger.log("SEARCH_ERROR", e.getMessage());
                    // if error occurs
                    MainActivity.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() != null)
                                updateSearchResultsTextView(false);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Displays the 'results' or 'no results' message based on input parameter
     * and makes the text view visible
     * 
     * @param resultsExist
     *            - whether results exist or not
     */
    public void updateSearchResultsTextView(boolean resultsExist) {
        // The view is made visible on every call, whichever text it shows.
        searchResultsTextView.setVisibility(View.VISIBLE);
        if (resultsExist)
            searchResultsTextView.setText(getActivity().getString(
                    R.string.searchResults));
        else
            searchResultsTextView.setText(getActivity().getString(
                    R.string.noSearchResults));
    }
}
