/*
 * Shows the cart with its subtotal, IVA and total, and sends the order when its button is pressed.
 * The constructor keeps the customer and address ids and the order fields, and CommitCartListener
 * passes them unchanged to RadecAPI.commitCart. The reply arrives in handleService. On success it
 * shows the server message, clears the cart and switches the container to OrdersFragment; on
 * failure or a communication error it only shows a message. Every message goes through showDialog.
 */
package mx.galrilix.radec.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import mx.galrilix.radec.R;
import mx.galrilix.radec.RadecAPI;
import mx.galrilix.radec.adapters.CartSummaryListAdapter;
import mx.galrilix.radec.services.RadecService;
import mx.galrilix.radec.services.RadecServiceHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartSummaryFragment extends Fragment implements RadecServiceHandler {

    private Activity mActivity;
    /**
     * Pre-tax total, built up in onCreateView from each cart item's price times its quantity.
     */
    private Double mTotalPrice = 0.0;
    /**
     * mKunnr through mComments are only stored here and read when the order is committed.
     */
    private String mKunnr;
    private String mKunn2;
    private String mReference;
    private String mInsurance;
    private String mResponsible;
    private String mComments;

    public CartSummaryFragment(Activity activity, String KUNNR, String KUNN2, String reference, String insurance, String responsible, String comments) {

        mActivity = activity;
        mKunnr = KUNNR;
        mKunn2 = KUNN2;
        mReference = reference;
        mInsurance = insurance;
        mResponsible = responsible;
        mComments = comments;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_cart_summary, container, false);

        ListView lstCart = (ListView) root.findViewById(R.id.cart_summary_list);
        TextView txtTotal = (TextView) root.findViewById(R.id.cart_summary_total_text);
        TextView txtSubtotal = (TextView) root.findViewById(R.id.cart_summary_subtotal_text);
        TextView txtTax = (TextView) root.findViewById(R.id.cart_summary_tax_text);
        Button btnCheckout = (Button) root.findViewById(R.id.cart_summary_checkout_button);

        btnCheckout.setOnClickListener(new CommitCartListener());

        CartSummaryListAdapter cartSummaryListAdapter = new CartSummaryListAdapter(mActivity);
        lstCart.setAdapter(cartSummaryListAdapter);

        RadecAPI api = new RadecAPI(mActivity, this);

        JSONArray cartArray = api.getCart();

        // An item whose fields cannot be read as JSON is left out of the total, and the remaining
        // items still count.
        for (int i = 0; i < cartArray.length() ; i++) {


            try {

                JSONObject jsonObject = cartArray.getJSONObject(i);

                // Commas, spaces and semicolons are removed before parsing, so a price of
                // "1,250.50" becomes 1250.50, and with a cart_quantity of 3 it adds 3751.50.
                mTotalPrice += Double.parseDouble(jsonObject.getString("price").replaceAll("[, ;]","")) * jsonObject.getInt("cart_quantity");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // US symbols with explicit '.' and ',' make the output independent of the device locale.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(',');

        // The pattern always prints two decimals and groups thousands, so 3751.5 prints as
        // "3,751.50"; with no required integer digit, 0.5 prints as ".50".
        DecimalFormat decimalFormat = new DecimalFormat("###,###.00", otherSymbols);


        // Prices come without IVA, which the total adds, as in the order's detail.
        txtSubtotal.setText("Subtotal: $ " + decimalFormat.format(mTotalPrice.doubleValue()));
        // With a subtotal of 3751.50, IVA is 600.24 and the total is 4351.74, since the total is
        // the subtotal times 1.16.
        txtTax.setText("IVA: $ " + decimalFormat.format(mTotalPrice.doubleValue() * 0.16));
        txtTotal.setText("$ " + decimalFormat.format(mTotalPrice.doubleValue() * 1.16));

        return root;
    }

    @Override
    public void handleService(int operation, Object data) {

        switch (operation) {
            case RadecService.CART_CHECKOUT:
                // For CART_CHECKOUT the data must be a JSONObject holding "status" and "msg". If
                // either is missing, the catch below handles it.
                JSONObject result = (JSONObject) data;

                try {

                    // The dialog is created on mActivity, not on this fragment's view, so it stays
                    // open after the fragment below is replaced by the orders list.
                    if (result.getBoolean("status")) {

                        showDialog(result.getString("msg"));

                        RadecAPI api = new RadecAPI(mActivity, this);
                        // The cart is emptied only after a successful status, so a rejected order
                        // leaves it intact for another try.
                        api.clearCart();

                        Fragment fragment = new OrdersFragment(mActivity);
                        mActivity.getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();

                    } else {
                        showDialog(result.getString("msg"));
                    }

                } catch (JSONException e) {
                    showDialog("Ocurrió un error al leer la respuesta del servidor, póngase en contacto");
                    e.printStackTrace();

                }
                break;
            // ERROR shows a fixed communication-error message. Any other operation code is
            // ignored.
            case RadecService.ERROR:
                showDialog("Error de comunciaciones, intente de nuevo");
                break;
        }

    }

    /**
     * Builds a dialog from cart_response_dialog titled "Atención" with the given text; its OK
     * button only dismisses it.
     */
    public void showDialog(String mensaje) {

        final Dialog dialog = new Dialog(mActivity);
        dialog.setContentView(R.layout.cart_response_dialog);
        dialog.setTitle("Atención");

        TextView mensajeView = (TextView) dialog.findViewById(R.id.cart_response_message);
        mensajeView.setText(mensaje);

        Button okButton = (Button) dialog.findViewById(R.id.cart_response_ok_button);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Each press builds a new RadecAPI with the enclosing fragment as handler, so the checkout
     * reply reaches handleService; every press sends another commitCart request.
     */
    class CommitCartListener implements  View.OnClickListener {

        @Override
        public void onClick(View v) {


            RadecAPI api = new RadecAPI(mActivity, CartSummaryFragment.this);
            api.commitCart(mKunnr, mKunn2, mReference, mInsurance, mResponsible, mComments);


        }
    }
}
