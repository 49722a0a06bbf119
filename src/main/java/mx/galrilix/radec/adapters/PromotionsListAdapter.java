/*
 * Lists promotion images whose entries are plain URL strings in a JSON array. URLs that are
 * neither empty nor GIFs are loaded through a showImage path under the app's api_url string.
 * Tapping an image opens ImageZoom with the original URL.
 */
package mx.galrilix.radec.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import mx.galrilix.radec.ImageZoom;
import mx.galrilix.radec.R;

import org.json.JSONArray;
import org.json.JSONException;

public class PromotionsListAdapter extends BaseAdapter {
	
	private JSONArray mData;
	
	private LayoutInflater mInflater;
	
	private Activity mActivity;
	
	public PromotionsListAdapter(Context context, JSONArray initData, Activity activity) {
		 mData = initData;
		 
		 mInflater = LayoutInflater.from(context);
		 
		 mActivity = activity;
	}
	
	public void setData(JSONArray data) {
		mData = data;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each entry is a URL string, or null if reading it throws JSONException.
		final String image_promotion_url = (String) getItem(position); 
		 

		if(convertView == null) 
			convertView = mInflater.inflate(R.layout.promotions_list_item, parent, false);
			
		// An empty string leaves the row as it was inflated or recycled, with no image work.
		if(!image_promotion_url.isEmpty()){
			
			ImageView image =(ImageView) convertView.findViewById(R.id.promotion_imageView);
			// URLs ending in ".gif" have their image view hidden; the check is case-sensitive, so
			// ".GIF" is loaded like any other URL.
			if(image_promotion_url.endsWith(".gif")){
				image.setVisibility(View.GONE);
			}
			else{
				image.setVisibility(View.VISIBLE);
				// The raw URL is encoded as a query value and appended to the showImage path, so
				// "a b.png" is sent as "a%20b.png".
				String safeUrl = mInflater.getContext().getString(R.string.api_url) + "showImage?image=" + Uri.encode(image_promotion_url);
				ImageLoader.getInstance().displayImage(safeUrl, image);
		
				image.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The unwrapped URL is set on ImageZoom before the activity starts, and
						// the slide-up animation is applied right after startActivity.
						ImageZoom.setImage(image_promotion_url);
						mActivity.startActivity(new Intent(mActivity,ImageZoom.class));
						mActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.still);
						
					}
				});
			}
			
		}
		
		
		return convertView;
	}

	@Override
	public int getCount() {
		return mData.length();
	}

	@Override
	public Object getItem(int position) {
		String url = null;
		try {
			url = mData.getString(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return url;
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, since entries are bare strings with no id field.
		return position;
	}

}
