/*
 * Runs one HTTP request off the UI thread to the URL from the api_url resource plus an endpoint,
 * and hands the response body as text to a RadecRequestHandler. Callers configure the task through
 * the constructors, the setters and addParameter, then call execute once. doInBackground builds
 * the URL and sends either a GET with the parameters in the query string or a POST with them
 * form-encoded in the body. onPostExecute closes the optional progress dialog and then calls the
 * handler on the UI thread.
 */
package mx.galrilix.radec.request;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import mx.galrilix.radec.R;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RadecRequestTask extends AsyncTask<String, Void, String> {

    /**
     * Request types compared in doInBackground: only GET (0) sends a GET, while POST and any other
     * value send a POST.
     */
    public static final int GET = 0;
    public static final int POST = 1;

    private RadecRequestHandler mHandler = null;
    private ProgressDialog mProgressDialog;
    private Context mContext = null;
    /**
     * Appended to the base URL; it is empty by default, so a task without an endpoint requests the
     * base URL itself.
     */
    private String mEndPoint = "";
    /**
     * Starts as the api_url resource and is extended in place by prepareUrl, so it holds the full
     * request URL only after doInBackground has begun.
     */
    private String mUrl = null;
    private int mRequestType;
    /**
     * Filled by addParameter; duplicates are kept and sent in insertion order.
     */
    private List<NameValuePair> mParameters;

    /**
     * Shortest form: GET, no handler and no endpoint, with a progress dialog shown at once.
     */
    public RadecRequestTask(Context mContext){
        this(mContext, null);
    }

    /**
     * Passing false skips the progress dialog; no handler is set, so one must be given with
     * setHandler for the result to go anywhere.
     */
    public RadecRequestTask(Context mContext, boolean mSpinner){
        this(mContext, null, GET, null, mSpinner);
    }

    public RadecRequestTask(Context mContext, RadecRequestHandler mHandler){
        this(mContext, mHandler, GET);
    }

    public RadecRequestTask(Context mContext, RadecRequestHandler mHandler, int mRequestType){
        this(mContext, mHandler, mRequestType, null);
    }

    public RadecRequestTask(Context mContext, RadecRequestHandler mHandler, int mRequestType, String mEndPoint){
        this(mContext, mHandler, mRequestType, mEndPoint, true);
    }

    /**
     * Every other constructor delegates to this one; mContext must not be null because the base
     * URL is read from its resources here.
     */
    public RadecRequestTask(Context mContext, RadecRequestHandler mHandler, int mRequestType, String mEndPoint, boolean mSpinner){

        this.mContext = mContext;
        this.mHandler = mHandler;
        this.mUrl = this.mContext.getResources().getString(R.string.api_url);
        this.mRequestType = mRequestType;

        this.mParameters = new ArrayList<NameValuePair>();

        if(mEndPoint != null)
            this.mEndPoint = mEndPoint;

        // The dialog appears on construction rather than on execute, so this constructor must run
        // on the UI thread, and the dialog stays up until onPostExecute or dismissProgress closes
        // it.
        if(mSpinner){

            this.mProgressDialog = new ProgressDialog(this.mContext);
            this.mProgressDialog.setTitle("Cargando");
            this.mProgressDialog.setMessage("Descargando información...");
            this.mProgressDialog.show();

        }

    }

    /**
     * Must be called before execute, since doInBackground reads the list on the worker thread.
     */
    public void addParameter(String mParamName, String mParamValue){
        this.mParameters.add(new BasicNameValuePair(mParamName, mParamValue));
    }

    /**
     * Ignores its arguments and uses only the fields set beforehand; it returns the body text, or
     * null when encoding, the connection or reading fails, and that null is what the handler
     * receives.
     */
    @Override
    protected String doInBackground(String... ostypes) {

        HttpClient client = new DefaultHttpClient();

        try {

            // Encodes the parameters once as name=value pairs joined by &; the same entity feeds
            // the GET query string and the POST body.
            UrlEncodedFormEntity mHttpEntity = new UrlEncodedFormEntity(mParameters);

            // Must run before the request objects are built, since they take the finished URL.
            this.prepareUrl(mHttpEntity);

            // Both request objects are built, but only the one chosen by mRequestType below is
            // executed.
            HttpPost httpPost = new HttpPost(this.mUrl);
            HttpGet httpGet = new HttpGet(this.mUrl);

            httpPost.setEntity(mHttpEntity);

            HttpResponse response = null;
            
            try {

                if(mRequestType == GET)
                    response = client.execute(httpGet);
                else
                    response = client.execute(httpPost);

                // The response is read whatever its HTTP status, so an error page comes back as
                // the body text.
                InputStream in = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                StringBuilder str = new StringBuilder();

                String line = null;
                // Lines are appended without separators, so line breaks in the body are dropped.
                while((line = reader.readLine()) != null){
                    str.append(line);

                }

                return str.toString();

            } catch  (ClientProtocolException e) {

                System.out.println("First Exception caz of HttpResponese :" + e);

                e.printStackTrace();

            } catch (IOException e) {

                System.out.println("Second Exception caz of HttpResponse :" + e);

                e.printStackTrace();

            }

        } catch (UnsupportedEncodingException e) {

            System.out.println("An Exception given because of UrlEncodedFormEntity argument :" + e);

            e.printStackTrace();

        }

        return null;

    }

    private List<NameValuePair> parseParams(String[] params){

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        for(int i = 0; i < params.length; i+=2)
            nameValuePairs.add(new BasicNameValuePair(params[i], params[i + 1]));

        return nameValuePairs;

    }

    /**
     * Appends the endpoint and, for GET only, a ? and the encoded parameters; for example,
     * endpoint products with parameter user=unsigned gives the api_url value followed by
     * products?user=unsigned.
     */
    private void prepareUrl(UrlEncodedFormEntity mHttpEntity){

        this.mUrl += this.mEndPoint;

        // GET requests carry the parameters in the query string
        if(this.mRequestType == GET){

            // The ? is added even when there are no parameters, leaving a URL that ends in ?.
            this.mUrl += "?";

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // Writing the form entity to a memory stream involves no network; a failure is
                // only printed and leaves the query string empty.
                mHttpEntity.writeTo(out);
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.mUrl += new String(out.toByteArray());

        }

        // The full URL, including any GET parameters, goes to the debug log under the tag URL.
        Log.d("URL", this.mUrl);

    }

    /**
     * Runs on the UI thread after doInBackground; the dialog is closed before the handler runs.
     */
    @Override
    protected void onPostExecute(String result) {

        super.onPostExecute(result);

        if(this.mProgressDialog != null)
            this.mProgressDialog.dismiss();

        if(this.mHandler != null)
            this.mHandler.processResult(result);

    }

    /**
     * These setters take effect only if called before execute, since doInBackground reads the
     * fields.
     */
    public void setHandler(RadecRequestHandler mHandler){
        this.mHandler = mHandler;
    }

    public void setRequestType(int mRequestType){
        this.mRequestType = mRequestType;
    }

    /**
     * Unlike the constructor, this does not replace a null with the empty string, and string
     * concatenation would append the text null to the URL.
     */
    public void setEndPoint(String mEndPoint){
        this.mEndPoint = mEndPoint;
    }

    /**
     * Closes the dialog early; when the task was built without one, the resulting
     * NullPointerException is caught and printed.
     */
    public void dismissProgress(){

        try{
            this.mProgressDialog.dismiss();
        }catch(NullPointerException e){
            e.printStackTrace();
        }

    }

}
