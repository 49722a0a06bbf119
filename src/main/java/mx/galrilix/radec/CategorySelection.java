package mx.galrilix.radec;

import org.json.JSONObject;

/**
 * Receives the sector or family that was tapped in a category grid or list.
 */
public interface CategorySelection {
    public void handleSelection(JSONObject item);
}
