/*
 * Shows one product and lets the user pick a quantity, zoom the picture, toggle it as a favorite
 * and add it to the cart. setData must supply the product JSON before onCreateView runs, because
 * every view and the related-products request read mProduct. The related products arrive later in
 * handleService, which places a ProductsGridFragment in R.id.products_container with this fragment
 * as its ProductViewer. A pick from that grid comes back to handleProductSelection, which pushes
 * the current product onto the shared BackManager and replaces the whole detail. The product's
 * "stock" value decides the availability label and whether the cart dialog opens.
 */
package mx.galrilix.radec.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import java.io.ByteArrayOutputStream;

import mx.galrilix.radec.ImageZoom;
import mx.galrilix.radec.MainActivity;
import mx.galrilix.radec.R;
import mx.galrilix.radec.RadecAPI;
import mx.galrilix.radec.adapters.ProductsGridAdapter;
import mx.galrilix.radec.managers.BackManager;
import mx.galrilix.radec.managers.interfaces.ProductViewer;
import mx.galrilix.radec.services.RadecService;
import mx.galrilix.radec.services.RadecServiceHandler;
import mx.galrilix.radec.services.ToastService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailFragment extends Fragment implements RadecServiceHandler, ProductViewer{
	private BackManager mBackManager = BackManager.getInstance();
	
	/**
	 * The product JSON read here uses the keys name, sap_code, price, image, stock, models and
	 * modelsStrings; a stock of "1" counts as available.
	 */
	private JSONObject mProduct;
	private ProductsGridAdapter gridAdapter;
	private ProductsGridFragment mRelatedProductsGrid;
	
	private Activity mActivity;
	private RadecAPI api;
	private ToastService toast;
	private ImageView stockImage;
	private TextView stockText;
	
	/**
	 * Holds only the activity; the product arrives through setData.
	 */
	public ProductDetailFragment(Activity mActivity) {
		this.mActivity = mActivity; 
	}
	
	public void setData(JSONObject data) {
		this.mProduct = data;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// api is created here, so showFavoriteState must not be called before onCreateView.
		api = new RadecAPI(getActivity(), this);
		
		// Captured as final so the favorites listener can build its own RadecAPI from it.
		final Context currentContext = inflater.getContext();
		
		toast = new ToastService(this.getActivity());
		
		View rootView = null;
		
		// With no connection the user is sent to MainActivity in a new task, and a null view is
		// returned.
		if(!api.hasInternet()){
			toast.sendToast("No cuenta con conexión a internet para ver esta sección");
			Intent intent = new Intent(this.getActivity(),MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.getActivity().startActivity(intent);
        } else {
        	if(api.isTablet())
				rootView = inflater.inflate(R.layout.fragment_product_detail,parent, false);
			else
				rootView = inflater.inflate(R.layout.fragment_product_detail_mobile,parent, false);

        	//Load Related Products
        	api.getRelatedProducts(mProduct);
        	
        	TextView name = (TextView)rootView.findViewById(R.id.product_detail_name_textview);
        	TextView stock = (TextView)rootView.findViewById(R.id.stock);
        	TextView description = (TextView)rootView.findViewById(R.id.product_detail_description_textview);
        	TextView price = (TextView)rootView.findViewById(R.id.product_detail_price_textview);
        	stockImage = (ImageView)rootView.findViewById(R.id.favorite_list_item_image);
        	// Looks up the same R.id.stock view as stock above; setStock writes through this
        	// field.
        	stockText = (TextView) rootView.findViewById(R.id.stock);
        	LinearLayout models = (LinearLayout)rootView.findViewById(R.id.models);
        	SmartImageView picture = (SmartImageView)rootView.findViewById(R.id.product_detail_picture_imageview);
        	
        	ImageButton less = (ImageButton)rootView.findViewById(R.id.less);
        	ImageButton more = (ImageButton)rootView.findViewById(R.id.more);
        	
        	RelativeLayout imageContainer = (RelativeLayout)rootView.findViewById(R.id.image_container);
        	
        	LinearLayout stock_info = (LinearLayout)rootView.findViewById(R.id.stock_info);
        	
        	// Visitors who are not logged in do not see the stock block at all.
        	if(!api.isLogged()) {
        		stock_info.setVisibility(View.GONE);
        	}
        	
        	final EditText quantityTextEdit = (EditText)rootView.findViewById(R.id.quantity);
        	
        	// Decrements only while the value is above 1, so "3" becomes "2" and "1" stays "1";
        	// text that does not parse, such as "" or "abc", is reset to "1".
        	less.setOnClickListener(new OnClickListener() {
    			
    			public void onClick(View v) {
    				try{
    					if(Integer.parseInt(quantityTextEdit.getText().toString()) > 1)
    						quantityTextEdit.setText(Integer.toString(Integer.parseInt(quantityTextEdit.getText().toString())-1));
    				} catch (NumberFormatException nfe) {
    					quantityTextEdit.setText("1");
    				}
    					
    			}
    		});
        	
        	// Adds one, so "5" becomes "6"; at 2147483647 the int wraps to -2147483648, which
        	// add-to-cart later turns into 1. Text that does not parse is reset to "1".
        	more.setOnClickListener(new OnClickListener() {
    			
    			public void onClick(View v) {
    				try{
    					quantityTextEdit.setText(Integer.toString(Integer.parseInt(quantityTextEdit.getText().toString())+1));
    				}catch (NumberFormatException nfe) {
    					quantityTextEdit.setText("1");
    				}
    			}
    		});
        	
        	// On phones, the layouts around the buttons repeat the same step logic, which makes
        	// the tap area larger.
        	if(!api.isTablet() ){
        		RelativeLayout relativeless = (RelativeLayout)rootView.findViewById(R.id.relative_less);
            	RelativeLayout relativemore = (RelativeLayout)rootView.findViewById(R.id.relative_more);
        		
        		relativeless.setOnClickListener(new OnClickListener() {
        			
        			public void onClick(View v) {
        				try{
        					if(Integer.parseInt(quantityTextEdit.getText().toString()) > 1)
        						quantityTextEdit.setText(Integer.toString(Integer.parseInt(quantityTextEdit.getText().toString())-1));
        					
        				} catch (NumberFormatException nfe) {
        					quantityTextEdit.setText("1");
        				}
        			}
        		});
            	
            	relativemore.setOnClickListener(new OnClickListener() {
        			
        			public void onClick(View v) {
        				try{
        					quantityTextEdit.setText(Integer.toString(Integer.parseInt(quantityTextEdit.getText().toString())+1));
        				}catch (NumberFormatException nfe) {
        					quantityTextEdit.setText("1");
        				}
        			}
        		});
        	}
        	
        	// When the field loses focus, only text that does not parse is reset to "1"; "0" or
        	// "-2" is kept and clamped when added to the cart.
        	quantityTextEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				public void onFocusChange(View arg0, boolean hasFocus) {
					if(!hasFocus){
						try{
							Integer.parseInt(quantityTextEdit.getText().toString());
						} catch (NumberFormatException nfe) {
							quantityTextEdit.setText("1");
						}
							
					}
				}
			});
        	// Passes the image URL through ImageZoom's static setter before starting that
        	// activity, so the setter call must come first.
        	imageContainer.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					try {
						ImageZoom.setImage(mProduct.getString("image"));
						Intent intent = new Intent(ProductDetailFragment.this.getActivity(),ImageZoom.class);
				        startActivity(intent);
				        ProductDetailFragment.this.getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.still);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
            
            // Styles the button for the current state before any tap.
            final Button addToFavorites = (Button)rootView.findViewById(R.id.product_detail_add_favorites_button);
            showFavoriteState(mProduct, addToFavorites);
            
            addToFavorites.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					// This local instance has a null handler and shadows the field api for the
					// toggle; showFavoriteState then reads the new state through the field.
					RadecAPI api = new RadecAPI(currentContext,null);
					if(api.isFavorite(mProduct)) {
						api.removeFavorite(mProduct);
						toast.sendToast("El producto ha sido eliminado de favoritos");
					}
					else {
						api.addToFavorites(mProduct);
						toast.sendToast("El producto ha sido agregado a favoritos");
					}
					
					showFavoriteState(mProduct, addToFavorites);
				}
			});
            
            Button addToCartField = (Button)rootView.findViewById(R.id.product_detail_add_to_cart_button);
            addToCartField.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					int quantity;
					try {
						// Only a stock value of "1" opens the dialog; any other value shows the
						// out-of-stock toast and adds nothing.
						if(mProduct.getString("stock").equalsIgnoreCase("1")){
							final Dialog dialog = new Dialog(mActivity);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setCanceledOnTouchOutside(false);
							dialog.setContentView(R.layout.cart_dialog);
							
							dialog.setCancelable(true);
							// These calls override the earlier setCanceledOnTouchOutside(false),
							// so a tap outside the dialog dismisses it.
							dialog.setCanceledOnTouchOutside(true);
							
							String quantityString = quantityTextEdit.getText().toString();
							TextView cartDialogText = (TextView) dialog.findViewById(R.id.cart_dialog_text);
							
							
							// Text that does not parse counts as one item, and the label text is
							// changed to match.
							try {
							   quantity = Integer.parseInt(quantityString);
							} catch(NumberFormatException e){
								quantity = 1;
								Log.e("Number","Number Format");
								quantityString = "1";
							}
							
							// Zero or a negative number, such as "-3", becomes 1 in the field, the
							// label and the amount sent.
							if(quantity < 1) {
								quantityTextEdit.setText("1");
								quantityString = "1";
								quantity = 1;
							}
							
							// The item is added to the cart before the dialog appears, so Cancel
							// only closes the dialog and does not undo the add.
							api.addToCart(mProduct, quantity);
							
							// Chooses the wording by the text, not the number, so "01" parses to 1
							// but still gets the plural message.
							if(quantityString.equalsIgnoreCase("1"))
								cartDialogText.setText("Se han agregado " + quantityString + " producto al carrito");
	        				else
	        					cartDialogText.setText("Se han agregado " + quantityString + " productos al carrito");
							
	        				Button goCart = (Button) dialog.findViewById(R.id.goCart);
	        				Button cancel = (Button) dialog.findViewById(R.id.cancel);
	        				
	        				goCart.setOnClickListener(new OnClickListener() {
	        					
	        					public void onClick(View arg0) {
	        						// Resets the field so a return to this product starts again at
	        						// one.
	        						quantityTextEdit.setText("1");
	        						// Pushes this product as PRODUCT_DETAIL before the cart replaces the
	        						// detail.
	        						mBackManager.push(BackManager.PRODUCT_DETAIL, mProduct);
	        						mActivity
	        						.getFragmentManager()
	        						.beginTransaction()
	        						.replace(R.id.container, new CartFragment(mActivity))
	        						.commit();
	        						dialog.dismiss();
	        					}
	        				});
	        				
	        				cancel.setOnClickListener(new OnClickListener() {
	        					
	        					@Override
	        					public void onClick(View v) {
	        						dialog.dismiss();
	        						quantityTextEdit.setText("1");
	        					}
	        				});
	        				
	        				dialog.show();
		        		} else {
		        			toast.sendToast("No hay existencia disponible");
		        		}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
            
            try {
				// The description view shows the SAP code, not a text description.
				name.setText(mProduct.getString("name"));
				description.setText(mProduct.getString("sap_code"));
				price.setText(mProduct.getString("price"));
				picture.setImageUrl(mProduct.getString("image"));
				setStock(mProduct.getString("stock"));
				// "models" is read only for the log line, but a missing key throws here and skips
				// the model rows below.
				JSONArray modelsArray = mProduct.getJSONArray("models");
				
				System.out.println(modelsArray.toString());
				
				JSONArray modelsStrings = mProduct.getJSONArray("modelsStrings");
				
				 View modelView;
				    
			        // Adds one inflated row per entry in modelsStrings to the models container.
			        for(int i = 0; i < modelsStrings.length(); i++) {
			        	modelView = inflater.inflate(R.layout.model_product_detail, parent, false);
			        	
			    		TextView model = (TextView)modelView.findViewById(R.id.model);
			    		String modelString = modelsStrings.getString(i);
			        	
			        	model.setText(modelString);
			        	models.addView(modelView);
			        }
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }

		return rootView;
	}
	
	/**
	 * Needs stockImage and stockText, so it must not run before onCreateView finds them. "1" gives
	 * the green "Disponible" label; every other value gives the red "No disponible" label.
	 */
	public void setStock(String stock) {
		if(stock.equalsIgnoreCase("1")){
    		stockImage.setImageResource(R.drawable.disponible_icon_verde);
    		stockText.setText("Disponible");
    		stockText.setTextColor(Color.parseColor("#45A534"));
    	} else {
    		stockImage.setImageResource(R.drawable.nodisponible_icon_rojo);
    		stockText.setText("No disponible");
    		stockText.setTextColor(Color.parseColor("#FF0000"));
    	}
	}
	
	/**
	 * Inserts the bitmap into the MediaStore images with the title "Title" and returns the Uri
	 * parsed from the path string that insertImage returns.
	 */
	public Uri getImageUri(Context inContext, Bitmap inImage) {
		  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		  inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		  String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		  return Uri.parse(path);
		}
	
	/**
	 * Only RELATED_PRODUCTS is handled. The grid fragment and the adapter both
	 * receive the array.
	 */
	public void handleService(int status, Object object) {
		switch (status) {
			case RadecService.RELATED_PRODUCTS:
				// A reply that comes after the detail was left has nowhere to go.
				if(!isAdded())
					break;
				JSONArray relatedProductsArray = (JSONArray)object;
				// Both objects get the same array, and this fragment is passed as the
				// ProductViewer that receives selections.
				mRelatedProductsGrid = new ProductsGridFragment(this.getActivity(), relatedProductsArray, this);
				gridAdapter = new ProductsGridAdapter(this.getActivity(), relatedProductsArray, this);
				gridAdapter.setData(relatedProductsArray);
				
				// commitAllowingStateLoss lets the transaction go through even if the activity has
				// already saved its state.
				this.getActivity().
				getFragmentManager()
				.beginTransaction()
				.replace(R.id.products_container, mRelatedProductsGrid)
				.commitAllowingStateLoss();
				
				// The commit runs asynchronously, so this data is in place before the grid builds
				// its view.
				mRelatedProductsGrid.setData(relatedProductsArray);
				break;
		}
	}

	/**
	 * The product on screen is pushed as PRODUCT_DETAIL before the new detail replaces it.
	 */
	public void handleProductSelection(final JSONObject data) {
		
		// The new detail gets its product through setData before the transaction, because its
		// onCreateView reads the product.
		final ProductDetailFragment detail = new ProductDetailFragment(getActivity());
		detail.setData(data);
		
		mBackManager.push(BackManager.PRODUCT_DETAIL, this.mProduct);
		
		this.getActivity()
		.getFragmentManager()
		.beginTransaction()
		.replace(R.id.container, detail)
		.commit();
        
	}

	@Override
	public void handleLoadMoreProducts() {
		
	}
	
	/**
	 * Styles the button for the product's stored favorite state; needs api from onCreateView.
	 */
	public void showFavoriteState(JSONObject product, Button btn) {
		if(api.isFavorite(product)){
			// The dark style and the "Quitar" label mark a product that is already a favorite, so
			// the next tap removes it.
			btn.setBackground(getResources().getDrawable(R.drawable.dark_yellow_button));
			btn.setText("Quitar de favoritos");
			btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.estrella_icon_transparente, 0, 0, 0);
		} else {
			btn.setBackground(getResources().getDrawable(R.drawable.yellow_button));
			btn.setText("Agregar a favoritos");
			btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.estrella_icon_blanco, 0, 0, 0);
		}
	}

}
