/*
 * Binds a JSON array of products to grid cells that show name, SAP code, price and an image loaded
 * through the shared ImageLoader. setData swaps in a new array and redraws, and every count and
 * item read goes straight to the current array. Each cell gets a fresh click listener holding its
 * product, which passes that product to the ProductViewer given at construction.
 */
package mx.galrilix.radec.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import mx.galrilix.radec.R;
import mx.galrilix.radec.managers.interfaces.ProductViewer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsGridAdapter extends BaseAdapter {
	
	private JSONArray mData;
	private LayoutInflater mInflater;
	private ProductViewer mProductViewer;
	private ViewGroup mParentLayout;
	private Context mContext;
	
	public static final int DATA_TYPE = 0;
	public static final int LOADING_TYPE = 1;
	public static final int EMPTY_TYPE = 2;
	
	public ProductsGridAdapter(Context context, JSONArray initData, ProductViewer productViewer) {
		 mData = initData;
		 mInflater = LayoutInflater.from(context);
		 mProductViewer = productViewer;
		 mContext = context;
	}
	
	/**
	 * Replaces the whole array rather than merging, then redraws; every later read uses the array
	 * held at that point.
	 */
	public void setData(JSONArray data) {
		mData = data;
		notifyDataSetChanged();
	}

	public void setParentView(ViewGroup parentView) {
		mParentLayout = parentView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final JSONObject jsonObject = (JSONObject) getItem(position); 
		 

		// A recycled cell is reused as it is, and all its fields are rewritten below.
		if(convertView == null) 
			convertView = mInflater.inflate(R.layout.product_grid_item, parent, false);
			
		final ImageView image =(ImageView) convertView.findViewById(R.id.product_grid_item_icon_imageview);
		TextView sku = (TextView)convertView.findViewById(R.id.product_grid_item_sku_textview);
		TextView price = (TextView)convertView.findViewById(R.id.product_grid_item_price_textview);
		
		try {
			TextView title = (TextView)convertView.findViewById(R.id.product_grid_item_title_textview);
			
			title.setText(jsonObject.getString("name"));
			sku.setText(jsonObject.getString("sap_code"));
			// The price is the raw string behind a "$", so "99" shows as "$99".
			price.setText("$"+jsonObject.getString("price"));
			
			// displayImage ties the load to the cell, so a recycled cell drops its earlier load. A
			// failed load shows the launcher icon instead.
			ImageLoader.getInstance().displayImage(jsonObject.getString("image"), image, new SimpleImageLoadingListener() {
			    @Override
			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			        // The loaded bitmap is set on the ImageView captured for this bind.
			        image.setImageBitmap(loadedImage);
			    }
			    @Override
			    public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
			    	super.onLoadingFailed(imageUri, view, failReason);
			    	// super runs first, then the launcher icon is put in place.
			    	image.setImageResource(R.drawable.ic_launcher);
			    }
			});
		}
		catch(Exception e) {
			// Any exception, not only JSONException, is printed; the cell is still returned and
			// given its click listener.
			e.printStackTrace();
		}
		
		// A new listener per bind replaces the one a recycled cell carried, so a click opens the
		// product the cell now shows.
		convertView.setOnClickListener(new ProductGridItemClickListener(jsonObject, mProductViewer));
		
		return convertView;
	}
	
	/**
	 * Holds one product and the viewer so a click can forward that product; it keeps no other
	 * state.
	 */
	private class ProductGridItemClickListener implements View.OnClickListener {

		private JSONObject clickedObject;
		private ProductViewer mViewer;
		
		public ProductGridItemClickListener(JSONObject jsonObject, ProductViewer productViewer) {
			
			clickedObject = jsonObject;
			mViewer = productViewer;
			
		}
		
		@Override
		public void onClick(View v) {
			mViewer.handleProductSelection(clickedObject);
		}
		
	}

	
	@Override
	public int getCount() {
		return mData.length();
	}

	@Override
	public Object getItem(int position) {
		// Null is returned when reading the entry throws JSONException.
		JSONObject jsonObject = null;
		try {
			jsonObject = (JSONObject) mData.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObject;
	}

	@Override
	public long getItemId(int position) {
		// The product's "id" field becomes the item id; 0 is returned if it can't be read, so two
		// such products share id 0.
		long id = 0;
		try {
			JSONObject jsonObject = (JSONObject) mData.get(position);
			id = jsonObject.getLong("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return id;
	}
	
}
