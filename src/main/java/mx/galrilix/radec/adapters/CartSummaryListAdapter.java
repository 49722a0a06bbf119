/*
 * Lists the cart as a read-only summary in which each row shows a product's code, name, price,
 * quantity and thumbnail, taken from the cart held by RadecAPI. Unlike the editable cart list, it
 * passes no service handler and requests no update, so it shows the cart exactly as RadecAPI
 * already holds it. Rows are read from getCart() on every call, and a null cart counts as empty.
 */
package mx.galrilix.radec.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import mx.galrilix.radec.R;
import mx.galrilix.radec.RadecAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartSummaryListAdapter extends BaseAdapter{

    private RadecAPI mRadecApi;
    private Activity mActivity;

    public  CartSummaryListAdapter(Activity activity){
        mActivity = activity;
        mRadecApi = new RadecAPI(activity, null);
    }

    @Override
    public int getCount() {
        if( mRadecApi.getCart() != null)
            return  mRadecApi.getCart().length();
        else
            return 0;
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
            // Uses the product's "id", and falls back to the position when it is missing or not
            // numeric.
            return product.getLong("id");
        } catch (JSONException ex) {
            // Default to index
            return i;
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        JSONObject jsonProduct  = (JSONObject)getItem(i);

        if(view == null) {
            LayoutInflater inflater = mActivity.getLayoutInflater();

            view = inflater.inflate(R.layout.cart_summary_list_item, viewGroup, false);
        }

        TextView product = (TextView) view.findViewById(R.id.cart_list_summary_item_product);
        TextView quantity = (TextView) view.findViewById(R.id.cart_list_summary_item_quantity);
        TextView price = (TextView) view.findViewById(R.id.cart_list_summary_item_price);

        try {
            TextView code = (TextView) view.findViewById(R.id.cart_list_summary_item_code);
            code.setText(jsonProduct.getString("sap_code"));
            product.setText(jsonProduct.getString("name") );
            // The price is shown exactly as stored, without a currency sign.
            price.setText( jsonProduct.getString("price") );
            quantity.setText( jsonProduct.getString("cart_quantity") );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This is a separate try block, so a missing text field above does not stop the thumbnail
        // from loading.
        try {
            ImageView thumbnail = (ImageView) view.findViewById(R.id.cart_list_summary_item_imageview);
            ImageLoader.getInstance().displayImage( jsonProduct.getString("image") ,thumbnail);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }




}
