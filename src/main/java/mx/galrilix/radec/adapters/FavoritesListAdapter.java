/*
 * Shows the user's favorite products as a list whose data is always read live from a RadecAPI
 * instance and never held here. The constructor gives the API this adapter as its
 * RadecServiceHandler and asks for a favorites update. A PRODUCTS result then reprices the
 * favorites through handleService and redraws the list. Each row has a checkbox that reports
 * checks and unchecks to a FavoriteSelectionInterface, and tapping the row records a back step and
 * opens the product through a ProductViewer. favoritesRemoveList lets the owner drop a batch of
 * favorites in one pass.
 */
package mx.galrilix.radec.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;

import mx.galrilix.radec.R;
import mx.galrilix.radec.RadecAPI;
import mx.galrilix.radec.managers.BackManager;
import mx.galrilix.radec.managers.interfaces.FavoriteSelectionInterface;
import mx.galrilix.radec.managers.interfaces.ProductViewer;
import mx.galrilix.radec.services.RadecService;
import mx.galrilix.radec.services.RadecServiceHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesListAdapter extends BaseAdapter implements RadecServiceHandler {
	
	private RadecAPI mRadecAPI;
	
	/**
	 * Shared back-stack singleton; row taps push onto it.
	 */
	private BackManager mBackManager = BackManager.getInstance();
	
	private Activity mActivity;
	
	private ProductViewer mProductHandler;
	
	private FavoriteSelectionInterface mSelectionHandler;
	
	private LayoutInflater mInflater;
	
	/**
	 * mRadecAPI must exist before requestFavoritesUpdate is called, which is why the request is
	 * the last step.
	 */
	public FavoritesListAdapter(Activity act, FavoriteSelectionInterface selectH, ProductViewer productH) {
		mInflater = act.getLayoutInflater();
		mRadecAPI = new RadecAPI(act, this);
		mSelectionHandler = selectH;
		mActivity = act;
		mProductHandler = productH;
		mRadecAPI.requestFavoritesUpdate();
	}
	
	/**
	 * Removes each given favorite from the API's list, then notifies once, so the whole batch
	 * causes a single redraw; an empty list still triggers one redraw.
	 */
	public void favoritesRemoveList(LinkedList<JSONObject> list) {
		for(JSONObject j : list)
			mRadecAPI.removeFavorite(j);
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Counts straight from the API's favorites array, so removals and repricing show up with
		// no local copy to refresh.
		return mRadecAPI.getFavorites().length();
	}

	@Override
	public Object getItem(int position) {
		// Returns null if reading the array entry throws JSONException.
		Object ret = null;
		try {
			ret = mRadecAPI.getFavorites().get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	public long getItemId(int position) {
		// The row id is the favorite's "id" field; if that is missing or not a number the position
		// is used, so a favorite at position 3 without an id reports 3.
		try {
			JSONObject jsonObject = (JSONObject) mRadecAPI.getFavorites().get(position);
			return jsonObject.getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return position;		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final JSONObject jsonObject = (JSONObject) getItem(position); 
		 				 
		// The tag holds the id of the favorite the row last showed; a row that showed a different
		// favorite is dropped and a fresh one is inflated below.
		if(convertView != null) 
			try {
				//Make sure that if we had a cached view, that it is for the same object 
				if((Long)convertView.getTag()!= jsonObject.getLong("id"))
					convertView = null;
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		
		// The tablet and mobile layouts must both contain every view id looked up next.
		if(convertView == null) //inflate only views not in cache
			if(mRadecAPI.isTablet())
				convertView = mInflater.inflate(R.layout.favorites_list_item, parent, false);
			else
				convertView = mInflater.inflate(R.layout.favorite_list_item_mobile, parent, false);
			
		
		ImageView checkbox = (ImageView) convertView.findViewById(R.id.favorite_list_item_checkbox);
		TextView productCode = (TextView) convertView.findViewById(R.id.favorite_list_item_product_code);
		TextView productName = (TextView) convertView.findViewById(R.id.favorite_list_item_product_name);
		TextView itemPrice = (TextView) convertView.findViewById(R.id.favorites_list_item_price);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.favorite_list_item_image);
		
		ImageView arrowImageView = (ImageView) convertView.findViewById(R.id.favorite_list_item_arrow_image);
		
		try {
			//Set items to display values 
			convertView.setTag(jsonObject.getLong("id"));
			productCode.setText(jsonObject.getString("sap_code"));
			productName.setText(jsonObject.getString("name"));
			// The price is the raw string behind a "$", so "12.50" shows as "$12.50".
			itemPrice.setText("$"+jsonObject.getString("price"));
			
			// The image is only requested when the favorite has an "image" key.
			if(jsonObject.has("image")){
				ImageLoader.getInstance().displayImage(jsonObject.getString("image"), imageView);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//When the checkbox is clicked, we notify the selection handler and keep a tag showing whether it is checked
		// A row reused for the same favorite keeps its check, which its image still shows.
		if(checkbox.getTag() == null)
			checkbox.setTag(false);
		// The listener captures this bind's favorite and replaces the previous one on each bind,
		// so the handler gets the favorite the row now shows.
		checkbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageView im = (ImageView) v;
				// The Boolean tag is the checkbox state; the image and the handler call are
				// switched together with it so all three stay in step.
				if((Boolean) im.getTag()) {
					im.setImageResource(R.drawable.favorite_unchecked);
					im.setTag(false);
					mSelectionHandler.favoriteUnchecked(jsonObject);
				} else {
					im.setImageResource(R.drawable.favorite_check);
					im.setTag(true);
					mSelectionHandler.favoriteChecked(jsonObject);
				}				
			}
		});

		
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					// The FAVORITES back entry is pushed before the product viewer is called.
					mBackManager.push(BackManager.FAVORITES, null);
					mProductHandler.handleProductSelection(jsonObject);
					
			} 
		});
		
		return convertView;
	}

	@Override
	public void handleService(int service, Object results) {
		
		switch(service) {
		// Only PRODUCTS is handled. Its results reprice the favorites, and the list then redraws.
		case RadecService.PRODUCTS:
			mRadecAPI.updateFavoritesPricing(results);
			notifyDataSetChanged();
		break;
		}
		
	}

}
