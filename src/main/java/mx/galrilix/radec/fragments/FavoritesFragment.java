/*
 * Lists the stored favorites through FavoritesListAdapter and keeps the rows the user has checked
 * in mSelectionList, which the adapter fills through favoriteChecked and favoriteUnchecked. The
 * trash icon hands that list to the adapter for removal, starts an empty one and redraws the rows.
 * Opening a product pushes a FAVORITES back entry holding the current selection and replaces the
 * main container with a ProductDetailFragment.
 */
package mx.galrilix.radec.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.LinkedList;

import mx.galrilix.radec.R;
import mx.galrilix.radec.adapters.FavoritesListAdapter;
import mx.galrilix.radec.managers.BackManager;
import mx.galrilix.radec.managers.interfaces.FavoriteSelectionInterface;
import mx.galrilix.radec.managers.interfaces.ProductViewer;

import org.json.JSONObject;

public class FavoritesFragment extends Fragment implements FavoriteSelectionInterface, ProductViewer {

    private Activity mActivity;
    /**
     * Checked favorites in the order they were checked; nothing stops the same product from being
     * added twice.
     */
    private LinkedList<JSONObject> mSelectionList;

    public FavoritesFragment(Activity activity){
        mActivity = activity;
        mSelectionList = new LinkedList<JSONObject>();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View contentView = inflater.inflate(R.layout.fragment_favorites, container, false);

        final ListView favoritesList = (ListView) contentView.findViewById(R.id.favorites_list_view);
        final FavoritesListAdapter favoritesListAdapter = new FavoritesListAdapter(mActivity, this, this);
        favoritesList.setAdapter(favoritesListAdapter);

        ImageView trashImg = (ImageView) contentView.findViewById(R.id.favorites_trash_imageview);
        trashImg.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View view){
                favoritesListAdapter.favoritesRemoveList(mSelectionList);
                // A new list is assigned rather than clearing the old one, so the list just handed
                // to the adapter is not emptied under it.
                mSelectionList = new LinkedList<JSONObject>();
                favoritesList.invalidateViews();
            }
        });

        return contentView;
    }

    @Override public void favoriteChecked(JSONObject product) {
        mSelectionList.add(product);
    }

    @Override public void favoriteUnchecked(JSONObject product) {
        // A redrawn row holds a new copy of the favorite, so the checked one is found by its code.
        for (JSONObject selected : mSelectionList)
            if (selected.optString("sap_code").equalsIgnoreCase(product.optString("sap_code"))) {
                // Returning right after the removal ends the loop before the iterator can throw
                // ConcurrentModificationException, and it drops only the first match.
                mSelectionList.remove(selected);
                return;
            }
    }

    @Override public void handleProductSelection(JSONObject product) {
        ProductDetailFragment productsDetail = new ProductDetailFragment(mActivity);
        productsDetail.setData(product);
        // The FAVORITES entry stores the current selection list.
        BackManager.getInstance().push(BackManager.FAVORITES, mSelectionList);
        mActivity.getFragmentManager().beginTransaction().replace(R.id.container, productsDetail).commit();
    }

    /**
     * Favorites are shown all at once, so there is nothing more to load.
     */
    @Override public void handleLoadMoreProducts() {}
}
