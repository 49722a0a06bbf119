/*
 * Fetches the promotions endpoint and passes the parsed JSONArray to the service handler as
 * PROMOTIONS, or ERROR with the exception message.
 */
package mx.galrilix.radec.services;

import android.content.Context;

import org.json.JSONArray;

public class PromotionsService extends RadecService{

    private Context mContext;

    public PromotionsService(Context mContext, RadecServiceHandler mRadecServiceHandler){
        super(mContext, mRadecServiceHandler);

        this.mContext = mContext;
        
        this.mRadecRequestTask.setEndPoint("promotions");
        this.mRadecRequestTask.setHandler(this);

    }

    /**
     * Executes the inherited task, so only one call per instance is possible.
     */
    public void getPromotions(){
        this.mRadecRequestTask.execute();
    }

    @Override
    public void processResult(String mResult) {
        JSONArray mPromotions = null;
        try {

            // A bad or missing body sends only ERROR.
            mPromotions = new JSONArray(mResult);

        } catch (Exception e) {
            this.mRadecServiceHandler.handleService(ERROR, e.getMessage());
            e.printStackTrace();
        }

        if(mPromotions != null)
            this.mRadecServiceHandler.handleService(PROMOTIONS, mPromotions);
    }

}
