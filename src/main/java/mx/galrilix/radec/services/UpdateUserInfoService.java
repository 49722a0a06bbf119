/*
 * Refreshes the stored user profile: update sends the saved user id to the userData endpoint on a
 * separate task with no progress indicator. processResult then copies the returned user_data
 * fields into the preferences that RadecService reads for its default parameters.
 */
package mx.galrilix.radec.services;

import android.content.Context;
import android.content.SharedPreferences;

import mx.galrilix.radec.request.RadecRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserInfoService extends RadecService {

    private Context mContext;

    public UpdateUserInfoService(Context context, RadecServiceHandler handler) {

        super(context, handler, true);
        mContext = context;
        // This task is set up for the login endpoint with progress shown; update does not run it,
        // but processResult dismisses its progress.
        mRadecRequestTask.setEndPoint("login");
        mRadecRequestTask.setHandler(this);
    }

    public void update(){
        RadecRequestTask requestTask = new RadecRequestTask(mContext,false);
        requestTask.setEndPoint("userData");
        requestTask.setHandler(this);
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE);
        // When no id has been saved, "0" is sent.
        String userId = sharedPreferences.getString("id", "0");
        requestTask.addParameter("user",userId);
        requestTask.execute();
    }

    @Override
    public void processResult(String result) {
        // A null reply becomes empty text, which fails to parse and reports ERROR.
        if(result == null)
            result = "";

        mRadecRequestTask.dismissProgress();

        JSONObject response = null;
        try {
            response = new JSONObject(result);
        } catch (JSONException e) {
            super.mRadecServiceHandler.handleService(ERROR,e.getMessage());
            e.printStackTrace();
        }

        try {
            // After a parse failure response is null and this line throws into the catch below; a
            // missing key also aborts before commit, so none of the fields is saved, and the
            // handler hears only of parse errors.
            JSONObject userData = response.getJSONObject("user_data");
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("id",userData.getString("id"));
            editor.putString("KONDA",userData.getString("KONDA"));
            editor.putString("VKORG",userData.getString("VKORG"));
            editor.putString("VTWEG",userData.getString("VTWEG"));
            editor.putString("PLTYP",userData.getString("PLTYP"));
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
