/*
 * Abstract base for request-backed services: each constructor builds a RadecRequestTask, preloads
 * it with four account values from the "Radec Preferences" store plus platform=android, and keeps
 * the handler. Subclasses then set the endpoint and result handler on that task and run it. In
 * processResult they turn the reply text into one handleService call tagged with one of the
 * integer codes below.
 */
package mx.galrilix.radec.services;

import android.content.Context;
import android.content.SharedPreferences;

import mx.galrilix.radec.request.RadecRequestHandler;
import mx.galrilix.radec.request.RadecRequestTask;

public abstract class RadecService implements RadecRequestHandler {
    
    /**
     * Type codes passed as the first argument of handleService so a handler can tell which request
     * a response belongs to; the subclasses here send ERROR with a message instead of data.
     */
    public static final int ERROR = 0;
    public static final int SECTORS = 1;
    public static final int FAMILIES = 2;
    public static final int PRODUCTS = 3;
    public static final int LOGIN = 4;
    public static final int CAR_FILTERS = 5;
    public static final int DIRECTORIES = 6;
    public static final int FILTER_RESET = 7;
    public static final int ACOUNTLESS = 8;
    public static final int RELATED_PRODUCTS = 9;
    public static final int CATEGORY_SECTOR_FAMILIES = 10;
    public static final int PROMOTIONS = 11;
    public static final int PRODUCTS_SEARCH = 12;
    public static final int ORDERS = 13;
    public static final int ORDER = 14;
    public static final int NO_CONNECTION = 16;
    public static final int CART_CHECKOUT = 15;

    protected RadecServiceHandler mRadecServiceHandler;
    protected RadecRequestTask mRadecRequestTask;
    protected Context mContext;

    public RadecService(Context context, RadecServiceHandler handler) {
        // mContext is set first because the task and the preference getters both read it, and the
        // task must exist before addParams runs, since subclasses that override addParams also
        // reach it from here.
        mContext = context;
        this.mRadecRequestTask = new RadecRequestTask(mContext);
        mRadecServiceHandler = handler;
        addParams("KONDA", getKONDA());
        addParams("PLTYP", getPLTYP());
        addParams("VKORG",getVKORG());
        addParams("VTWEG", getVTWEG());
        addParams("platform", "android");
    }

    public RadecService(Context context, RadecServiceHandler handler, boolean isProgressShown){
        mContext = context;
        this.mRadecRequestTask = new RadecRequestTask(mContext,isProgressShown);
        mRadecServiceHandler = handler;
        addParams("KONDA", getKONDA());
        addParams("PLTYP", getPLTYP());
        addParams("VKORG",getVKORG());
        addParams("VTWEG", getVTWEG());
        addParams("platform", "android");
    }

    @Override
    public abstract void processResult(String result);

    /**
     * Parameters accumulate on the one task, so calls made after construction add to the defaults
     * set by the constructor.
     */
    public void addParams(String key, String value) {
        mRadecRequestTask.addParameter(key, value);
    }

    /**
     * Each getter opens the same private preferences file; a key never saved yields the literal
     * text "null", which is then sent as that parameter's value.
     */
    public String getKONDA() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getString("KONDA", "null");
    }

    public String getVKORG() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getString("VKORG", "null");
    }

    public String getVTWEG() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getString("VTWEG", "null");
    }

    public String getPLTYP() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getString("PLTYP", "null");
    }
}
