/*
 * Holds one shared vehicle filter (brand, model, year) plus search keyword, family code, page
 * number and a new-products flag, and wires three footer buttons to picker dialogs that edit it.
 * Picks cascade: a brand pick clears model and year, and a model pick clears year. Every pick
 * sends FILTER_RESET to the handler, sets the page to 0 and then reloads products or sectors
 * through RadecAPI, depending on which view mode is set. setActivity, setCarFilters and
 * setRadecServiceHandler must be called before initializeButtons or any dialog, and a view mode
 * must be chosen after initializeButtons, which clears both modes.
 */
package mx.galrilix.radec.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import mx.galrilix.radec.R;
import mx.galrilix.radec.RadecAPI;
import mx.galrilix.radec.services.RadecService;
import mx.galrilix.radec.services.RadecServiceHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterManager {
	
	
	
	/**
	 * When true, each dialog pick reloads the product list via triggerFilters;
	 * handleAsUpdatableView and handleAsCategoryView keep it and mCategoryView from both being
	 * true.
	 */
	private boolean mUpdateView;
	/**
	 * When true, each dialog pick reloads sectors via triggerSectorsFamilies instead.
	 */
	private boolean mCategoryView;
	
	/**
	 * Chooses searchProducts over getProducts in triggerFilters; keyword is only sent to the API
	 * when this is true.
	 */
	private boolean isSearch = false;
	private String keyword = "";
	
	/**
	 * Created eagerly, so every caller shares one instance and its selections outlive any single
	 * activity; initializeButtons redraws those leftover selections on new buttons.
	 */
	private static FilterManager instance = new FilterManager();
	/**
	 * Used for view lookup, dialog construction and RadecAPI, so it must be set before any of
	 * those run.
	 */
	private Activity mActivity;
	
	private String mFamilyCode = null;
	/**
	 * Page index sent to the API; 0 also makes triggerFilters pass firstPage as true.
	 */
	private int mPagination = 0;
	/**
	 * Expected shape: an array of objects with a "brand" string and a "models" array, each model
	 * having a "model" string and a "years" array of strings.
	 */
	private JSONArray mCarFilters;
	
	/**
	 * An element of mCarFilters; null means no brand filter, and the API then gets a null brand.
	 */
	private JSONObject mSelectedBrand;
	private String mSelectedYear = null;
	/**
	 * An element of mSelectedBrand's "models" array; createYearDialog does nothing while this is
	 * null.
	 */
	private JSONObject mSelectedModel;
	private boolean newProductsOnly = false;
	
	private RadecServiceHandler mHandler;
	
	private Button brandsButton;
	private Button modelsButton;
	private Button yearButton;
	
	
	private FilterManager() { }
	
	public static FilterManager getInstance() {
		if(instance == null) {
			instance = new FilterManager();
		}
		return instance;
	}

	public void setActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}

	public void setCarFilters(JSONArray mCarFilters) {
		this.mCarFilters = mCarFilters;
	}

	public void setRadecServiceHandler(RadecServiceHandler mHandler) {
		this.mHandler = mHandler;
	}

	public Button getBrandsButton() {
		return brandsButton;
	}

	public void setBrandsButton(Button brandsButton) {
		this.brandsButton = brandsButton;
	}

	public Button getModelsButton() {
		return modelsButton;
	}

	public void setModelsButton(Button modelsButton) {
		this.modelsButton = modelsButton;
	}

	public Button getYearButton() {
		return yearButton;
	}

	public void setYearButton(Button yearButton) {
		this.yearButton = yearButton;
	}

	/**
	 * Looks a button up in mActivity only when no button was set through a setter, then attaches
	 * the listener and restores the text and selected state of any existing pick. A missing
	 * "brand" or "model" key only logs, leaving the button at its current text.
	 */
	public void initializeButtons() {
		
		if(brandsButton == null) {
			this.brandsButton = (Button) mActivity.findViewById(R.id.footer_filter_brand_button);
		}
		brandsButton.setOnClickListener(new BrandButtonListener());
		if(mSelectedBrand != null) {
			try {
				String brand = mSelectedBrand.getString("brand"); 
				brandsButton.setText(brand);
				brandsButton.setSelected(true);
			} catch (JSONException e) {
				Log.d("JSON_ERROR", "Could not set the selected brand text");
			}
		}
				
		if(modelsButton == null) {
			this.modelsButton = (Button) mActivity.findViewById(R.id.footer_filter_model_button);
		}
		modelsButton.setOnClickListener(new ModelButtonListener());
		if(mSelectedModel != null) {
			try {
				String model = mSelectedModel.getString("model");
				modelsButton.setText(model);
				modelsButton.setSelected(true);
			} catch(JSONException e) {
				Log.d("JSON_ERROR", "Could not set the selected model text");
			}
		}
		
		
		if(yearButton == null) {
			this.yearButton = (Button) mActivity.findViewById(R.id.footer_filter_year_button);
		}
		yearButton.setOnClickListener(new YearButtonListener());
		if(mSelectedYear != null) {
			yearButton.setText(mSelectedYear);
			yearButton.setSelected(true);
		}

		// Clears both modes, so a later handleAs... call decides whether dialog picks trigger a
		// reload.
		this.mUpdateView = false;
		this.mCategoryView = false;
		
	}
	
	class BrandButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			createBrandDialog();
		}
	}
	
	class ModelButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			createModelDialog();
		}
	}
	
	class YearButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			createYearDialog();
		}
	}
	
	/**
	 * Builds the list from a leading entry at index 0 followed by each brand name in mCarFilters
	 * order. A tapped index maps to mCarFilters at which - 1, so which = 2 selects mCarFilters[1]
	 * and which = 0 clears the brand. Ok and Cancel have empty handlers and only close the dialog.
	 */
	public void createBrandDialog() {

		final ArrayList<CharSequence> brandsArray = new ArrayList<CharSequence>();
		brandsArray.add("Todas");
		for(int i = 0; i < mCarFilters.length(); i++) {
			try {
				brandsArray.add(mCarFilters.getJSONObject(i).getString("brand"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { }
        });
		builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) { }
        });
		
		
		final AlertDialog.Builder dialogBuilder = builder.setItems(brandsArray.toArray(new CharSequence[brandsArray.size()]), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0) {
					resetBrandButton();
				} else {
					try {
						mSelectedBrand = mCarFilters.getJSONObject(which - 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					brandsButton.setText(brandsArray.get(which));
					brandsButton.setSelected(true);
				}

				// Model and year are always cleared, even when the same brand is picked again,
				// since the model list comes from the brand.
				resetModelButton();
				resetYearButton();
				// The reset notice goes out and the page returns to 0 before any reload, so the
				// reload asks for the first page.
				mHandler.handleService(RadecService.FILTER_RESET, null);
				mPagination = 0;
				if(mUpdateView) {
					triggerFilters();
				} 
				if(mCategoryView) {
					triggerSectorsFamilies();
				}
			}
		});
		AlertDialog brandDialog = dialogBuilder.create();
		brandDialog.show();
	}
	
	/**
	 * Does nothing until a model is picked; the list is a leading entry at index 0 followed by the
	 * model's "years" strings.
	 */
	public void createYearDialog() {
		if(mSelectedModel == null) {
			return;
		} 
		
		final ArrayList<CharSequence> yearsArray = new ArrayList<CharSequence>();

		try {
			JSONArray years = mSelectedModel.getJSONArray("years");
			yearsArray.add("Todos");
			for(int i = 0; i < years.length(); i++) {
				yearsArray.add(years.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
            	
            }
        });
		builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) {

			}
        });
		
		AlertDialog.Builder dialogBuilder = builder.setItems(yearsArray.toArray(new CharSequence[yearsArray.size()]), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				if(which == 0) {
					resetYearButton();
				} else {
					// The list holds the Strings added from getString, so the item at which is
					// stored as the year and shown on the button.
					mSelectedYear = (String) yearsArray.get(which);
					yearButton.setText(yearsArray.get(which));
					yearButton.setSelected(true);
				}
				
				mHandler.handleService(RadecService.FILTER_RESET, null);
				mPagination = 0;
				if(mUpdateView) {
					triggerFilters();
				} 
				if(mCategoryView) {
					triggerSectorsFamilies();
				}
			}
		});
		AlertDialog yearDialog = dialogBuilder.create();
		yearDialog.show();
	}

	/**
	 * Does nothing until a brand is picked; item which maps to the brand's "models" array at which
	 * - 1, and index 0 clears the model.
	 */
	public void createModelDialog() {
		if(mSelectedBrand == null) {
			return;
		} 

		final ArrayList<CharSequence> modelsArray = new ArrayList<CharSequence>();
		
		try {
			JSONArray models = mSelectedBrand.getJSONArray("models");
			modelsArray.add("Todo");
			for(int i = 0; i < models.length(); i++) {
				modelsArray.add(models.getJSONObject(i).getString("model"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
            	
            }
        });
		builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) {

			}
        });
		
		final AlertDialog.Builder dialogBuilder = builder.setItems(modelsArray.toArray(new CharSequence[modelsArray.size()]), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0) {
					resetModelButton();
				} else {
					try {
						// Re-reads the models array from mSelectedBrand rather than from the
						// displayed list, so it relies on the brand not changing while the dialog
						// is open.
						mSelectedModel = mSelectedBrand.getJSONArray("models").getJSONObject(which - 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					modelsButton.setText(modelsArray.get(which));
					modelsButton.setSelected(true);
				}
				mHandler.handleService(RadecService.FILTER_RESET, null);
				mPagination = 0;

				// The year always resets after a model pick, because the year list comes from the
				// chosen model.
				resetYearButton();
				if(mUpdateView) {
					triggerFilters();
				} 
				if(mCategoryView) {
					triggerSectorsFamilies();
				}
			}
		});
		AlertDialog modelDialog = dialogBuilder.create();
		modelDialog.show();
	}

	/**
	 * Sends null for each unset brand, model or year. A JSONException on the brand leaves the
	 * model null too, because the try block stops there. A search request also carries the
	 * keyword; both requests get page, new-products flag and firstPage.
	 */
	public void triggerFilters() {

		final RadecAPI api = new RadecAPI(mActivity, mHandler);
		
		String brand = null;
		String model = null;
		
		try {
			if(mSelectedBrand != null) {
				brand = mSelectedBrand.getString("brand");
			}
			if(mSelectedModel != null) {
				model = mSelectedModel.getString("model");
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
		String year = mSelectedYear;

		boolean firstPage = mPagination == 0;
		if( isSearch ) {
			api.searchProducts(keyword, mFamilyCode, brand, model, year,  mPagination, newProductsOnly, firstPage);
		} else {
			api.getProducts(mFamilyCode, brand, model, year,  mPagination, newProductsOnly,  firstPage);
		}
		
	}
	
	/**
	 * Uses the same brand, model and year derivation as triggerFilters but ignores page, search
	 * mode and keyword.
	 */
	public void triggerSectorsFamilies() {
		final RadecAPI api = new RadecAPI(mActivity, mHandler);

		String brand = null;
		String model = null;
		
		try {
			if(mSelectedBrand != null) {
				brand = mSelectedBrand.getString("brand");
			}
			if(mSelectedModel != null) {
				model = mSelectedModel.getString("model");
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
		String year = mSelectedYear;

		api.getSectors(mFamilyCode, brand, model, year, newProductsOnly);
	}
	
	public void handleAsUpdatableView() {
		this.mUpdateView = true;
		this.mCategoryView = false;
	}
	
	public void handleAsCategoryView() {
		this.mUpdateView = false;
		this.mCategoryView = true;
	}
	
	public void setFamilyCode(String mFamilyCode) {
		this.mFamilyCode = mFamilyCode;
	}
	
	
	/**
	 * Requires the button to be non-null; the buttons are set either through setters or by
	 * initializeButtons.
	 */
	private void resetBrandButton() {
		this.mSelectedBrand = null;
		this.brandsButton.setSelected(false);
		this.brandsButton.setText(R.string.footer_brand_default_text);
	}

	private void resetYearButton() {
		this.mSelectedYear = null;
		yearButton.setSelected(false);
		yearButton.setText(R.string.footer_year_default_text);
	}

	private void resetModelButton() {
		this.mSelectedModel = null;
		modelsButton.setSelected(false);
		modelsButton.setText(R.string.footer_model_default_text);
	}

	public void setPagination(int pagination) {
		this.mPagination = pagination;
	}
	
	public void setSearch(boolean isSearch) {
		this.isSearch = isSearch;
	}
	
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	
	public void setNewProducts(boolean newProducts) {
		this.newProductsOnly = newProducts;
	}
	
	public String getKeyword() {
		return this.keyword;
	}
	
	/**
	 * Clears selections and button text only; family code, page, search mode and the new-products
	 * flag are kept.
	 */
	public void clearFilter() {
		resetYearButton();
		resetModelButton();
		resetBrandButton();
	}
	
	public void clearKeyword() {
		this.keyword = "";
	}
	
	/**
	 * Also empties the keyword, which SearchHeaderHandler copies into its query field when it is
	 * built.
	 */
	public void resetAll() {
		clearFilter();
		clearKeyword();
	}
}
