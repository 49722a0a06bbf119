/*
 * Loads products from three endpoints on the one inherited task: products for a listing,
 * searchProducts for a search and getProductsInfo for details on given products. Parameters are
 * added with addParams before one of these calls executes the task. isSearch decides whether
 * processResult delivers the parsed JSONArray as PRODUCTS_SEARCH or PRODUCTS.
 */
package mx.galrilix.radec.services;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

public class ProductsService extends RadecService{

    private Context mContext;
    /**
     * Set by searchProducts and reset by getProductsInfo; getProducts leaves it as it is, which is
     * false unless a search was started.
     */
    private boolean isSearch = false;

    public ProductsService(Context mContext, RadecServiceHandler mRadecServiceHandler, boolean mSpinner){
        super(mContext, mRadecServiceHandler, mSpinner);

        this.mContext = mContext;
        
        this.mRadecRequestTask.setEndPoint("products");
        this.mRadecRequestTask.setHandler(this);

    }

    /**
     * Adds a request parameter.
     *
     * @param mParamName the name of the param
     * @param mParamValue the value of the param
     */
    @Override
    public void addParams(String mParamName, String mParamValue){
        // Parameters accumulate on the task, so everything added before the executing call is sent
        // with it.
        this.mRadecRequestTask.addParameter(mParamName, mParamValue);
    }

    /**
     * Gets the products.
     */
    public void getProducts(){
        this.mRadecRequestTask.execute();
    }

    /**
     * Search products.
     *
     */
    public void searchProducts(){

        isSearch = true;

        this.mRadecRequestTask.setEndPoint("searchProducts");
        this.mRadecRequestTask.execute();

    }

    public void getProductsInfo(JSONArray mProducts){

        isSearch = false;

        // Adds one products[] parameter per item; for example, items with sap_code A and B give
        // products[]=A and products[]=B, and an item without sap_code is skipped with a printed
        // stack trace.
        for(int i = 0; i < mProducts.length(); i++){

            try {

                this.addParams("products[]", mProducts.getJSONObject(i).getString("sap_code"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        this.mRadecRequestTask.setEndPoint("getProductsInfo");
        this.mRadecRequestTask.execute();

    }

    @Override
    public void processResult(String mResult){

        JSONArray mProducts = null;

        try {
            mProducts = new JSONArray(mResult);
        } catch (Exception e) {
            this.mRadecServiceHandler.handleService(ERROR, e.getMessage());
            e.printStackTrace();
        }

        if(mProducts == null)
            return;

        if(this.isSearch)
            this.mRadecServiceHandler.handleService(PRODUCTS_SEARCH, mProducts);
        else
            this.mRadecServiceHandler.handleService(PRODUCTS, mProducts);

    }

}
