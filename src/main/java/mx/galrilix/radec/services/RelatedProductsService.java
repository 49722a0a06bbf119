/*
 * Requests products related to one product: the constructor copies its family code and first model
 * entry into the request, getRelatedProducts runs it, and processResult passes the reply on as a
 * JSON array.
 */
package mx.galrilix.radec.services;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelatedProductsService extends RadecService {

    private Context mContext;
    private JSONObject mProduct;

    public RelatedProductsService(Context context, JSONObject product, RadecServiceHandler handler, boolean isProgressShown) {
        super(context, handler, isProgressShown);

        this.mContext = context;
        this.mProduct = product;
        super.mRadecRequestTask.setEndPoint("relatedProducts");
        try {
            System.out.println("CONSULTA:");
            // Only the first element of "models" is used, and its year_range_end goes out as
            // "year"; if a key is missing, the JSONException skips the remaining parameters but
            // those added earlier stay.
            super.mRadecRequestTask.addParameter("familycode", mProduct.getString("familycode"));
            super.mRadecRequestTask.addParameter("model",mProduct.getJSONArray("models").getJSONObject(0).getString("model"));
            super.mRadecRequestTask.addParameter("brand",mProduct.getJSONArray("models").getJSONObject(0).getString("brand"));
            super.mRadecRequestTask.addParameter("year",mProduct.getJSONArray("models").getJSONObject(0).getString("year_range_end"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.mRadecRequestTask.setHandler(this);
    }

    @Override
    public void addParams(String key, String value) {
        super.mRadecRequestTask.addParameter(key, value);
    }

    public void getRelatedProducts() {
        super.mRadecRequestTask.execute();
    }

    @Override
    public void processResult(String result) {

        System.out.println(result);

        JSONArray response = null;
        try {
            // A reply that is not a JSON array reports ERROR with the exception message and
            // nothing else; otherwise RELATED_PRODUCTS receives the parsed array.
            response = new JSONArray(result);
        }catch (Exception e) {
            super.mRadecServiceHandler.handleService(ERROR,e.getMessage());
            e.printStackTrace();
        }

        if(response != null){
            super.mRadecServiceHandler.handleService(RELATED_PRODUCTS, response);
        }
    }
}
