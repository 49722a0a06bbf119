/*
 * Fetches one order from the clientOrder endpoint for the signed-in client. It delivers the parsed
 * JSON object to the service handler as ORDER, or ERROR with the exception message. getOrder reads
 * the client id from the Radec Preferences file and adds it, with the order id, to the single
 * inherited task.
 */
package mx.galrilix.radec.services;

import android.content.Context;
import android.content.SharedPreferences;

import mx.galrilix.radec.RadecAPI;

import org.json.JSONObject;

public class OrderDetailService extends RadecService{

    private RadecAPI api;
    private Context mContext;

    public OrderDetailService(Context mContext, RadecServiceHandler mRadecServiceHandler){
        super(mContext, mRadecServiceHandler);
        api = new RadecAPI(mContext, mRadecServiceHandler);

        this.mContext = mContext;

        this.mRadecRequestTask.setEndPoint("clientOrder");
        this.mRadecRequestTask.setHandler(this);

    }

    public void getOrder(String mOrderID){

        SharedPreferences preferences = this.mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE);
        // With no stored id, the literal text null is sent as KUNN2, for example id=15&KUNN2=null.
        String user_id = preferences.getString("id", "null");

        this.mRadecRequestTask.addParameter("id", mOrderID);
        this.mRadecRequestTask.addParameter("KUNN2", user_id);
        // The task is an AsyncTask, so getOrder works only once per service instance.
        this.mRadecRequestTask.execute();

    }

    @Override
    public void processResult(String mResult) {

        JSONObject mOrder = null;

        try {
            mOrder = new JSONObject(mResult);
        } catch (Exception e) {
            this.mRadecServiceHandler.handleService(ERROR, e.getMessage());
            e.printStackTrace();
        }

        if(mOrder != null)
            this.mRadecServiceHandler.handleService(ORDER, mOrder);

    }

}
