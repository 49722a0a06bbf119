/*
 * Shows the product sectors as a grid or a list and leads on to a sector's families or to a
 * product search. The constructor starts the user update and car filter requests before any view
 * exists. When car filters arrive, the shared FilterManager singleton is configured and
 * triggerSectorsFamilies is called. A SECTORS or CATEGORY_SECTOR_FAMILIES result then goes to
 * handleReady, which builds both child fragments and shows one of them in sectors_container.
 * Before it replaces the main container, navigation pushes SECTORS onto the shared BackManager so
 * that back rebuilds this screen.
 */
package mx.galrilix.radec.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import mx.galrilix.radec.CategorySelection;
import mx.galrilix.radec.R;
import mx.galrilix.radec.RadecAPI;
import mx.galrilix.radec.managers.BackManager;
import mx.galrilix.radec.managers.FilterManager;
import mx.galrilix.radec.managers.SearchHeaderHandler;
import mx.galrilix.radec.managers.interfaces.SearchHeaderInterface;
import mx.galrilix.radec.services.RadecService;
import mx.galrilix.radec.services.RadecServiceHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for sectors view and navigation through families
 * Functionality is delegated to GridFragment and ListFragment
 *
 */
public class SectorsFragment extends Fragment implements RadecServiceHandler, CategorySelection, SearchHeaderInterface {
    private Activity mActivity;
    private RadecAPI radecAPI;
    /**
     * Stays null until a sectors result arrives; handleReady builds both child fragments from it.
     */
    private JSONArray mSectorsArray = null;
    private SearchHeaderHandler mSearchHeaderHandler;
    /**
     * Starts as grid; setGridLayout and setListLayout keep it current, and its value is handed to
     * FamiliesFragment and BackManager.
     */
    private boolean useGrid = true; // Grid or List

    private CategoryGridFragment mCategoryGridFragment;
    private CategoryListFragment mCategoryListFragment;

    /**
     * Same singleton that BackManager.getInstance returns everywhere, so the pushes and mode made
     * here are the ones processBack later reads.
     */
    private BackManager mBackManager = BackManager.getInstance();
    /**
     * Carried into FilterManager for category and search views and into FamiliesFragment on
     * selection.
     */
    private boolean newProductsOnly = false;

    public SectorsFragment() {
    }
    public SectorsFragment(Activity activity) {
        this(activity, false);
    }

    /**
     * Both requests are issued here with this fragment as the handler, before onCreateView has
     * run.
     */
    public SectorsFragment(Activity activity, boolean newOnly) {
        newProductsOnly = newOnly;
        this.mActivity = activity;

        this.radecAPI = new RadecAPI(this.mActivity, this);
        this.radecAPI.updateUser();

        this.radecAPI.getCarFilters();
    }

    public void setUseGrid(boolean useGrid) {
        this.useGrid = useGrid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // The tablet and phone layouts differ; the button ids below are looked up in whichever one
        // was inflated.
        if (this.radecAPI.isTablet())
            view = inflater.inflate(R.layout.fragment_sectors, container, false);
        else
            view = inflater.inflate(R.layout.fragment_sectors_mobile, container, false);
        mSearchHeaderHandler = new SearchHeaderHandler(this.mActivity, view, this);
        // Keeps the soft keyboard hidden when the screen first shows, even though the header holds
        // a search field.
        mActivity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        );

