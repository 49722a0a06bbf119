/*
 * Fetches session data for a user without an account by POSTing user=unsigned to the login
 * endpoint. It then stores the returned ids in the Radec Preferences file with logged set to
 * false. getInfo starts the single inherited request task, and processResult receives its body.
 * Only failures reach the service handler, as ERROR with the exception message; on success the
 * handler is not called, so callers read the outcome from the preferences.
 */
package mx.galrilix.radec.services;

import android.content.Context;
import android.content.SharedPreferences;

import mx.galrilix.radec.request.RadecRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AcountlessService extends RadecService{

    public AcountlessService(Context mContext, RadecServiceHandler mRadecServiceHandler){
        super(mContext, mRadecServiceHandler, true);

        this.mRadecRequestTask.setRequestType(RadecRequestTask.POST);
        this.mRadecRequestTask.setEndPoint("login");
        this.mRadecRequestTask.addParameter("user", "unsigned");
        // setHandler(this) routes the task's result back to processResult below.
        this.mRadecRequestTask.setHandler(this);

    }

    /**
     * An AsyncTask runs only once per instance, so a second call on the same service throws
     * IllegalStateException.
     */
    public void getInfo(){
        this.mRadecRequestTask.execute();
    }

@Override
    public void processResult(String mResult) {

        JSONObject acountlessData = null;

        System.out.println(mResult);

        try {
            acountlessData = new JSONObject(mResult);
        } catch (JSONException e) {
            // ERROR carries the parse error, and nothing is stored.
            this.mRadecServiceHandler.handleService(ERROR, e.getMessage());
            e.printStackTrace();
            return;
        }

        try {

            // Expects response.user_data with KONDA, id, VKORG, VTWEG and PLTYP; any missing key
            // throws before commit, so the stored preferences are left unchanged.
            acountlessData = acountlessData.getJSONObject("response").getJSONObject("user_data");

            SharedPreferences preferences = this.mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            preferencesEditor.putBoolean("first", true);
            preferencesEditor.putBoolean("logged", false);
            preferencesEditor.putString("KONDA", acountlessData.getString("KONDA"));
            preferencesEditor.putString("id", acountlessData.getString("id"));
            // name gets a fixed placeholder text rather than a value from the response.
            preferencesEditor.putString("name", "No ha iniciado sesión");
            preferencesEditor.putString("VKORG", acountlessData.getString("VKORG"));
            preferencesEditor.putString("VTWEG", acountlessData.getString("VTWEG"));
            preferencesEditor.putString("PLTYP", acountlessData.getString("PLTYP"));

            preferencesEditor.commit();


        } catch (JSONException e) {
            this.mRadecServiceHandler.handleService(ERROR, e.getMessage());
            e.printStackTrace();
        }

    }

}
