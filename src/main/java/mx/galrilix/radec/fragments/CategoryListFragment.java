/*
 * Shows categories in a list through a CategoryListAdapter built in the constructor. That adapter
 * receives the CategorySelection callback and a RadecAPI whose handler is this fragment. Since
 * handleService is empty, any service reply made through that API is dropped here. setData updates
 * both the field and the adapter, before or after the view is created.
 */
package mx.galrilix.radec.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import mx.galrilix.radec.CategorySelection;
import mx.galrilix.radec.R;
import mx.galrilix.radec.RadecAPI;
import mx.galrilix.radec.adapters.CategoryListAdapter;
import mx.galrilix.radec.services.RadecServiceHandler;

import org.json.JSONArray;

public class CategoryListFragment extends Fragment implements RadecServiceHandler{

    private Context mContext;
    private JSONArray mData;
    private CategoryListAdapter mAdapter;
    private RadecAPI mApi;

    public CategoryListFragment(Context context, JSONArray categories, CategorySelection catSel) {

        mContext = context;
        mData = categories;
        mApi = new RadecAPI(mContext,this);
        mAdapter = new CategoryListAdapter(mContext, mData, catSel, mApi);
    }

    /**
     * The adapter receives the same array as the field, so both always refer to the latest
     * categories.
     */
    public void setData(JSONArray categories) {

        this.mData = categories;
        mAdapter.setData(categories);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_category_list, container, false);
        ListView list = (ListView) root.findViewById(R.id.category_listview);

        list.setAdapter(mAdapter);

        return root;
    }

    @Override
    public void handleService(int operation, Object data) {

    }
}
