/*
 * Binds a JSON array of products to list rows that show name, price and an image, choosing a
 * tablet or mobile row layout through the RadecAPI passed in. setData replaces the array and
 * redraws, and counts and items are read straight from the current array. Tapping a row sends its
 * product to the ProductViewer.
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
import mx.galrilix.radec.RadecAPI;
import mx.galrilix.radec.managers.interfaces.ProductViewer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsListAdapter extends BaseAdapter{
	
	private JSONArray mData;
	
	private LayoutInflater mInflater;
	
	private ProductViewer mProductViewer;
	
	private RadecAPI mApi;
	
	public ProductsListAdapter(Context context, JSONArray initData, ProductViewer productViewer, RadecAPI api) {
		 // The API is used here only to choose between the tablet and mobile layouts when a row is
		 // first inflated.
		 mApi = api;
		 mData = initData;
		 
		 mInflater = LayoutInflater.from(context);
		 
		 mProductViewer = productViewer;
		 
	}
	
	public void setData(JSONArray data) {
		// Replaces the array wholesale, then redraws.
		mData = data;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final JSONObject jsonObject = (JSONObject) getItem(position); 
		 
		// The layout is chosen only on inflation; a recycled row keeps the layout it was made
		// with, and both layouts must contain the ids looked up below.
		if(convertView == null) {
			if(mApi.isTablet())
				convertView = mInflater.inflate(R.layout.product_list_item, parent, false);
			else
				convertView = mInflater.inflate(R.layout.product_list_item_mobile, parent, false);
		}
		
		final ImageView image =(ImageView) convertView.findViewById(R.id.product_list_item_icon_imageview);
		TextView price = (TextView)convertView.findViewById(R.id.product_list_item_price_textview);
		
		try {
			TextView title = (TextView)convertView.findViewById(R.id.product_list_item_title_textview);
			title.setText(jsonObject.getString("name"));
			// The price is the raw string behind a "$", so "7.5" shows as "$7.5".
			price.setText("$"+jsonObject.getString("price"));
			
			// displayImage ties the load to the row, so a recycled row drops its earlier load. A
			// failed load shows the launcher icon.
			ImageLoader.getInstance().displayImage(jsonObject.getString("image"), image, new SimpleImageLoadingListener() {
			    @Override
			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			        image.setImageBitmap(loadedImage);
			    }
			    @Override
			    public void onLoadingFailed(String imageUri, View view,	FailReason failReason) {
			    	super.onLoadingFailed(imageUri, view, failReason);
			    	image.setImageResource(R.drawable.ic_launcher);
			    }
			});
		}
		catch(Exception e) {
			// Any exception is printed, and the row is still returned with its click handler.
			e.printStackTrace();
		}
		
		// The listener captures the product bound here and is replaced on every bind.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mProductViewer.handleProductSelection(jsonObject);
			}
		});
		
		return convertView;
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
		// The item id comes from "id"; it is 0 when that can't be read.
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
