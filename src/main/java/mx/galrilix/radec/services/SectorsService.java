/*
 * Fetches sector and family data from the sectorsFamilies endpoint, optionally narrowed by family,
 * vehicle or new-product filters. Unfiltered replies are cached in the sectors file and sent as
 * SECTORS, while filtered ones are sent as CATEGORY_SECTOR_FAMILIES. When a reply cannot be
 * parsed, the cached copy stands in for it.
 */
package mx.galrilix.radec.services;

import android.content.Context;

import mx.galrilix.radec.R;
import mx.galrilix.radec.managers.FileManager;

import org.json.JSONArray;
import org.json.JSONException;

public class SectorsService extends RadecService {
    
    private Context mContext;
    /**
     * Set by getSectors once any filter is given and never cleared, so it decides both caching and
     * the type code for every reply of this instance.
     */
    private boolean isFiltered = false;

    public SectorsService(Context context, RadecServiceHandler handler) {
        super(context, handler);
        mContext = context;
        super.mRadecRequestTask.setEndPoint("sectorsFamilies");
        super.mRadecRequestTask.setHandler(this);
    }

    @Override
    public void processResult(String result) {
        JSONArray response;
        try {
            response = new JSONArray(result);
            try {
                // Only unfiltered data overwrites the cache, so the stored copy holds the full
                // list; with a handler present this branch delivers SECTORS and returns before the
                // common send below.
                if ( !isFiltered) {
                    FileManager.writeToFile(mContext, mContext.getString(R.string.sectors_file), result);
                    if (super.mRadecServiceHandler != null) {
                        if(isFiltered) {
                            super.mRadecServiceHandler.handleService(SectorsService.CATEGORY_SECTOR_FAMILIES, response);
                            return;
                        }
                        super.mRadecServiceHandler.handleService(SectorsService.SECTORS, response);
                        return;
                    }
                }
            }catch (Exception e){
                // If caching or delivery throws, ERROR is reported; response is still set, so the
                // send below also delivers the parsed reply.
                FileManager.readFromFile(mContext, mContext.getString(R.string.sectors_file));
                super.mRadecServiceHandler.handleService(SectorsService.ERROR,"Error al cargar Sectores");
            }
        } catch (Exception e) {
            response = null;

            String data = FileManager.readFromFile(mContext, mContext.getString(R.string.sectors_file));
            // A missing, empty or unparseable cached copy reports ERROR; a readable one is sent
            // below in place of the reply.
            if(data == null || data.equalsIgnoreCase("")){
                super.mRadecServiceHandler.handleService(SectorsService.ERROR,"Error al cargar Sectores");
            } else {
                try{
                    response = new JSONArray(data);
                }catch (JSONException e2){
                    super.mRadecServiceHandler.handleService(SectorsService.ERROR,"Error al cargar Sectores");
                }
            }
        }
        // Filtered results, and the cached copy, reach the handler here; filtered ones as
        // CATEGORY_SECTOR_FAMILIES, without being cached.
        if(response != null){
            super.mRadecServiceHandler.handleService(isFiltered ? SectorsService.CATEGORY_SECTOR_FAMILIES : SectorsService.SECTORS, response);
        }
    }

    public void getSectors() {
        getSectors(null, null, null, null, false);
    }

    /**
     * Each non-null argument adds its parameter and marks the request filtered; for example
     * getSectors("F1", null, null, null, true) sends familycode=F1 and newproducts=1, and the
     * reply arrives as CATEGORY_SECTOR_FAMILIES.
     */
    public void getSectors(String familycode, String brand, String model, String year, boolean isNew) {
        if (familycode != null) {
            addParams("familycode", familycode);
            isFiltered = true;
        }
        if (brand != null) {
            addParams("brand", brand);
            isFiltered = true;
        }
        if (model != null) {
            addParams("model", model);
            isFiltered = true;
        }
        if (year != null) {
            addParams("year", year);
            isFiltered = true;
        }
        if (isNew) {
            addParams("newproducts", "1");
            isFiltered = true;
        }
        mRadecRequestTask.execute();
    }
}
