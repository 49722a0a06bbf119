/*
 * Shows the signed-in user's profile from values kept in shared preferences: name, service center
 * and sales agent contacts, credit availability, a profile photo and shipping addresses. The view
 * is filled in only when the stored name differs from the signed-out default; otherwise the
 * inflated layout is returned as it is. Tapping the photo opens a dialog that starts the system
 * image picker. onActivityResult then shows the chosen image and stores its file path so the next
 * onCreateView can load it. Two logout controls both run LogoutService.
 */
package mx.galrilix.radec.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import mx.galrilix.radec.LoginManager;
import mx.galrilix.radec.R;
import mx.galrilix.radec.RadecAPI;
import mx.galrilix.radec.services.LogoutService;
import mx.galrilix.radec.services.RadecServiceHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment implements RadecServiceHandler {
	
	/**
	 * Request code linking startActivityForResult in the photo dialog to the SELECT_PHOTO case in
	 * onActivityResult.
	 */
	private static final int SELECT_PHOTO = 100;
	
	private Context mContext;
	private RadecAPI mAPI;
	private ImageView profileImage, balanceImage;
	private TextView balanceText;
	private JSONArray shipping_addresses;
    
    // Constructor
    public ProfileFragment(Context context)
    {
    	mContext = context;
    	this.mAPI = new RadecAPI(mContext, this);
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// A LoginManager attempt runs before any stored value is read here.
    	LoginManager loginManager = new LoginManager(mContext);
    	loginManager.attempt(true);
    	
    	View inflated_view = null;
    	
    	// Tablets and phones use separate layouts, and both are read below with the same view ids.
    	if(mAPI.isTablet()) {
    		inflated_view = inflater.inflate(R.layout.fragment_profile, container, false);
    	} else {
    		inflated_view = inflater.inflate(R.layout.fragment_profile_mobile, container, false);
    	}
    	
    	LinearLayout sucursalesContainer = (LinearLayout) inflated_view.findViewById(R.id.sucursales);
    	   	
    	TextView name = (TextView) inflated_view.findViewById(R.id.name);
    	
    	// The default string doubles as the signed-out marker. When the stored name is missing or
    	// equals it, none of the fields, listeners or addresses are set up.
    	if(!mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE).getString("name", "No ha iniciado sesión").equalsIgnoreCase("No ha iniciado sesión")) {
		
	    	name.setText(mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE).getString("name", "No ha iniciado sesión"));
	       	TextView address = (TextView) inflated_view.findViewById(R.id.address_c);
	    	TextView phone = (TextView) inflated_view.findViewById(R.id.tel_c);
	    	TextView mail = (TextView) inflated_view.findViewById(R.id.mail_c);

	       	TextView name_d = (TextView) inflated_view.findViewById(R.id.name_d);
	    	TextView phone_d = (TextView) inflated_view.findViewById(R.id.tel_d);
	    	TextView mail_d = (TextView) inflated_view.findViewById(R.id.mail_d);
	    	profileImage = (ImageView) inflated_view.findViewById(R.id.profile_image);
	    	balanceImage = (ImageView) inflated_view.findViewById(R.id.balance_image);
	    	balanceText = (TextView) inflated_view.findViewById(R.id.balance_text);
	    	address.setText(Html.fromHtml("<b>Dirección: </b>" + mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE).getString("serviceCenterAddress", "null")));
	    	phone.setText(mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE).getString("serviceCenterPhone", "No Disponible"));
	    	mail.setText(mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE).getString("serviceCenterEmail", "No Disponible"));
	
	    	name_d.setText(mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE).getString("SalesAgentName", "No Disponible"));
	    	phone_d.setText(mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE).getString("SalesAgentPhone", "No Disponible"));
	    	mail_d.setText(mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE).getString("SalesAgentEmail", "No Disponible"));
	  
	    	// The stored balance flag is a string. Only "1" shows credit as available; anything
	    	// else, including a missing value, shows it as unavailable.
	    	if(mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE).getString("balance", "0").equalsIgnoreCase("1")) {
	    		setBalance(true);
	    	} else {
	    		setBalance(false);
	    	}
	    	
	    	System.out.println("IMAGE PATH: " + mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE).getString("profileImage", "null"));
	    	// The text "null" is the default for a missing path. A path is loaded only if the file
	    	// still exists; otherwise the layout's own image stays.
	    	if(!mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE).getString("profileImage", "null").equalsIgnoreCase("null")) {
		    	File file = new File(mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE).getString("profileImage", "null"));
	    		if(file.exists()) {
	    		   Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
	
	    		   profileImage.setImageBitmap(myBitmap);
	    		}
	    	}
	    	
	    	profileImage.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
			    	// The dialog can be closed only through its two buttons, because touching
			    	// outside and cancelling are both disabled.
			    	final Dialog dialog = new Dialog(mContext);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setCanceledOnTouchOutside(false);		
					dialog.setContentView(R.layout.profile_photo_dialog);
					
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					
					Button cancelButton = (Button) dialog.findViewById(R.id.button2);
					Button pickPhotoButton = (Button) dialog.findViewById(R.id.button1);
					
					pickPhotoButton.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View v) {
							Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
							photoPickerIntent.setType("image/*");
							// Started from the fragment, so the result comes back to this
							// fragment's onActivityResult under SELECT_PHOTO.
							startActivityForResult(photoPickerIntent, SELECT_PHOTO);
							dialog.dismiss();
						}
					});

					cancelButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							
						}
					});
					
					dialog.show();
	    		}
	    	});
	    	
	    	TextView logout = (TextView) inflated_view.findViewById(R.id.logout);
	    	logout.setOnClickListener(new LogoutTextListener());
	    	
	    	RelativeLayout logoutButton = (RelativeLayout) inflated_view.findViewById(R.id.logoutButton);
	    	logoutButton.setOnClickListener(new LogoutButtonListener());
	    	
	    	
	 		try {
	 			// When no addresses are stored, the default text "null" is not a JSON array, so
	 			// parsing throws. The error is logged, and the field keeps its earlier value,
	 			// which is null the first time, so the loop is skipped.
	 			shipping_addresses = new JSONArray(mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE).getString("shipping_addresses", "null"));
	 		} catch (JSONException e1) {
	 			e1.printStackTrace();
	 		}
	 
	 		JSONObject address_data;
	 		if (shipping_addresses != null)
	 		{
	 			for (int i = 0; i < shipping_addresses.length(); i++)
	 			{
	 				try
	 				{
	 					address_data = shipping_addresses.getJSONObject(i);
	 					// Each address is shown on its own line as city, region and name. An entry
	 					// missing any of those keys is logged and left out.
	 					String addressLabel = address_data.getString("city") + ", " + address_data.getString("region") + " - " + address_data.getString("name");
	 					
	 					TextView addressText = new TextView(mContext);
	 					addressText.setGravity(Gravity.LEFT);
	 					addressText.setText(addressLabel);
	 					
	 					sucursalesContainer.addView(addressText);
	 					
	 				}
	 				catch (JSONException e)
	 				{
	 					e.printStackTrace();
	 				}				
	 			}
	 		}    	
    	}
    	
    	return inflated_view;
    }
    
    /**
     * Both listeners do the same thing: one is attached to the logout text and the other to the
     * logout button.
     */
    class LogoutButtonListener implements View.OnClickListener {

    	public LogoutButtonListener() {}
    	
		@Override
		public void onClick(View v) {
			LogoutService logout = new LogoutService(mContext, mAPI);
			logout.logout();
		}
    	
    }
    
    class LogoutTextListener implements View.OnClickListener {

    	public LogoutTextListener() {}
    	
		@Override
		public void onClick(View v) {
			LogoutService logout = new LogoutService(mContext, mAPI);
			logout.logout();
		}
    	
    }
    
    /**
     * Uses balanceImage and balanceText, which are assigned only in the signed-in branch of
     * onCreateView, so it must not run before that. Available credit is shown in green and
     * unavailable credit in red.
     */
    public void setBalance(boolean balance) {
    	if(balance) {
    		balanceImage.setImageResource(R.drawable.disponible_icon_verde);
    		balanceText.setText("Saldo disponible");
    		balanceText.setTextColor(Color.parseColor("#45A534"));
    	} else {
    		balanceImage.setImageResource(R.drawable.nodisponible_icon_rojo);
    		balanceText.setText("Saldo no disponible");
    		balanceText.setTextColor(Color.parseColor("#FF0000"));
    	}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
        System.out.println(resultCode);
        switch(requestCode) { 
        case SELECT_PHOTO:
            // Any result other than a cancel is treated as a picked image. The image is shown from
            // its URI, and the resolved file path is saved so later views reload it from disk.
            if(resultCode != Activity.RESULT_CANCELED){
	        	Uri selectedImage = imageReturnedIntent.getData();
	            profileImage.setImageURI(selectedImage);
	            SharedPreferences.Editor editor = mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE).edit();
				editor.putString("profileImage", getRealPathFromURI(mContext, selectedImage));
            	editor.commit();
            	profileImage.setImageURI(selectedImage);
            }

            break;
        }
    }
    
    // resolves a media store content uri to its file path, or null when the picker's app has none
    public String getRealPathFromURI( Context context, Uri contentUri) {
        // The cursor is closed in finally on every return path, including the early null returns.
        Cursor cursor = null;
        try { 
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            if (cursor == null || !cursor.moveToFirst())
                return null;
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            return column_index < 0 ? null : cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        } 
    }
    
	@Override
	public void handleService(int caller, Object response) {
		
	}

}
