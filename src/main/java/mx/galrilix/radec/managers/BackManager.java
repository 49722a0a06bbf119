/*
 * Keeps a stack of screens to return to and rebuilds the matching fragment when back is pressed,
 * like a browser's back button. Before navigating away, callers push a screen id with its saved
 * params. processBack pops the newest entry, and loadFragment builds a new fragment of that kind
 * and replaces R.id.container with it. When the stack is empty, the activity's task is sent to the
 * background. The single shared instance must get an activity through setActivity before any back
 * handling, and its useGrid flag sets the mode of rebuilt sectors, families and products screens.
 */
package mx.galrilix.radec.managers;

import android.app.Activity;

import java.util.Stack;

import mx.galrilix.radec.R;
import mx.galrilix.radec.fragments.CartFragment;
import mx.galrilix.radec.fragments.FamiliesFragment;
import mx.galrilix.radec.fragments.FavoritesFragment;
import mx.galrilix.radec.fragments.OrderDetailFragment;
import mx.galrilix.radec.fragments.OrdersFragment;
import mx.galrilix.radec.fragments.ProductDetailFragment;
import mx.galrilix.radec.fragments.ProductsFragment;
import mx.galrilix.radec.fragments.SectorsFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will handle backspace navigation in CAR, mimicking behavior of a browser
 * back button.
 *
 */
public class BackManager {
    /**
     * Last-in, first-out. Params are a JSONObject for FAMILIES, PRODUCTS and PRODUCT_DETAIL, a
     * String for ORDER_DETAIL, and ignored for the rest.
     */
    private Stack<BackState> mStack;
    private Activity mActivity;
    /**
     * The last grid/list mode reported through setUseGrid.
     */
    private boolean useGrid = true;

    /**
     * Created eagerly when the class loads, so getInstance returns this same object.
     */
    private static BackManager instance = new BackManager();

    /**
     * Screen ids stored by push and dispatched by loadFragment.
     */
    public final static int HOME = 0;
    public final static int SECTORS = 1;
    public final static int FAMILIES = 2;
    public final static int PRODUCTS = 3;
    public final static int PRODUCT_DETAIL = 4;
    public final static int FAVORITES = 5;
    public final static int CART = 6;
    public final static int ORDERS = 7;
    public final static int ORDER_DETAIL = 8;

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private BackManager() {
        this.mStack = new Stack<BackState>();
    }

    public static BackManager getInstance() {
        if (instance == null) {
            instance = new BackManager();
        }
        return instance;
    }

    private class BackState {
        public int idBackState;
        public Object stateParams;

        public BackState(int backState, Object stateParams) {
            this.idBackState = backState;
            this.stateParams = stateParams;
        }
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }


    /**
     * Main method, handles back to previous fragments, loads the corresponding
     * fragment with the state saved.
     */

    public void processBack() {
        // Example: with stack [SECTORS, FAMILIES(x)], the first back rebuilds families from x, the
        // second rebuilds sectors, and the third finds the stack empty.
        if (this.mStack.size() > 0) {
            // The entry is removed before loading; whether it comes back depends on what the
            // rebuilt screen pushes later.
            BackState state = this.mStack.pop();

            int fragmentId = state.idBackState;
            loadFragment(fragmentId, state.stateParams);
        } else {
            // moveTaskToBack(true) sends the whole task to the background without finishing the
            // activity.
            this.mActivity.moveTaskToBack(true);
        }
    }

    public void loadFragment(int fragmentId, Object stateParams) {
        // The params are cast by id, and a wrong type throws ClassCastException. HOME, and any id
        // without a case, loads nothing.
        switch(fragmentId) {
            case SECTORS:
                loadSectorsFragment();
                break;

            case FAMILIES:
                loadFamiliesFragment((JSONObject)stateParams);
                break;

            case PRODUCTS:
                loadProductsFragment((JSONObject)stateParams);
                break;

            case PRODUCT_DETAIL:
                loadProductDetailFragment((JSONObject)stateParams);
                break;

            case FAVORITES:
                loadFavoritesFragment();
                break;

            case CART:
                loadCartFragment();
                break;

            case ORDERS:
                loadOrdersFragment();
                break;

            case ORDER_DETAIL:
                loadOrderDetailFragment((String)stateParams);
                break;
        }
    }

