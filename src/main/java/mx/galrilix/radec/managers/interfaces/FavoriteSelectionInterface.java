/*
 * Callback contract for a favorite JSON object being checked or unchecked.
 */
package mx.galrilix.radec.managers.interfaces;

import org.json.JSONObject;

public interface FavoriteSelectionInterface{

    public void favoriteChecked(JSONObject mFavorite);
    public void favoriteUnchecked(JSONObject mFavorite);
    
}