        // FilterManager is a singleton, so each new view points it at this activity, this handler
        // and this view's footer buttons, replacing whatever an earlier screen set.
        FilterManager fm = FilterManager.getInstance();
        fm.setActivity(mActivity);
        fm.setRadecServiceHandler(this);
        fm.setBrandsButton((Button) view.findViewById(R.id.footer_filter_brand_button));
        fm.setModelsButton((Button) view.findViewById(R.id.footer_filter_model_button));
        fm.setYearButton((Button) view.findViewById(R.id.footer_filter_year_button));
        return view;
    }

    @Override
    public void handleService(int method, Object result) {
        switch (method) {
            // SECTORS and CATEGORY_SECTOR_FAMILIES are handled alike: both results are cast to the
            // sectors JSONArray.
            case RadecService.SECTORS:
            case RadecService.CATEGORY_SECTOR_FAMILIES:
                // A reply that comes after this screen was left has nowhere to go.
                if (!isAdded())
                    break;
                // The cast assumes a JSONArray for both request types.
                mSectorsArray = (JSONArray)result;
                handleReady();
                break;

            // car filters request
            case RadecService.CAR_FILTERS:
                // Order matters: the new-only flag and car filters are stored before
                // initializeButtons, category view mode is set next, and triggerSectorsFamilies
                // runs last.
                FilterManager fm = FilterManager.getInstance();
                fm.setNewProducts(newProductsOnly);
                fm.setCarFilters((JSONArray)result);

                fm.initializeButtons();
                fm.handleAsCategoryView();

                fm.triggerSectorsFamilies();
                break;
        }
    }

    public void handleReady() {
        // Both children are built from the same array, so the grid/list toggle swaps views without
        // a new request; this fragment receives their selections.
        mCategoryGridFragment = new CategoryGridFragment(this.mActivity, mSectorsArray, this);
        mCategoryListFragment = new CategoryListFragment(this.mActivity, mSectorsArray, this);
        if (this.useGrid) {
            setGridLayout();
            // Keeps the search header's toggle state matched to the child fragment just shown.
            mSearchHeaderHandler.setGrid();
        } else {
            setListLayout();
            mSearchHeaderHandler.setList();
        }
    }

    public void setListLayout() {

        // commitAllowingStateLoss lets this run from a network callback after the activity saved
        // its state, where a plain commit would throw IllegalStateException.
        mActivity.getFragmentManager().beginTransaction()
                .replace(R.id.sectors_container, mCategoryListFragment)
                .commitAllowingStateLoss();

        // The local flag and BackManager's flag are both updated, so screens rebuilt by back use
        // the same mode.
        useGrid = false;
        mBackManager.setUseGrid(false);
    }

    public void setGridLayout() {
        mActivity.getFragmentManager().beginTransaction()
                .replace(R.id.sectors_container, mCategoryGridFragment)
                .commitAllowingStateLoss();
        useGrid = true;
        mBackManager.setUseGrid(true);
    }

    @Override
    public void handleSelection(JSONObject item) {
        try {
            Log.d("SELECTION", item.toString());
            // The item must hold a "families" array and an "id" string; if either is missing,
            // JSONException is caught and logged, and nothing is pushed or shown.
            FamiliesFragment familiesFragment = new FamiliesFragment(mActivity, item.getJSONArray("families"), newProductsOnly, item.getString("id"));
            familiesFragment.setUseGrid(useGrid);

            // SECTORS is pushed with null params because BackManager rebuilds sectors without any
            // saved state.
            mBackManager.push(BackManager.SECTORS, null);
            mBackManager.setUseGrid(useGrid);
            mActivity.getFragmentManager().beginTransaction()
                    .replace(R.id.container, familiesFragment)
                    .commit();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Search header interface implementation
     */

    @Override
    public void clickGrid() {
        // Swaps to a child built by handleReady; the children exist only after a sectors result
        // has arrived.
        setGridLayout();
    }

    @Override
    public void clickList() {
        setListLayout();
    }

    @Override
    public void clickSearch(String text) {
        // FilterManager is put into search mode with the typed keyword and new-only flag before
        // the products screen is shown.
        ProductsFragment productsFragment = new ProductsFragment(mActivity, true);
        FilterManager fm = FilterManager.getInstance();
        fm.setSearch(true);
        fm.setKeyword(text);
        fm.setNewProducts(newProductsOnly);

        // Going back rebuilds sectors, and BackManager then clears this keyword.
        mBackManager.push(BackManager.SECTORS, null);
        mActivity.getFragmentManager().beginTransaction()
                .replace(R.id.container, productsFragment)
                .commit();
    }
}
