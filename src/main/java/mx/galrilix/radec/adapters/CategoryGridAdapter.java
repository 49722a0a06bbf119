/*
 * Shows a JSON array of categories as grid cells, each with a name and an optional icon, and
 * passes a tapped cell's JSON object to the CategorySelection handler. The adapter holds the array
 * directly. setData replaces it and redraws the grid. Icons load through the shared ImageLoader
 * instance.
 */
package mx.galrilix.radec.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import mx.galrilix.radec.CategorySelection;
import mx.galrilix.radec.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryGridAdapter extends BaseAdapter{
    /**
     * Must not be null, because getCount reads its length directly.
     */
    private JSONArray mData;
    private LayoutInflater mInflater;
    private CategorySelection mSelectionHandler;

    public CategoryGridAdapter(Context context, JSONArray data, CategorySelection selectionHandler){
        this.mData = data;
        this.mInflater = LayoutInflater.from(context);
        this.mSelectionHandler = selectionHandler;
    }

    public void setData(JSONArray data){
        // Replaces the whole array; any cell drawn after this uses the new entries.
        this.mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.length();
    }

    @Override
    public Object getItem(int i) {
        JSONObject jsonObject = null;
        try {
            // A failed lookup is logged, and null is returned.
            jsonObject = (JSONObject) mData.get(i);
        } catch(JSONException e){
            e.printStackTrace();

        }
        return jsonObject;
    }

    @Override
    public long getItemId(int i) {
        JSONObject jsonObject = null;
        long itemId = 0;
        try {
            jsonObject = (JSONObject) mData.get(i);
            // Ids come from each entry's "id"; any lookup failure gives 0, so several cells can
            // share id 0.
            itemId = jsonObject.getLong("id");
        } catch(JSONException e){
            e.printStackTrace();
        }
        return itemId;
    }

    @Override
    public boolean hasStableIds(){
        // Ids are not declared stable, so the grid does not keep views tied to ids across data
        // changes.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container){
        final JSONObject jsonObject = (JSONObject)  getItem(position);

        if( convertView == null)
            convertView = mInflater.inflate(R.layout.category_grid_item, container, false);

        // The listener is set again on every bind, so a recycled cell reports the entry it now
        // shows and not the one it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectionHandler.handleSelection(jsonObject);
            }
        });

        TextView categoryText = (TextView) convertView.findViewById(R.id.category_grid_item_title_textview);
        ImageView iconImage = (ImageView) convertView.findViewById(R.id.category_grid_item_icon_imageview);
        try {
            categoryText.setText(jsonObject.getString("name"));

            // The image is optional. Entries without an "image" field show the logo of an empty
            // address, in place of a recycled cell's icon.
            if(jsonObject.has("image"))
                ImageLoader.getInstance().displayImage( jsonObject.getString("image") ,iconImage);
            else
                ImageLoader.getInstance().displayImage(null, iconImage);
        } catch (JSONException e) {
            // When the name is missing, this placeholder replaces a recycled cell's old text, and
            // the icon step is skipped.
            categoryText.setText("Error loading text");
            e.printStackTrace();
        }

        return convertView;
    }

}