    private void loadProductDetailFragment(JSONObject modalState) {
        ProductDetailFragment productDetailFragment = new ProductDetailFragment(this.mActivity);
        // The saved JSONObject is handed over as is.
        productDetailFragment.setData(modalState);

        this.mActivity.getFragmentManager().beginTransaction()
            .replace(R.id.container, productDetailFragment)
            .commit();
    }

    private void loadProductsFragment(JSONObject modalState) {
        ProductsFragment productsFragment = new ProductsFragment(this.mActivity);
        // These defaults stand when keys are missing. Reads stop at the first missing key: if
        // "familyCode" is absent, products is kept but pagination and position stay 0 even when
        // present.
        int position = 0;
        int pagination = 0;
        JSONArray products = null;
        String familyCode = null;

        try {
            products = modalState.getJSONArray("products");
            familyCode = modalState.getString("familyCode");
            pagination = modalState.getInt("pagination");
            position = modalState.getInt("position");
        } catch(JSONException e) {
            e.printStackTrace();
        }

        // Mode, data, family, page and scroll position are all set before the fragment is
        // attached.
        productsFragment.setUseGrid(this.useGrid);
        productsFragment.setProducts(products);
        productsFragment.setFamily(familyCode);
        productsFragment.setPagination(pagination);
        productsFragment.scrollToPosition(position);

        this.mActivity.getFragmentManager().beginTransaction()
            .replace(R.id.container, productsFragment)
            .commit();
    }

    private void loadSectorsFragment() {
        // The new SectorsFragment's constructor starts its own user and car filter requests, so
        // going back to sectors fetches them again.
        SectorsFragment sectorsFragment = new SectorsFragment(this.mActivity);
        sectorsFragment.setUseGrid(this.useGrid);

        // Clears any search keyword so that the rebuilt sectors screen does not carry over a
        // previous search.
        FilterManager.getInstance().setKeyword(null);

        this.mActivity.getFragmentManager().beginTransaction()
            .replace(R.id.container, sectorsFragment)
            .commit();
    }

    private void loadFamiliesFragment(JSONObject modalState) {
        JSONArray families = null;
        String sector = null;

        try {
            // These are the same "families" and "id" keys that SectorsFragment.handleSelection
            // reads; if "families" is missing, both values stay null.
            families = modalState.getJSONArray("families");
            sector = modalState.getString("id");
        } catch(JSONException e) {
            e.printStackTrace();
        }

        FamiliesFragment familiesFragment = new FamiliesFragment(this.mActivity, families, sector);
        familiesFragment.setUseGrid(this.useGrid);
        familiesFragment.setTriggerFilters(true);

        FilterManager.getInstance().setKeyword(null);

        this.mActivity.getFragmentManager().beginTransaction()
            .replace(R.id.container, familiesFragment)
            .commit();
    }

    /**
     * There is no duplicate check, so pushing the same state twice takes two backs to get past it.
     */
    public void push(int backState, Object stateParams) {
        this.mStack.push(new BackState(backState, stateParams));
    }

    private void loadCartFragment() {
        CartFragment cartFragment = new CartFragment(this.mActivity);

        this.mActivity.getFragmentManager().beginTransaction()
            .replace(R.id.container, cartFragment)
            .commit();
    }

    private void loadOrdersFragment() {
        OrdersFragment ordersFragment = new OrdersFragment(this.mActivity);

        this.mActivity.getFragmentManager().beginTransaction()
            .replace(R.id.container, ordersFragment)
            .commit();
    }

    private void loadOrderDetailFragment(String orderId) {
        OrderDetailFragment orderDetailFragment = new OrderDetailFragment(this.mActivity, orderId);

        this.mActivity.getFragmentManager().beginTransaction()
            .replace(R.id.container, orderDetailFragment)
            .commit();
    }

    /**
     * SectorsFragment calls this on every layout change and before navigating to families.
     */
    public void setUseGrid(boolean useGrid) {
        this.useGrid = useGrid;
    }

    private void loadFavoritesFragment() {
        FavoritesFragment favorites = new FavoritesFragment(this.mActivity);

        this.mActivity.getFragmentManager().beginTransaction()
            .replace(R.id.container, favorites)
            .commit();
    }
}
