/*
 * Fetches the directory endpoint and passes the parsed JSONArray to the service handler as
 * DIRECTORIES, or ERROR with the exception message when the body is not an array.
 */
package mx.galrilix.radec.services;

import android.content.Context;

import org.json.JSONArray;

public class DirectoriesService extends RadecService{

    private Context mContext;
    
    public DirectoriesService(Context mContext, RadecServiceHandler mRadecServiceHandler){
        super(mContext, mRadecServiceHandler);

        this.mContext = mContext;

        this.mRadecRequestTask.setEndPoint("directory");
        this.mRadecRequestTask.setHandler(this);

    }

    /**
     * Executes the inherited task, so it can be called only once per instance.
     */
    public void getDirectories(){
        this.mRadecRequestTask.execute();
    }

    @Override
    public void processResult(String mResult) {

        JSONArray mDirectories = null;

        try {
            // On a bad or missing body only ERROR is sent, never the success callback.
            mDirectories = new JSONArray(mResult);
        } catch (Exception e) {
            this.mRadecServiceHandler.handleService(ERROR, e.getMessage());
            e.printStackTrace();
        }

        if(mDirectories != null)
            this.mRadecServiceHandler.handleService(DIRECTORIES, mDirectories);

    }

}
