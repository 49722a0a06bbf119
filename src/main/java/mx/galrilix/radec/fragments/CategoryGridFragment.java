/*
 * Shows categories in a grid through a CategoryGridAdapter that is built in the constructor with
 * the CategorySelection callback. setData replaces the data in both the field and the adapter, so
 * it works whether or not the view exists yet. The grid uses three columns on tablets and two
 * otherwise.
 */
package mx.galrilix.radec.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import mx.galrilix.radec.CategorySelection;
import mx.galrilix.radec.R;
import mx.galrilix.radec.RadecAPI;
import mx.galrilix.radec.adapters.CategoryGridAdapter;

import org.json.JSONArray;

public class CategoryGridFragment extends Fragment {

    private Context mContext;
    private JSONArray mData;
    private CategoryGridAdapter mAdapter;

    public CategoryGridFragment(Context context, JSONArray categories, CategorySelection catSel) {

        mContext = context;
        mData = categories;

        mAdapter = new CategoryGridAdapter(mContext, mData, catSel);
    }

    public void setData(JSONArray categories) {

        this.mData = categories;
        mAdapter.setData(categories);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_category_grid, container, false);
        GridView grid = (GridView) root.findViewById(R.id.category_gridview);

        // A RadecAPI with a null handler is created only to ask isTablet; no service call is made
        // through it.
        RadecAPI api = new RadecAPI(mContext, null);
        if(api.isTablet())
            grid.setNumColumns(3);
        else
            grid.setNumColumns(2);

        grid.setAdapter(mAdapter);

        return root;
    }
}
