/*
 * Shows a paged, filterable product catalog and switches between a grid child and a list child
 * that share one JSON array. In onStart it hands its filter buttons, family code and search flags
 * to the shared FilterManager and registers itself as the handler, then either starts a first load
 * or redraws what it already holds. Each page that arrives in handleService is appended to
 * mProductsArray. handleReady creates the two children once, then either replaces the container on
 * page 0 or only refreshes data on later pages. Selecting a product saves the page, array, family
 * and position in BackManager before the detail view takes over.
 */
package mx.galrilix.radec.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import mx.galrilix.radec.R;
import mx.galrilix.radec.RadecAPI;
import mx.galrilix.radec.managers.BackManager;
import mx.galrilix.radec.managers.FilterManager;
import mx.galrilix.radec.managers.SearchHeaderHandler;
import mx.galrilix.radec.managers.interfaces.ProductViewer;
import mx.galrilix.radec.managers.interfaces.SearchHeaderInterface;
import mx.galrilix.radec.services.RadecService;
import mx.galrilix.radec.services.RadecServiceHandler;
import mx.galrilix.radec.services.ToastService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsFragment extends Fragment implements RadecServiceHandler, ProductViewer, SearchHeaderInterface
{

	/**
	 * Products from every page loaded so far. Null means nothing is loaded yet: onStart then
	 * starts a fresh load, and the next response becomes the array instead of being appended to
	 * it.
	 */
	private JSONArray mProductsArray = null;
	private Activity mActivity;
	private ProductsGridFragment mProductsGridFragment;
	private ProductsListFragment mProductsListFragment;
	private String mFamilyCode = null;
	private RadecAPI mAPI; // api access
	private BackManager mBackManager = BackManager.getInstance();

	private ToastService toast; // toast

	/**
	 * Zero-based index of the last requested page. handleReady treats 0 as a first page that
	 * replaces the child fragment, and anything above 0 as an appended page.
	 */
	private int mPagination = 0;
	private boolean isSearch = false;
	private boolean useGrid = true;

	private Button brandsButton, modelsButton, yearButton;

	/**
	 * Cleared when a page comes back empty, so later end-of-scroll requests only hide the loading
	 * indicators instead of asking for another page. FILTER_RESET sets it again.
	 */
	private boolean hasMorePages = true;
	private boolean newProductsOnly = false;

	private SearchHeaderHandler mSearchHeaderHandler;

	/**
	 * Item index to restore on the next full replacement of a child. -1 means none, and the value
	 * is cleared once used.
	 */
	private int scrollPosition = -1;

	/**
	 * Empty constructor
	 */
	public ProductsFragment()
	{

	}

	public ProductsFragment(Activity context)
	{
		this(context, false);
	}

	public ProductsFragment(Activity context, boolean isSearch)
	{
		this(context, isSearch, false);
	}

	public ProductsFragment(Activity context, boolean isSearch, boolean newProducts)
	{
		mActivity = context;

		// Keeps the shared FilterManager's page in step with this new fragment, which starts at
		// page 0.
		FilterManager.getInstance().setPagination(mPagination);
		this.isSearch = isSearch;
		this.newProductsOnly = newProducts;
		mAPI = new RadecAPI(context, this);
		toast = new ToastService(context);
	}

	public void setFamily(String code)
	{
		mFamilyCode = code;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // warn when there is no connection
        if(!mAPI.hasInternet()){
            toast.sendToast("No cuenta con conexión a internet para ver esta sección");
        }
		// check if tablet
		boolean isTablet = mAPI.isTablet();

		View inflated_view;
		if(isTablet) {
			inflated_view = inflater.inflate(R.layout.fragment_products, container, false);
		} else {
			inflated_view = inflater.inflate(R.layout.fragment_products_mobile, container, false);
		}


		brandsButton = (Button) inflated_view.findViewById(R.id.footer_filter_brand_button);
		modelsButton = (Button) inflated_view.findViewById(R.id.footer_filter_model_button);
		yearButton = (Button) inflated_view.findViewById(R.id.footer_filter_year_button);


		mSearchHeaderHandler = new SearchHeaderHandler(mActivity, inflated_view, this);

		return inflated_view;
	}


    @Override
    public void handleService(int caller, Object response)
	{
		// A reply that comes after this screen was left has nowhere to go.
		if (!isAdded())
			return;
		switch (caller)
		{
        case RadecService.PRODUCTS_SEARCH:

			// On a later page the new items are copied one by one onto the existing array, and an
			// empty page ends paging with a notice. Entries that are not JSON objects are logged
			// and skipped.
			if (mProductsArray != null)
			{

				JSONArray tempArray = (JSONArray) response;

				if (tempArray.length() == 0)
				{
					hasMorePages = false;
					Toast.makeText(mActivity, "No hay más productos", Toast.LENGTH_LONG).show();
				}
					
				for (int n = 0; n < tempArray.length(); n++)
				{
					try
					{
						mProductsArray.put(tempArray.getJSONObject(n));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
			else
			{
				// The first response becomes the whole array, so the children are given this same
				// instance.
				mProductsArray = (JSONArray) response;

				if (mProductsArray.length() == 0)
				{ Toast.makeText(mActivity, "No hay resultados para la búsqueda", Toast.LENGTH_LONG).show(); }
			}
			
            // handleReady also runs for an empty page, so the loading indicators are still
            // dismissed.
            handleReady();
            break;
		case RadecService.PRODUCTS:
			// same as above, without the empty-result notice
			if (mProductsArray != null)
			{

				JSONArray tempArray = (JSONArray) response;

				if (tempArray.length() == 0)
				{
					hasMorePages = false;
					Toast.makeText(mActivity, "No hay más productos", Toast.LENGTH_LONG).show();
				}

				for (int n = 0; n < tempArray.length(); n++)
				{
					try
					{
						mProductsArray.put(tempArray.getJSONObject(n));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
			else
			{
				mProductsArray = (JSONArray) response;
			}

			handleReady();
			break;

		// Clears paging and the array so the next response starts a new list. Nothing is redrawn
		// here.
		case RadecService.FILTER_RESET:
			hasMorePages = true;
			mProductsArray = null;
			mPagination = 0;
			break;
        }
    }

	@Override
	public void onStart()
	{
		super.onStart();

		FilterManager fManager = FilterManager.getInstance();
		fManager.setActivity(mActivity);
		fManager.setRadecServiceHandler(this);
		fManager.setFamilyCode(mFamilyCode);
		fManager.setBrandsButton(brandsButton);
		fManager.setYearButton(yearButton);
		fManager.setModelsButton(modelsButton);
		fManager.initializeButtons();
		fManager.handleAsUpdatableView();
		fManager.setSearch(isSearch);
		fManager.setNewProducts(newProductsOnly);

		// With no data, the filters are run to request page 0. Otherwise the stored array is
		// redrawn.
		if (mProductsArray == null)
			fManager.triggerFilters();
		else
		{
			// mPagination is forced to 0 for this call so that handleReady fully replaces the
			// child fragment in the recreated view. It is then restored so the next load-more asks
			// for the following page. For example, returning on page 3 redraws all items, and the
			// next request is page 4.
			int tempPage = mPagination;
			mPagination = 0;
			handleReady();
			mPagination = tempPage;
		}
	}

	/**
	 * Builds both children lazily from the current array, dismisses their loading state, shows the
	 * layout chosen by useGrid and syncs the header toggle.
	 */
	public void handleReady()
	{
		// create child fragments if needed
		if(mProductsGridFragment == null)
		{
			mProductsGridFragment = new ProductsGridFragment(mActivity, mProductsArray, this);
		}
		
		if(mProductsListFragment == null)
		{
			mProductsListFragment = new ProductsListFragment(mActivity, mProductsArray, this);
		}
		
		// remove loadings
		mProductsGridFragment.dismissLoading();
		mProductsListFragment.dismissLoading();
		// set relevant layout
		if (mPagination > 0)
		{
			if (useGrid)
			{
				setGridLayout(true);
				mSearchHeaderHandler.setGrid();
			}
			else
			{
				setListLayout(true);
				mSearchHeaderHandler.setList();
			}
		}
		else
		{
			if (useGrid)
			{
				setGridLayout(false);
				mSearchHeaderHandler.setGrid();
			}
			else
			{
				setListLayout(false);
				mSearchHeaderHandler.setList();
			}
		}
	}

	public void setProducts(JSONArray array)
	{
		this.mProductsArray = array;
	}

	/**
	 * With trim, the list is only told to open near its end when its view is next built, then
	 * given the data. Otherwise the list is put in the container and any pending scrollPosition is
	 * passed on. In both cases the choice is recorded in useGrid and BackManager.
	 */
	public void setListLayout(boolean trim)
	{
		if (trim)
		{
			mProductsListFragment.scrollToBottom();
		}
		else
		{ 
			FragmentTransaction fragmentTransaction = mActivity.getFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.products_container, mProductsListFragment);
			fragmentTransaction.commitAllowingStateLoss();
			
			// The child stores the position and applies it in its own onStart if the transaction
			// has not yet built its view.
			if(scrollPosition > -1) {
				mProductsListFragment.scrollToPosition(scrollPosition);
				scrollPosition = -1;
			}
			
		}
		
		mProductsListFragment.setData(mProductsArray);

		useGrid = false;
		mBackManager.setUseGrid(false);
	}

	/**
	 * Grid counterpart of setListLayout. Without trim the grid replaces the container and receives
	 * any pending position. In both cases it gets the current array and the choice is recorded.
	 */
	public void setGridLayout(boolean trim)
	{
		if (!trim)
		{
			FragmentTransaction fragmentTransaction = mActivity.getFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.products_container, mProductsGridFragment);
			fragmentTransaction.commitAllowingStateLoss();
			
			if(scrollPosition > -1) {
				mProductsGridFragment.scrollToPosition(scrollPosition);
				scrollPosition = -1;
			}
			
		}
		mProductsGridFragment.setData(mProductsArray);

		useGrid = true;
		mBackManager.setUseGrid(true);
	}

	/**
	 * Stores the page, the array, the family code and the selected item's position in BackManager
	 * under PRODUCTS before the detail view replaces this one. This lets the product list be rebuilt
	 * on return.
	 */
	@Override
	public void handleProductSelection(JSONObject product)
	{
		ProductDetailFragment detail = new ProductDetailFragment(this.getActivity());

        detail.setData(product);

		JSONObject product_data = new JSONObject();
		try {
			product_data.put("pagination", mPagination);
			product_data.put("products", mProductsArray);
			product_data.put("familyCode", mFamilyCode);
			product_data.put("position", mAPI.locateProductPosition(mProductsArray, product));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mBackManager.push(BackManager.PRODUCTS, product_data);
		
		FragmentTransaction fragmentTransaction = mActivity.getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.container, detail);
		fragmentTransaction.commit();
	}

	@Override
	public void handleLoadMoreProducts()
	{
		// check if there's a next page and load
		
		if(hasMorePages)
		{
			// Advances the page and reruns the filters; this fragment was registered as the
			// FilterManager's handler in onStart. When no pages remain, the children's loading
			// indicators are just hidden.
			mPagination++;
			FilterManager.getInstance().setPagination(mPagination);
			FilterManager.getInstance().triggerFilters();
		}
		else
		{
			mProductsGridFragment.dismissLoading();
			mProductsListFragment.dismissLoading();
		}
	}

	public void setUseGrid(boolean use)
	{
		this.useGrid = use;
	}

	@Override
	public void clickGrid()
	{
		setGridLayout(false);
	}
	
	@Override
	public void clickList()
	{
		setListLayout(false);
	}

	@Override
	public void clickSearch(String keyword)
	{
		// The new fragment starts with no array, so its onStart triggers a fresh filtered load.
		// That load uses the keyword and search flag set here on the shared FilterManager.
		ProductsFragment searchFragment = new ProductsFragment(mActivity, true);
		searchFragment.setFamily(mFamilyCode);
		FilterManager fManager = FilterManager.getInstance();
		fManager.setSearch(true);
		fManager.setKeyword(keyword);
		
		FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
		transaction.replace(R.id.container, searchFragment);
		transaction.commit();
	}

	/**
	 * Sets the current page
	 * @param pagination page number
	 */
	public void setPagination(int pagination){
		mPagination = pagination;
	}
	
	/**
	 * Negative positions are ignored. A stored value waits for the next full layout switch in
	 * setGridLayout or setListLayout.
	 */
	public void scrollToPosition(int position)
	{
		if(position > -1) {
			scrollPosition = position;
		}
	}

}
