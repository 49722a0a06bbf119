/*
 * Shows the shopping cart as an editable list, one row per product in the cart held by RadecAPI,
 * where the user can change a product's quantity or remove it. The constructor registers this
 * adapter as the service handler and asks for a cart update. When the PRODUCTS reply reaches
 * handleService, pricing is updated and the list redraws. Every list method reads
 * mRadecApi.getCart() on each call, so rows always follow the cart's current state. Quantity
 * changes from the plus and minus buttons and from typing all pass through one TextWatcher per row
 * into modifyProductCartQuantity.
 */
package mx.galrilix.radec.adapters;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import mx.galrilix.radec.R;
import mx.galrilix.radec.RadecAPI;
import mx.galrilix.radec.fragments.CartFragment;
import mx.galrilix.radec.services.RadecService;
import mx.galrilix.radec.services.RadecServiceHandler;
import mx.galrilix.radec.services.ToastService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartListAdapter extends BaseAdapter implements RadecServiceHandler{

    private RadecAPI mRadecApi;
    private Activity mActivity;
    private ToastService mToast;
    /**
     * Set by the first getCount call that finds an empty cart and never cleared, so the empty-cart
     * toast appears at most once for each adapter instance.
     */
    private boolean mEmptyCartNotified = false;

    public CartListAdapter (Activity activity){
        mActivity = activity;
        mRadecApi = new RadecAPI(activity, this);
        mToast = new ToastService(mActivity);
        // The reply arrives later through handleService, and only then does the list redraw with
        // priced data.
        mRadecApi.requestCartUpdate();
    }

    @Override
    public int getCount() {
        // A null cart, before any data exists, gives an empty list and no toast.
        if( mRadecApi.getCart() == null)
            return 0;

        // The list calls getCount many times, so the empty-cart toast is sent only once.
        if( mRadecApi.getCart().length() == 0 && !mEmptyCartNotified) {
            mEmptyCartNotified = true;
            mToast.sendToast("No cuenta con productos en su carrito");
        }

        return  mRadecApi.getCart().length();
    }

    @Override
    public Object getItem(int i) {
        JSONArray cart = mRadecApi.getCart();

        if(cart != null) {
            try {
                // An index that holds no JSON object yields null.
                return cart.getJSONObject(i);
            } catch(JSONException ex) {
                // Do nothing
            }
        }

        return null;
    }

    @Override
    public long getItemId(int i) {
        JSONArray cart = mRadecApi.getCart();

        if(cart == null)
            return i;

        try {
            JSONObject product = cart.getJSONObject(i);
            // The product's "id" becomes the row id; if it is missing or not numeric, the position
            // is used instead, so row 3 gets id 3.
            return product.getLong("id");
        } catch (JSONException ex) {
            // Default to index
            return i;
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final JSONObject jsonProduct  = (JSONObject) getItem(i);

        if(view == null) {
            LayoutInflater inflater = mActivity.getLayoutInflater();

            // The layout is chosen only when a new row is inflated, and a recycled view keeps the
            // layout it already has.
            if(mRadecApi.isTablet())
                view = inflater.inflate(R.layout.cart_list_item, viewGroup, false);
            else
                view = inflater.inflate(R.layout.cart_list_item_mobile, viewGroup, false);
        }

        final EditText quantityInput = (EditText) view.findViewById(R.id.cart_list_item_quantity_input);
        TextView code = (TextView) view.findViewById(R.id.cart_list_item_code);
        TextView product = (TextView) view.findViewById(R.id.cart_list_item_product);
        TextView price = (TextView) view.findViewById(R.id.cart_list_item_price);
        ImageView thumbnail = (ImageView) view.findViewById(R.id.cart_list_item_imageview);

        ImageView plus = (ImageView) view.findViewById(R.id.cart_list_item_plus);
        ImageView minus = (ImageView) view.findViewById(R.id.cart_list_item_minus);
        ImageView remove = (ImageView) view.findViewById(R.id.cart_list_item_trash);

        // A recycled row still holds the watcher of the product it showed before; it is removed
        // so that only this row's product gets the typed quantity.
        quantityInput.removeTextChangedListener((TextWatcher) quantityInput.getTag());
        TextWatcher quantityWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Empty or non-positive text is replaced by "1", and that setText runs this method
                // again, which then sends quantity 1. For example, pressing minus at 1 writes "0",
                // the watcher turns it into "1", and the cart is updated with 1.
                if(!s.toString().equals("") && Integer.parseInt(s.toString()) > 0)
                {
                    mRadecApi.modifyProductCartQuantity(jsonProduct, Integer.parseInt(s.toString()));
                }
                else
                    quantityInput.setText("1");
            }
        };
        quantityInput.addTextChangedListener(quantityWatcher);
        // The tag keeps this watcher so that the next bind of this recycled row can detach it.
        quantityInput.setTag(quantityWatcher);

        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plus and minus only rewrite the text; the watcher makes the actual cart change,
                // so typed and button quantities follow one rule.
                int newQuantity = Integer.parseInt(quantityInput.getText().toString());
                newQuantity++;

                quantityInput.setText(newQuantity+ "");
            }
        });

        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int newQuantity = Integer.parseInt(quantityInput.getText().toString());
                newQuantity--;

                quantityInput.setText(newQuantity+ "");
            }
        });

        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRadecApi.removeFromCart(jsonProduct);
                // After the removal the cart screen is rebuilt with a new CartFragment rather than
                // this adapter being notified.
                mActivity.getFragmentManager().beginTransaction()
                            .replace(R.id.container, new CartFragment(mActivity))
                            .commit();
            }
        });

        try {
            code.setText(jsonProduct.getString("sap_code"));
            product.setText(jsonProduct.getString("name") );
            // The price string is shown as stored, with "$" in front.
            price.setText("$" + jsonProduct.getString("price"));
            // The watcher is already attached at this point, so this setText also runs
            // afterTextChanged, which sends the stored quantity to modifyProductCartQuantity.
            quantityInput.setText(jsonProduct.getString("cart_quantity"));
            ImageLoader.getInstance().displayImage( jsonProduct.getString("image") ,thumbnail);

        } catch (JSONException e) {
            // If one field is missing, the views after it keep whatever a recycled row showed
            // before.
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void handleService(int responseType, Object object) {
        switch(responseType)
        {
            // Only PRODUCTS is handled. Its payload goes to updateCartPricing, then the list
            // redraws.
            case RadecService.PRODUCTS:
                mRadecApi.updateCartPricing(object);
                notifyDataSetChanged();
                break;
        }
    }

}
