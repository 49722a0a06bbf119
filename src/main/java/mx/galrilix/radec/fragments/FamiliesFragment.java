/*
 * Shows one sector's families as a grid or a list inside families_container, and hooks the footer
 * filter buttons up through the shared FilterManager singleton. handleReady builds or refreshes
 * both child fragments from mFamilies, shows the one chosen by useGrid and registers this fragment
 * with FilterManager again. It runs on every onStart and again when handleService receives a
 * sector reply. It uses the search header and buttons found in onCreateView, so the view must
 * exist first. Choosing a family or searching pushes a FAMILIES back entry with the sector id and
 * families, then replaces the main container with a ProductsFragment.
 */
package mx.galrilix.radec.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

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

public class FamiliesFragment extends Fragment implements CategorySelection, SearchHeaderInterface, RadecServiceHandler{
    private Activity mActivity;
    private RadecAPI mAPI;
    /**
     * Families currently shown; handleService replaces them with the matching sector's array, or
     * with an empty one when no sector matches.
     */
    private JSONArray mFamilies = null;
    private CategoryGridFragment mCategoryGridFragment;
    private CategoryListFragment mCategoryListFragment;
    private SearchHeaderHandler mSearchHeaderHandler;
    /**
     * Display mode, kept in step with BackManager by clickGrid and clickList and passed on to
     * ProductsFragment.
     */
    private boolean useGrid = true;
    private BackManager mBackManager = BackManager.getInstance();
    private boolean newProductsOnly;
    private String mSectorID;
    /**
     * Read only in onCreateView, so setTriggerFilters must be called before the view is created to
     * have any effect.
     */
    private boolean willTriggerFilters = false;
    private Button brandsButton, modelsButton, yearButton;

    /**
     * Leaves the activity, API and data unset; the other constructors are the ones that fill them.
     */
    public FamiliesFragment(){};

    /**
     * Delegates with newProductsOnly set to false.
     */
    public FamiliesFragment(Activity activity, JSONArray families, String sectorID){
        this(activity, families, false, sectorID);
        mAPI = new RadecAPI(mActivity, this);
    }

    public FamiliesFragment(Activity activity, JSONArray families, boolean newProductsOnly, String sectorID){
        mActivity = activity;
        mAPI = new RadecAPI(mActivity, this);
        mFamilies = families;
        this.newProductsOnly = newProductsOnly;
        mSectorID = sectorID;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View contentView;
        if(mAPI.isTablet()){
            contentView = inflater.inflate(R.layout.fragment_families, container, false);
        } else {
            contentView = inflater.inflate(R.layout.fragment_families_mobile, container, false);
        }

        // The header gets this fragment as its SearchHeaderInterface, which is the one that
        // receives clickGrid, clickList and clickSearch.
        mSearchHeaderHandler = new SearchHeaderHandler(mActivity, contentView, this);

        brandsButton = (Button) contentView.findViewById(R.id.footer_filter_brand_button);
        modelsButton = (Button) contentView.findViewById(R.id.footer_filter_model_button);
        yearButton = (Button) contentView.findViewById(R.id.footer_filter_year_button);

        // Asks FilterManager to start the sector families request; its reply comes back through
        // handleService.
        if(willTriggerFilters){
            FilterManager.getInstance().triggerSectorsFamilies();
        }

        return contentView;
    }

    @Override public void onStart(){
        super.onStart();

        handleReady();
    }

    /**
     * Reuses existing child fragments and only swaps their data, so a restart or a refreshed
     * family list updates them in place.
     */
    public void handleReady(){
        if(mCategoryGridFragment == null){
            mCategoryGridFragment = new CategoryGridFragment(mActivity, mFamilies, this);
        } else {
            mCategoryGridFragment.setData(mFamilies);
        }

        if(mCategoryListFragment == null){
            mCategoryListFragment = new CategoryListFragment(mActivity, mFamilies, this);
        } else {
            mCategoryListFragment.setData(mFamilies);
        }

        // Replaces whichever child is showing and keeps the header's grid or list state matching
        // it.
        if(useGrid){
            clickGrid();
            mSearchHeaderHandler.setGrid();
        } else {
            clickList();
            mSearchHeaderHandler.setList();
        }

        // FilterManager is a singleton, so registering here makes this fragment and these buttons
        // the target of filter replies, replacing any screen that registered before.
        FilterManager filterManager = FilterManager.getInstance();
        filterManager.setActivity(mActivity);
        filterManager.setRadecServiceHandler(this);
        filterManager.setBrandsButton(brandsButton);
        filterManager.setYearButton(yearButton);
        filterManager.setModelsButton(modelsButton);
        filterManager.initializeButtons();
        filterManager.handleAsCategoryView();
    }

