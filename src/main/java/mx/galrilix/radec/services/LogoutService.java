/*
 * Asks the user to confirm signing out in a title-less dialog built from the logout_dialog layout.
 * logout wires button1 to ConfirmClickListener and button2 to CancelClickListener, then shows the
 * dialog, which only these buttons can close. Confirming erases every key in the Radec Preferences
 * file, relaunches the app through its launch intent, clears the shared FilterManager filters and
 * the cart held by the given RadecAPI, and then closes the dialog. Cancelling just closes it.
 */
package mx.galrilix.radec.services;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import mx.galrilix.radec.R;
import mx.galrilix.radec.RadecAPI;
import mx.galrilix.radec.managers.FilterManager;

public class LogoutService {

    private Context mContext;
    private Dialog dialog;
    private Button confirmButton;
    private RadecAPI api;
    private Button cancelButton;
    private Button singIn;
    private Button cancel;
    private TextView error;
    private EditText user;
    private EditText pass;

    /**
     * Constructor.
     *
     * @param mContext the context
     * @param mRadecAPI the radec api
     */
    public LogoutService(Context mContext, RadecAPI mRadecAPI){
    	
        this.mContext = mContext;
        // The dialog is created once here and reused by every logout call, so mContext must be
        // able to host a dialog.
        dialog = new Dialog(this.mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        api = mRadecAPI;
        
    }

    /**
     * Logout.
     */
    public void logout(){

        // The layout is set on each call, so repeated calls rebuild the views and attach fresh
        // listeners.
        dialog.setContentView(R.layout.logout_dialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        
        confirmButton = (Button) dialog.findViewById(R.id.button1);
        cancelButton = (Button) dialog.findViewById(R.id.button2);
        
        confirmButton.setOnClickListener(new ConfirmClickListener());
        cancelButton.setOnClickListener(new CancelClickListener());
        
        dialog.show();


    }
    
    class ConfirmClickListener implements View.OnClickListener {
    	@Override
    	public void onClick(View view) {
    		// clear removes every key, including those written by the login and accountless
    		// services, so no id, logged flag or first flag remains.
    		SharedPreferences preferences = mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            preferencesEditor.clear();
            // commit writes synchronously, so the preferences are already empty when the
            // relaunched activity starts.
            preferencesEditor.commit();

            Intent mLaunchIntent = mContext.getPackageManager().getLaunchIntentForPackage("mx.galrilix.radec");
            mContext.getApplicationContext().startActivity(mLaunchIntent);

            // GET AND CLEAR THE FILTERS
	        FilterManager mFilterManager = FilterManager.getInstance();
	        mFilterManager.clearFilter();

            // The cart is cleared through the RadecAPI passed to the constructor, separately from
            // the preferences.
            api.clearCart();
            dialog.dismiss();
    	}
    }
    
    class CancelClickListener implements View.OnClickListener {
    	@Override
    	public void onClick(View view) {
    		dialog.dismiss();
    	}
    }
    

}
