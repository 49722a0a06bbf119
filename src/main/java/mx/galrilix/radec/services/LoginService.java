/*
 * Signs a user in against the login endpoint. When the reply's login flag is true, it stores the
 * user's ids, balance, sales agent, service center and shipping addresses in the Radec Preferences
 * file with logged set to true. attempt sends the credentials on a fresh request task, and
 * processResult handles the reply: it reports LOGIN with Logged, relaunches the app through its
 * launch intent and clears the shared FilterManager filters. Every failure reaches the handler as
 * ERROR, whether the body cannot be parsed, a field is missing or the login flag is false.
 */
package mx.galrilix.radec.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import mx.galrilix.radec.managers.FilterManager;
import mx.galrilix.radec.request.RadecRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginService extends RadecService{


/**
 * Instantiates a new login service.
 *
 * @param mContext the context
 * @param mRadecServiceHandler the radec service handler
 * This service attempts the login.
 */
    public LoginService(Context mContext, RadecServiceHandler mRadecServiceHandler){
        // The inherited task configured here is never executed in this class; processResult only
        // calls dismissProgress on it.
        super(mContext, mRadecServiceHandler, true);

        this.mRadecRequestTask.setEndPoint("login");
        this.mRadecRequestTask.setHandler(this);

    }

    /**
     * Attempt.
     *
     * @param user  the user of the user
     * @param pass  the pass of the user
     */
    public void attempt(String user, String pass){

        // A new task per attempt lets attempt run more than once, since an AsyncTask executes only
        // once; this single-argument constructor shows its own progress dialog, which its
        // onPostExecute closes before processResult runs.
        RadecRequestTask mRadecRequestTask = new RadecRequestTask(this.mContext);

        mRadecRequestTask.setEndPoint("login");
        mRadecRequestTask.setHandler(this);
        // 4 is neither GET nor POST; doInBackground sends every non-GET type as a POST, so user
        // and pass travel form-encoded in the body rather than in the logged URL.
        mRadecRequestTask.setRequestType(4);
        mRadecRequestTask.addParameter("user", user);
        mRadecRequestTask.addParameter("pass", pass);

        mRadecRequestTask.execute();

    }

    @Override
    public void processResult(String mResult) {

        JSONObject loginObject = null;
        JSONObject userData = null;

        try {

            System.out.println(mResult);
            // Closes the inherited task's dialog if it has one; a missing dialog is caught inside
            // dismissProgress.
            this.mRadecRequestTask.dismissProgress();

            // If parsing fails, ERROR is sent and loginObject stays null; the next step then
            // throws and the outer catch reports "No Logged" as well.
            try {
                loginObject = new JSONObject(mResult);
            } catch (Exception e) {
                this.mRadecServiceHandler.handleService(ERROR, e.getMessage());
                e.printStackTrace();
            }

            try{

                // getBoolean throws JSONException when login is absent or is neither a boolean nor
                // the text true or false, and the catch below turns that into No Logged.
                if(loginObject.getBoolean("login")){

                    System.out.println("ENTRO");

                    userData = loginObject.getJSONObject("response").getJSONObject("user_data");

                    SharedPreferences preferences = this.mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor preferencesEditor = preferences.edit();
            
                    // EXTRACT REQUIRED INFO
                    preferencesEditor.putBoolean("first", true);
                    // Every field, including the nested sales_agent and service_center objects,
                    // must be present. A missing one throws before commit, so nothing is saved and
                    // the sign-in is reported as refused.
                    preferencesEditor.putBoolean("logged", true);
                    preferencesEditor.putString("id", userData.getString("id"));
                    preferencesEditor.putString("name", userData.getString("name"));
                    preferencesEditor.putString("KONDA", userData.getString("KONDA"));
                    preferencesEditor.putString("VKORG", userData.getString("VKORG"));
                    preferencesEditor.putString("VTWEG", userData.getString("VTWEG"));
                    preferencesEditor.putString("PLTYP", userData.getString("PLTYP"));

                    preferencesEditor.putString("balance", userData.getString("balance"));
                    preferencesEditor.putString("SalesAgentName", userData.getJSONObject("sales_agent").getString("name"));
                    preferencesEditor.putString("SalesAgentPhone", userData.getJSONObject("sales_agent").getString("phone"));
                    preferencesEditor.putString("SalesAgentEmail", userData.getJSONObject("sales_agent").getString("email"));

                    preferencesEditor.putString("serviceCenterAddress", userData.getJSONObject("service_center").getString("address"));
                    preferencesEditor.putString("serviceCenterEmail", userData.getJSONObject("service_center").getString("email"));
                    preferencesEditor.putString("serviceCenterPhone", userData.getJSONObject("service_center").getString("phone"));
                    
                    // getString returns the JSON text of a non-string value, so an array of
                    // addresses is stored as a string that readers must parse again.
                    preferencesEditor.putString("shipping_addresses", loginObject.getJSONObject("response").getString("shipping_addresses"));                    

                    // commit writes synchronously, so the preferences are saved before the LOGIN
                    // callback and the relaunch below.
                    preferencesEditor.commit();

                    this.mRadecServiceHandler.handleService(LOGIN, "Logged");

                    // Any runtime exception from here on, such as one caused by a null launch
                    // intent, falls to the outer catch; that catch reports ERROR No Logged
                    // although the preferences are committed and LOGIN was already sent.
                    Intent mLaunchIntent = this.mContext.getPackageManager().getLaunchIntentForPackage("mx.galrilix.radec");
                    this.mContext.getApplicationContext().startActivity(mLaunchIntent);

                    // GET AND CLEAR THE FILTERS
                    FilterManager mFilterManager = FilterManager.getInstance();

                    // Runs after the relaunch has been requested, removing the previous filters
                    // from the shared instance.
                    mFilterManager.clearFilter();

                }else{

                    System.out.println("NO ENTRO");

                    // A false login flag sends ERROR without touching the preferences.
                    this.mRadecServiceHandler.handleService(ERROR, "No Logged");

                }

            }catch(JSONException e){
                e.printStackTrace();
                this.mRadecServiceHandler.handleService(ERROR, "No Logged");
            }

        } catch (Exception e) {

            // Catches remaining runtime exceptions; no stack trace is printed on this path.
            this.mRadecServiceHandler.handleService(ERROR, "No Logged");

        }

    }

}
