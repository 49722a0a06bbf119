/*
 * Shows a JSON array of categories as list rows, each with a name and an optional icon loaded by
 * SmartImageView, and passes a tapped row's JSON object to the CategorySelection handler. The
 * RadecAPI instance is used only to choose between the tablet and mobile row layouts. setData
 * swaps the array and redraws the list.
 */
package mx.galrilix.radec.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import mx.galrilix.radec.CategorySelection;
import mx.galrilix.radec.R;
import mx.galrilix.radec.RadecAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListAdapter extends BaseAdapter{
    /**
     * Must not be null, because getCount reads its length directly.
     */
    private JSONArray mData;
    private LayoutInflater mInflater;
    private RadecAPI mApi;
    private CategorySelection mSelectionHandler;

    public CategoryListAdapter(Context context, JSONArray data, CategorySelection selectionHandler, RadecAPI api){
        this.mData = data;
        this.mInflater = LayoutInflater.from(context);
        this.mSelectionHandler = selectionHandler;
        this.mApi = api;
    }

    public void setData(JSONArray data){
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
            // Ids come from the entry's "id"; any failure gives 0.
            itemId = jsonObject.getLong("id");
        } catch(JSONException e){
            e.printStackTrace();
        }
        return itemId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container){
        final JSONObject jsonObject = (JSONObject)  getItem(position);

        // A layout is chosen only for a newly inflated row; recycled rows keep the layout they
        // already have.
        if( convertView == null)
            if(mApi.isTablet())
                convertView = mInflater.inflate(R.layout.category_list_item, container, false);
            else
                convertView = mInflater.inflate(R.layout.category_list_item_mobile, container, false);

        TextView categoryText = (TextView) convertView.findViewById(R.id.category_list_item_title_textview);
        SmartImageView iconImage = (SmartImageView) convertView.findViewById(R.id.category_list_item_icon_imageview);

        // The listener is set on every bind, so a tap reports this position's entry rather than
        // the entry a recycled row showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectionHandler.handleSelection(jsonObject);
            }
        });

        try {
            categoryText.setText(jsonObject.getString("name"));

            // The image is optional. Entries without an "image" field get an empty address, so a
            // recycled row drops its previous icon.
            if(jsonObject.has("image"))
                iconImage.setImageUrl(jsonObject.getString("image"));
            else
                iconImage.setImageUrl(null);
        } catch (JSONException e) {
            // When the name is missing, this placeholder is shown, and the icon keeps its previous
            // image because the image step is skipped.
            categoryText.setText("Error loading text");
            e.printStackTrace();
        }

        return convertView;
    }

}
