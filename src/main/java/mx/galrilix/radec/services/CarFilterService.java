/*
 * Downloads the car filter list from the carFilters endpoint and caches the raw body through
 * FileManager, in the file named by the filters_file resource. The handler gets CAR_FILTERS with
 * the parsed JSONArray only when both parsing and the file write succeed. Otherwise it gets ERROR
 * with a fixed message.
 */
package mx.galrilix.radec.services;

import android.content.Context;

import mx.galrilix.radec.R;
import mx.galrilix.radec.managers.FileManager;

import org.json.JSONArray;
import org.json.JSONException;

public class CarFilterService extends RadecService{

    /**
     * Hides the inherited mContext field of the same name; only this one is read here.
     */
    private Context mContext;
    
    public CarFilterService(Context mContext, RadecServiceHandler mRadecServiceHandler){
        super(mContext, mRadecServiceHandler);

        this.mContext = mContext;
        this.mRadecRequestTask.setEndPoint("carFilters");
        this.mRadecRequestTask.setHandler(this);
    }

    /**
     * Runs the single inherited task; like any AsyncTask, it can be executed once per instance.
     */
    public void getCarFilters(){
        this.mRadecRequestTask.execute();
    }

    @Override
    public void processResult(String mResult) {
        JSONArray mFilters = null;
        try {

            mFilters = new JSONArray(mResult);

            try {
                // The unchanged body text is written, so the cached file holds exactly what the
                // server sent.
                FileManager.writeToFile(mContext, mContext.getString(R.string.filters_file), mResult);
            } catch (Exception mException) {

                String savedResult = FileManager.readFromFile(mContext, mContext.getString(R.string.filters_file));

                if(savedResult == null && !savedResult.equalsIgnoreCase("")){

                    try{
                        new JSONArray(savedResult);
                    }catch(JSONException e){
                       this.mRadecServiceHandler.handleService(ERROR, "Error al cargar filtros");
                       e.printStackTrace();
                    }
                    return;

                }

                // When the write fails, the filters just parsed are not delivered, and the handler
                // sees ERROR instead.
                this.mRadecServiceHandler.handleService(ERROR, "Error al cargar filtros");
                return;

            }

        } catch (Exception mException) {

            // A body that is not a JSON array, including a failed request, ends here and is
            // reported as ERROR.
            mFilters = null;
            FileManager.readFromFile(mContext, mContext.getString(R.string.filters_file));
            this.mRadecServiceHandler.handleService(ERROR, "Error al cargar filtros");

        }

        // Unlike the ERROR calls above, the success call checks that a handler was given.
        if(mFilters != null && mRadecServiceHandler != null)
            this.mRadecServiceHandler.handleService(CAR_FILTERS, mFilters);
        
    }

}
