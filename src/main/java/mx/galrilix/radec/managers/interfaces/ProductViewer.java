/*
 * Callback contract for a selected product JSON object and for requests to load more products.
 */
package mx.galrilix.radec.managers.interfaces;

import org.json.JSONObject;

public interface ProductViewer{

    public void handleProductSelection(JSONObject mProduct);

    public void handleLoadMoreProducts();
    
}
