/*
 * Submits an order by POSTing to the createOrder endpoint. It reports the parsed JSON object reply
 * to the service handler as CART_CHECKOUT, or ERROR with the exception message. The order data
 * must already be on the inherited request task when commitOrder runs, since this class adds no
 * parameters itself.
 */
package mx.galrilix.radec.services;

import android.content.Context;

import mx.galrilix.radec.request.RadecRequestTask;

import org.json.JSONObject;

public class CartService extends RadecService{

    public CartService(Context mContext, RadecServiceHandler mRadecServiceHandler){
        super(mContext, mRadecServiceHandler);

        this.mContext = mContext;

        this.mRadecRequestTask.setEndPoint("createOrder");
        this.mRadecRequestTask.setRequestType(RadecRequestTask.POST);
        this.mRadecRequestTask.setHandler(this);

    }

    /**
     * One call per instance, since the task is an AsyncTask.
     */
    public void commitOrder(){
        this.mRadecRequestTask.execute();
    }

    @Override
    public void processResult(String mResult) {

        JSONObject mCartResult = null;

        try {
            // A failed request or a body that is not an object reports ERROR and skips the
            // success callback.
            mCartResult = new JSONObject(mResult);
        } catch (Exception e) {
            this.mRadecServiceHandler.handleService(ERROR, e.getMessage());
            e.printStackTrace();
        }

        if(mCartResult != null)
            this.mRadecServiceHandler.handleService(CART_CHECKOUT, mCartResult);

    }

}