    /**
     * Needs a "code" entry on the family; if it is missing the JSONException is only printed and
     * no navigation happens, because the push and the replace come after the reads.
     */
    @Override public void handleSelection(JSONObject family) {
        try {
            ProductsFragment productsFragment = new ProductsFragment(mActivity, false, newProductsOnly);
            productsFragment.setFamily(family.getString("code"));
            productsFragment.setUseGrid(useGrid);

            FilterManager filterManager = FilterManager.getInstance();
            filterManager.setFamilyCode(family.getString("code"));
            filterManager.setNewProducts(newProductsOnly);

            JSONObject data = new JSONObject();
            data.put("id", mSectorID);
            data.put("families", mFamilies);
            // The FAMILIES entry stores the same sector id and families this fragment was built from.
            mBackManager.push(BackManager.FAMILIES, data);

            mActivity.getFragmentManager().beginTransaction().replace(R.id.container, productsFragment).commit();
        } catch(JSONException e){
            e.printStackTrace();
        }
    }

    public void setUseGrid(boolean useGrid){
        this.useGrid = useGrid;
    }

    @Override public void clickGrid() {
        // commitAllowingStateLoss lets the swap go through even when it runs from onStart or a
        // service callback after the activity has saved its state.
        mActivity.getFragmentManager().beginTransaction().replace(R.id.families_container, mCategoryGridFragment).commitAllowingStateLoss();
        useGrid = true;
        mBackManager.setUseGrid(true);
    }

    @Override public void clickList() {
        mActivity.getFragmentManager().beginTransaction().replace(R.id.families_container, mCategoryListFragment).commitAllowingStateLoss();
        useGrid = false;
        mBackManager.setUseGrid(false);
    }

    @Override public void clickSearch(String query) {
        // Unlike handleSelection, a failed put is only printed, so the back entry is pushed and
        // navigation still happens.
        ProductsFragment productsFragment =  new ProductsFragment(mActivity, true, newProductsOnly);
        FilterManager filterManager = FilterManager.getInstance();
        filterManager.setSearch(true);
        filterManager.setKeyword(query);
        filterManager.setNewProducts(newProductsOnly);

        JSONObject data = new JSONObject();
        try {
            data.put("id", mSectorID);
            data.put("families", mFamilies);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mBackManager.push(BackManager.FAMILIES, data);
        mBackManager.setUseGrid(useGrid);
        mActivity.getFragmentManager().beginTransaction().replace(R.id.container, productsFragment).commit();
    }

    /**
     * Both SECTORS and CATEGORY_SECTOR_FAMILIES reply with a JSONArray of sectors; this picks the
     * sector whose "id" equals mSectorID, ignoring case.
     */
    @Override public void handleService(int serviceID, Object response) {
        switch(serviceID){
            case RadecService.SECTORS:
            case RadecService.CATEGORY_SECTOR_FAMILIES:
                // A reply that comes after this screen was left has nowhere to go.
                if(!isAdded())
                    break;
                JSONArray response_array = (JSONArray) response;
                JSONObject obj = null;
                for(int i = 0; i < response_array.length(); i++){
                    try {
                        obj = response_array.getJSONObject(i);
                        if(obj.getString("id").equalsIgnoreCase(mSectorID)){
                            break;
                        }
                    } catch (JSONException e){
                        Log.e("FamiliesFragment", "Error getting Sector Data");
                    }
                    // Reached only when the break did not run, so obj stays non-null only for a
                    // match. Example: ids "3" and "7" with mSectorID "7": at i=0 obj is reset to
                    // null, at i=1 the break keeps it. An entry that fails to parse also ends up
                    // null.
                    obj = null;
                }
                if(obj != null){
                    try{
                        // If the matched sector has no "families" array, the error is logged and
                        // mFamilies keeps its previous value.
                        mFamilies = obj.getJSONArray("families");
                    } catch(Exception e){
                        Log.e("FamiliesFragment", "Error assigning Sector Families");
                    }
                } else {
                    Toast.makeText(mActivity, "No existen familias para el filtro seleccionado", Toast.LENGTH_SHORT).show();
                    // An empty array leaves both child fragments with nothing to show rather than
                    // stale families.
                    mFamilies = new JSONArray();
                }
                // Redraws with the new data and registers with FilterManager again.
                handleReady();
                break;
        }
    }

    public void setTriggerFilters(boolean willTrigger){
        willTriggerFilters = willTrigger;
    }
}
