/*
 * Lists the signed-in client's orders: all of them from clientOrders, or those matching a keyword
 * from searchClientOrders. The parsed JSONArray goes to the service handler as ORDERS, or ERROR
 * with the exception message. Both getOrders forms read the client id from the Radec Preferences
 * file and add it as KUNN2 to the single inherited task.
 */
package mx.galrilix.radec.services;

import android.content.Context;
import android.content.SharedPreferences;

import mx.galrilix.radec.RadecAPI;

import org.json.JSONArray;

public class OrdersService extends RadecService{

    private RadecAPI api;
    private Context mContext;

    public OrdersService(Context mContext, RadecServiceHandler mRadecServiceHandler){
        super(mContext, mRadecServiceHandler);
        api = new RadecAPI(mContext, mRadecServiceHandler);

        this.mContext = mContext;   
        this.mRadecRequestTask.setHandler(this);   
    }

    public void getOrders(){

        // The endpoint is chosen here rather than in the constructor because both getOrders forms
        // share one task; since the task executes only once, only one of them can be called per
        // instance.
        this.mRadecRequestTask.setEndPoint("clientOrders");

        SharedPreferences preferences = this.mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE);
        // With no stored id, the literal text null is sent as KUNN2.
        String user_id = preferences.getString("id", "null");
        
        this.mRadecRequestTask.addParameter("KUNN2", user_id);
        this.mRadecRequestTask.execute();

    }

    public void getOrders(String mKeyword){

        this.mRadecRequestTask.setEndPoint("searchClientOrders");

        SharedPreferences preferences = this.mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE);
        String user_id = preferences.getString("id", "null");
        
        this.mRadecRequestTask.addParameter("KUNN2", user_id);
        this.mRadecRequestTask.addParameter("keyword", mKeyword);
        this.mRadecRequestTask.execute();

    }

    @Override
    public void processResult(String mResult) {

        System.out.println(mResult);

        JSONArray mOrders = null;

        try {
            mOrders = new JSONArray(mResult);
        } catch (Exception e) {
            this.mRadecServiceHandler.handleService(ERROR, e.getMessage());
            e.printStackTrace();
        }

        if(mOrders != null)
            this.mRadecServiceHandler.handleService(ORDERS, mOrders);

    }

}
