/*
 * Shows a list of promotions that is fetched again each time the fragment starts. onCreateView
 * inflates the layout and keeps the ListView. onStart asks RadecAPI for promotions and names this
 * fragment as the handler. The reply comes back through handleService, which stores the JSONArray
 * and calls handleReady to attach a new adapter. Since onStart runs after onCreateView, the
 * ListView is already set when the request is made.
 */
package mx.galrilix.radec.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import mx.galrilix.radec.R;
import mx.galrilix.radec.RadecAPI;
import mx.galrilix.radec.adapters.PromotionsListAdapter;
import mx.galrilix.radec.services.RadecService;
import mx.galrilix.radec.services.RadecServiceHandler;

import org.json.JSONArray;

public class PromotionsFragment extends Fragment implements RadecServiceHandler {
    /**
     * Set only by the constructor; it is the context for RadecAPI and is passed twice to the
     * adapter.
     */
    private Activity mActivity;
    private ListView mListPromotions;
    private JSONArray mPromotionsArray = null;

    public PromotionsFragment(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promotions, container, false);
        mListPromotions = (ListView)view.findViewById(R.id.promotions_listview);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new RadecAPI is built on every start, so returning to this screen requests the
        // promotions again.
        RadecAPI radecAPI = new RadecAPI(this.mActivity, this);
        radecAPI.getPromotions();
    }

    @Override
    public void handleService(int method, Object result) {
        // Only PROMOTIONS is handled. Any other method code is ignored.
        switch (method) {
            // promotions request
            case RadecService.PROMOTIONS:
                // The cast assumes the PROMOTIONS result is a JSONArray; any other type throws
                // ClassCastException here.
                mPromotionsArray = (JSONArray)result;
                handleReady();
                break;
        }
    }

    public void handleReady() {
        // A fresh adapter is built on every reply and replaces the previous one.
        PromotionsListAdapter promotionsListAdapter = new PromotionsListAdapter(this.mActivity, mPromotionsArray, this.mActivity);
        mListPromotions.setAdapter(promotionsListAdapter); //establece en nuestro ListView el Adaptador personalizado
        promotionsListAdapter.notifyDataSetChanged(); //fuerza a que se refresque el listado
    }
}
