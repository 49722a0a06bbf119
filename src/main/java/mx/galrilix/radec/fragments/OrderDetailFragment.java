/*
 * Shows one order. onCreateView picks a tablet or phone layout, requests the order through
 * api.getOrder, looks up the views and reads the stored shipping addresses. The inflater and
 * container are saved so rows can be inflated later. When the ORDER reply arrives, handleService
 * adds one row per entry in "details" and fills the header fields. It also matches the order's
 * branch against the stored addresses and adds up the subtotal, from which IVA and the total
 * follow. Tapping a row pushes an ORDER_DETAIL back entry with the order id and opens a
 * ProductDetailFragment for that line.
 */
package mx.galrilix.radec.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import mx.galrilix.radec.R;
import mx.galrilix.radec.RadecAPI;
import mx.galrilix.radec.managers.BackManager;
import mx.galrilix.radec.services.RadecService;
import mx.galrilix.radec.services.RadecServiceHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailFragment extends Fragment implements RadecServiceHandler{
    private Activity mActivity;
    private RadecAPI api;
    private String mOrderId;
    /**
     * Totals are recomputed from the detail lines on each ORDER reply, not taken from the server.
     */
    private float iva = 0f;
    private TextView subTotalText;
    private TextView totalText;
    private TextView ivaText;
    private LinearLayout ordersList;
    private BackManager mBackManager = BackManager.getInstance();
    private float subtotal = 0f;
    private float total = 0f;
    private ViewGroup mContainer;
    private LayoutInflater mInflater;
    private TextView orderNo;
    private TextView orderDate;
    private TextView orderStatus;
    private TextView referencia;
    private TextView aseguradora;
    private TextView responsable;
    private TextView comentarios;
    private TextView sucursal;
    private JSONArray shipping_addresses;
    private JSONObject mOrder;

    public OrderDetailFragment(Activity activity, String orderId){
        mActivity = activity;
        mOrderId = orderId;
        api = new RadecAPI(mActivity, this);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView;
        if(api.isTablet()){
            contentView = inflater.inflate(R.layout.fragment_order_detail, container, false);
        } else {
            contentView = inflater.inflate(R.layout.fragment_order_detail_mobile, container, false);
        }

        api.getOrder(mOrderId);

        subTotalText = (TextView) contentView.findViewById(R.id.subtotal);
        totalText = (TextView) contentView.findViewById(R.id.total);
        ivaText = (TextView) contentView.findViewById(R.id.iva);
        ordersList = (LinearLayout) contentView.findViewById(R.id.orders_list);
        orderNo = (TextView) contentView.findViewById(R.id.order_no);
        orderDate = (TextView) contentView.findViewById(R.id.order_date);
        orderStatus = (TextView) contentView.findViewById(R.id.order_status);
        referencia = (TextView) contentView.findViewById(R.id.referencia);
        aseguradora = (TextView) contentView.findViewById(R.id.aseguradora);
        responsable = (TextView) contentView.findViewById(R.id.responsable);
        comentarios = (TextView) contentView.findViewById(R.id.comentarios);
        sucursal = (TextView) contentView.findViewById(R.id.sucursal);
        try {
            // When nothing is stored, the default "null" is not a JSON array, so the constructor
            // throws, the exception is printed and shipping_addresses stays null.
            shipping_addresses = new JSONArray(this.getActivity().getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE).getString("shipping_addresses", "null"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mContainer = container;
        mInflater = inflater;
        // Placeholder until the reply sets the folio; an order with no details keeps it.
        orderNo.setText(Html.fromHtml("<b>No: </b>" + mOrderId));
        return contentView;
    }

    @Override public void handleService(int serviceID, Object response) {
        System.out.println(response);
        switch(serviceID){
            // Only ORDER is handled. Other responses are printed and ignored. A response that is
            // not a JSONObject throws ClassCastException.
            case RadecService.ORDER:
                mOrder = (JSONObject) response;
                // Reset so that a second ORDER reply does not add to the previous sum.
                subtotal = 0f;

                try {
                    // The header is filled inside this loop, so an order whose "details" array is
                    // empty leaves the header blank and the totals at zero.
                    for (int i = 0; i < mOrder.getJSONArray("details").length(); i++) {
                        try {
                            View orderItem;
                            if(api.isTablet()){
                                orderItem = mInflater.inflate(R.layout.order_detail_item, mContainer, false);
                            } else {
                                orderItem = mInflater.inflate(R.layout.order_detail_item_mobile, mContainer, false);
                            }

                            TextView name, serie, amount, price;
                            name = (TextView) orderItem.findViewById(R.id.product_name);
                            serie = (TextView) orderItem.findViewById(R.id.product_serie);
                            amount = (TextView) orderItem.findViewById(R.id.product_amount);
                            price = (TextView) orderItem.findViewById(R.id.product_price);

                            orderNo.setText(Html.fromHtml("<b>Folio: </b>" + mOrder.getString("folio")));
                            orderDate.setText(Html.fromHtml("<b>Fecha: </b>" + mOrder.getString("date")));
                            orderStatus.setText(Html.fromHtml("<b>Status: </b>" + mOrder.getString("status")));
                            referencia.setText(Html.fromHtml("<b>Status: </b>" + mOrder.getString("custom_reference")));
                            aseguradora.setText(Html.fromHtml("<b>Status: </b>" + mOrder.getString("insurance")));
                            responsable.setText(Html.fromHtml("<b>Status: </b>" + mOrder.getString("responsible")));
                            comentarios.setText(Html.fromHtml("<b>Status: </b>" + mOrder.getString("comments")));


                            // An empty field hides its view. A non-empty one is written again:
                            // referencia keeps its "Referencia" label, while the other three show
                            // the raw value.
                            if(mOrder.getString("custom_reference").equalsIgnoreCase("")){
                                referencia.setVisibility(View.GONE);
                            } else {
                                referencia.setText(Html.fromHtml("<b>Referencia: </b>" + mOrder.getString("custom_reference")));
                            }
                            if(mOrder.getString("responsible").equalsIgnoreCase("")){
                                responsable.setVisibility(View.GONE);
                            } else {
                                responsable.setText(Html.fromHtml(mOrder.getString("responsible")));
                            }
                            if(mOrder.getString("insurance").equalsIgnoreCase("")){
                                aseguradora.setVisibility(View.GONE);
                            } else {
                                aseguradora.setText(Html.fromHtml(mOrder.getString("insurance")));
                            }
                            if(mOrder.getString("comments").equalsIgnoreCase("")){
                                comentarios.setVisibility(View.GONE);
                            } else {
                                comentarios.setText(Html.fromHtml(mOrder.getString("comments")));
                            }

                            SmartImageView imgView = (SmartImageView) orderItem.findViewById(R.id.ordet_item_imageview);
                            imgView.setImageUrl(mOrder.getJSONArray("details").getJSONObject(i).getString("image"));
                            name.setText(mOrder.getJSONArray("details").getJSONObject(i).getString("name"));
                            price.setText("$" + mOrder.getJSONArray("details").getJSONObject(i).getString("price"));
                            amount.setText(mOrder.getJSONArray("details").getJSONObject(i).getString("quantity"));
                            serie.setText(mOrder.getJSONArray("details").getJSONObject(i).getString("sap_code"));


                            // Removes commas from the price before parsing. Example: quantity "2"
                            // and price "1,250.50" add 2 × 1250.50 = 2501.00. A quantity that is
                            // not a plain integer throws NumberFormatException, which neither
                            // catch block handles.
                            subtotal += Integer.parseInt(mOrder.getJSONArray("details").getJSONObject(i).getString("quantity")) * Float.valueOf(mOrder.getJSONArray("details").getJSONObject(i).getString("price").replace(",", ""));

                            try {
                                // Reads the stored addresses again for every row, with the same
                                // fallback to null as in onCreateView.
                                shipping_addresses = new JSONArray(getActivity().getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE).getString("shipping_addresses", "null"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            System.out.println("ADREESS: " + getActivity().getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE).getString("shipping_addresses", "null"));
                            JSONObject address;
                            // The order's KUNN2 is compared with each address id, ignoring case.
                            // If several match, the last one wins. Without stored addresses no
                            // branch is shown.
                            for(int s = 0; shipping_addresses != null && s < shipping_addresses.length(); s++){
                                address = shipping_addresses.getJSONObject(s);
                                if(address.getString("id").equalsIgnoreCase(mOrder.getString("KUNN2"))){
                                    sucursal.setText(Html.fromHtml("<b>Sucursal: </b>" + address.getString("city") + ", " + address.getString("region") + " - " + address.getString("name")));

                                }
                            }
                            // Final copy of the index for the click listener, which opens that
                            // detail after pushing ORDER_DETAIL with the order id.
                            final int fi = i;
                            orderItem.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View view) {
                                    mBackManager.push(BackManager.ORDER_DETAIL, mOrderId);
                                    FragmentManager fm = mActivity.getFragmentManager();
                                    ProductDetailFragment pdf = new ProductDetailFragment(mActivity);
                                    try {
                                        // fi fixes the row's index, so each row opens its own
                                        // detail line.
                                        pdf.setData(mOrder.getJSONArray("details").getJSONObject(fi));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    fm.beginTransaction().replace(R.id.container, pdf).commit();
                                }
                            });

                            // Rows are appended, so a repeated ORDER reply adds a second set
                            // beneath the first.
                            ordersList.addView(orderItem);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A JSON error in any row returns from the whole method, so the
                            // subtotal, IVA and total labels are never set.
                            return;
                        }
                    }

                } catch (JSONException e) {
                    // An error reading "details" itself skips straight to the totals, which are
                    // then computed from whatever was summed.
                    e.printStackTrace();
                }



                // Fixed US symbols give "." as the decimal separator and "," for grouping,
                // whatever the device locale. The pattern always prints two decimals but needs no
                // integer digit: 2501.0 becomes "2,501.00" and 0.5 becomes ".50".
                DecimalFormatSymbols symb = new DecimalFormatSymbols( Locale.US );
                symb.setDecimalSeparator('.');
                symb.setGroupingSeparator(',');
                DecimalFormat format = new DecimalFormat( "###,###.00",symb );
                // IVA is the subtotal times 0.16. Example: a subtotal of 2501.00 gives 400.16 and
                // a total of 2901.16, all held as floats.
                iva = (float) (subtotal * 0.16);
                // Prices come without IVA, which the total adds.
                total = subtotal + iva;

                subTotalText.setText(Html.fromHtml("<b>Subtotal: </b>$" + format.format(subtotal)));
                ivaText.setText(Html.fromHtml("<b>IVA: </b>$" + format.format(iva)));
                // The total is written without a bold label, unlike the subtotal and IVA.
                totalText.setText("$" + format.format(total));


                break;
        }
    }
}
