/*
 * Shows the cart items and a spinner of shipping addresses read from shared preferences, and on
 * checkout opens a CartSummaryFragment for the chosen address. Each address is labelled "city,
 * region - name" both when the spinner is filled and when the checkout click looks the choice back
 * up, so the two label formats must stay identical. The checkout click stores the matched address
 * id in KUNN2 and pushes CART onto the shared BackManager. It then replaces the container with the
 * summary, passing the customer number from RadecAPI and the four text fields. Service replies are
 * ignored here.
 */
package mx.galrilix.radec.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import mx.galrilix.radec.LoginManager;
import mx.galrilix.radec.R;
import mx.galrilix.radec.RadecAPI;
import mx.galrilix.radec.adapters.CartListAdapter;
import mx.galrilix.radec.managers.BackManager;
import mx.galrilix.radec.services.RadecServiceHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartFragment extends Fragment implements RadecServiceHandler {

    /**
     * Parsed from the "shipping_addresses" preference in onCreateView, and searched again on
     * checkout; it stays null when that preference cannot be parsed as a JSON array.
     */
    private JSONArray shipping_addresses;
    /**
     * Id of the address chosen at checkout, passed to the summary as its second customer key.
     */
    private String KUNN2 = "";
    private BackManager mBackManager = BackManager.getInstance();
    private String selectedShippingAddress = "";
    private Activity mActivity;
    private RadecAPI api;

    /**
     * Runs only a login attempt; mActivity and api are set by the other constructor.
     */
    public CartFragment() {

        LoginManager manager = new LoginManager(getActivity());
        manager.attempt(true);
    }

    /**
     * onCreateView and the checkout click both need this activity and this RadecAPI, whose replies
     * come to handleService.
     */
    public CartFragment(Activity activity) {

        mActivity = activity;
        api = new RadecAPI(mActivity, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root;
        // Tablets and phones get different layouts, but both must contain every view id looked up
        // below.
        if(api.isTablet())
            root = inflater.inflate(R.layout.fragment_cart, container, false);
        else
            root =  inflater.inflate(R.layout.fragment_cart_mobile, container, false);

        // A login attempt runs each time the view is built, not only once per fragment.
        LoginManager manager = new LoginManager(mActivity);
        manager.attempt(true);


        ListView lstCart = (ListView) root.findViewById(R.id.cart_listview);
        CartListAdapter adapter = new CartListAdapter(mActivity);
        lstCart.setAdapter(adapter);


        final Spinner spinner = (Spinner) root.findViewById(R.id.spinner_addresses);
        List spinnerArray = new ArrayList<String>();
        Button btnCheckout = (Button) root.findViewById(R.id.checkout);
        final EditText customReferenceInput = (EditText) root.findViewById(R.id.cart_reference_input);
        final EditText insuranceInput = (EditText) root.findViewById(R.id.cart_insurance_input);
        final EditText responsibleInput = (EditText) root.findViewById(R.id.cart_responsible_input);
        final EditText commentsInput = (EditText) root.findViewById(R.id.cart_comments_input);

        try {
            // With no stored addresses the default "null" is not a JSON array, so org.json throws
            // here and the field keeps its earlier value, null on first use, which leaves the
            // spinner empty.
            shipping_addresses = new JSONArray(getActivity().getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE).getString("shipping_addresses", "null"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(shipping_addresses != null) {
            for (int i = 0; i < shipping_addresses.length(); i++) {

                try {
                    JSONObject jsonObject = shipping_addresses.getJSONObject(i);
                    // For an entry with city "A", region "B" and name "C" the label is "A, B - C".
                    // An entry missing any of these keys is skipped, so spinner positions can
                    // drift from array indices, which is why checkout matches on label text rather
                    // than on position.
                    spinnerArray.add(jsonObject.getString("city") + ", " + jsonObject.getString("region") + " - " + jsonObject.getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }


        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);


        btnCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    String reference = customReferenceInput.getText().toString();
                    String insurance = insuranceInput.getText().toString();
                    String responsible = responsibleInput.getText().toString();
                    String comments = commentsInput.getText().toString();

                    // The selected address is found by rebuilding each label and comparing without
                    // case. The loop does not stop at a match, so if labels repeat, each match
                    // pushes and replaces the fragment, and the last match sets KUNN2. Without
                    // stored addresses there is nothing to choose, and the cart stays.
                    for (int i = 0; shipping_addresses != null && i < shipping_addresses.length(); i++) {

                        JSONObject jsonObject = shipping_addresses.getJSONObject(i);

                        if (spinner.getSelectedItem().toString().equalsIgnoreCase(jsonObject.getString("city") + ", " + jsonObject.getString("region") + " - " + jsonObject.getString("name")) ) {
                            KUNN2 = jsonObject.getString("id");
                            // Recording CART lets back navigation from the summary return to this
                            // screen.
                            mBackManager.push(BackManager.CART, null);

                            // The reference, insurance, responsible and comments texts are passed
                            // exactly as typed, including when empty.
                            Fragment fragment = new CartSummaryFragment(mActivity,api.getKUNNR(), KUNN2, reference, insurance, responsible, comments);
                            mActivity.getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        return root;
    }

    @Override
    public void handleService(int operation, Object data) {

    }
}
