/*
 * Shows the user's orders as a list of tappable rows, optionally filtered by a search keyword. The
 * keyword is fixed at construction, and the literal string "null" means no filter. onCreateView
 * inflates the tablet or phone layout, wires the "see all" and search controls, and requests
 * orders through a RadecAPI that has this fragment as its handler. The result arrives in
 * handleService, which builds one row per order with the inflater and container saved by
 * onCreateView, so the view must be created before the reply is handled. Searching or showing
 * everything replaces this fragment in R.id.container with a new OrdersFragment instead of
 * reloading in place.
 */
package mx.galrilix.radec.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mx.galrilix.radec.LoginManager;
import mx.galrilix.radec.R;
import mx.galrilix.radec.RadecAPI;
import mx.galrilix.radec.managers.BackManager;
import mx.galrilix.radec.services.RadecService;
import mx.galrilix.radec.services.RadecServiceHandler;
import mx.galrilix.radec.services.ToastService;

import org.json.JSONArray;
import org.json.JSONException;

public class OrdersFragment extends Fragment implements RadecServiceHandler {
	
	private RadecAPI api;
	private BackManager mBackManager = BackManager.getInstance();
	private Activity mActivity;
	private LinearLayout ordersList;
	private JSONArray mOrders;
	private LayoutInflater mInflater;
	private ViewGroup mContainer;
	private TextView ver_todo;
	private RelativeLayout ver_todo_layout;
	private EditText mSearchText;
	private String keyword;
	private ImageButton mSearchButton;
	
	/**
	 * Stores the literal string "null" as the keyword, the marker onCreateView reads as "load
	 * every order".
	 */
	public OrdersFragment(Activity mActivity){
		this.mActivity = mActivity;
		api = new RadecAPI(this.mActivity, this);
		this.keyword = "null";
	}
	
	/**
	 * The keyword comes straight from the search box, so an empty search passes "" here; "" is not
	 * "null", so onCreateView calls getOrders("") instead of getOrders().
	 */
	public OrdersFragment(Activity mActivity,String keyword){
		System.out.println("KEYWORD: " + keyword);
		this.mActivity = mActivity;
		api = new RadecAPI(this.mActivity, this);
		this.keyword = keyword;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup contenedor, Bundle savedInstanceState) {
        View rootView = null;
        
        // Without a connection nothing is inflated or requested, and onCreateView returns a null
        // view.
        if(!api.hasInternet()){
        	ToastService toast = new ToastService(this.getActivity());
			toast.sendToast("No cuenta con conexión a internet para realizar esta tarea");
        } else {
        	if(api.isTablet())
				rootView = inflater.inflate(R.layout.fragment_orders, contenedor, false);
			else
				rootView = inflater.inflate(R.layout.fragment_order_mobile,contenedor, false);
        	
        	new LoginManager(mActivity).attempt(true);
        	
        	ver_todo_layout = (RelativeLayout) rootView.findViewById(R.id.ver_todo_layout);
        	ver_todo = (TextView) rootView.findViewById(R.id.ver_todo);
        	
        	mSearchButton = (ImageButton) rootView.findViewById(R.id.search_order_search_button);
        	mSearchText = (EditText) rootView.findViewById(R.id.search_order_edittext);
        	
        	// Shows the active keyword in the search box again. The comparison ignores case, so a
        	// typed "NULL" is also treated as no filter.
        	if(!this.keyword.equalsIgnoreCase("null")) 
        		mSearchText.setText(this.keyword);
        	
        	// The layout and the text view inside it get the same listener, so a tap on either
        	// area opens an unfiltered list.
        	ver_todo_layout.setOnClickListener(new OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				mActivity
    				.getFragmentManager()
    				.beginTransaction()
    				.replace(R.id.container, new OrdersFragment(mActivity))
    				.commit();
    				
    			}
    		});
        	
        	ver_todo.setOnClickListener(new OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				mActivity
    				.getFragmentManager()
    				.beginTransaction()
    				.replace(R.id.container, new OrdersFragment(mActivity))
    				.commit();
    				
    			}
    		});
        	
        	// Reads the box text at the moment of the tap and opens a new fragment filtered by it;
        	// this fragment and its rows are discarded.
        	mSearchButton.setOnClickListener(new OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				System.out.println(mSearchText.getText().toString());
    				mActivity
    				.getFragmentManager()
    				.beginTransaction()
    				.replace(R.id.container, new OrdersFragment(mActivity,mSearchText.getText().toString()))
    				.commit();
    			}
    		});
        	
        	// Kept for handleService, which inflates each order row later into the same parent.
        	mInflater = inflater;
        	mContainer = contenedor;
			
			ordersList = (LinearLayout) rootView.findViewById(R.id.orders_list);
			
			// The marker decides which API call is made, and so which request produces the ORDERS
			// reply.
			if(this.keyword.equalsIgnoreCase("null")){
				System.out.println("VACIO");
				api.getOrders();
			}else {
				System.out.println("KEYWORD");
				api.getOrders(this.keyword);
			}
        }
        return rootView;
	}
	
	/**
	 * Only ORDERS, orders loaded, is handled; other statuses are ignored. Rows are appended to
	 * ordersList without clearing it first.
	 */
	public void handleService(int status, Object object) {
		View rootView;
		System.out.println(object);
		
		switch (status) {
			case RadecService.ORDERS:
				// The ORDERS payload is expected to be a JSONArray of order objects; any other
				// type makes this cast throw.
				mOrders = (JSONArray)object;
				
				for(int i = 0;i < mOrders.length();i++) {

					// Matches the row layout to the list layout chosen in onCreateView.
					if(api.isTablet())
						rootView = mInflater.inflate(R.layout.order_item, mContainer, false);
					else
						rootView = mInflater.inflate(R.layout.order_item_mobile ,mContainer, false);
					
					// Stays null if any getString before the "id" lookup throws, and the row then
					// opens a detail with a null id.
					String orderId = null;
					
					TextView no = (TextView)rootView.findViewById(R.id.order_no);
					TextView date = (TextView)rootView.findViewById(R.id.order_date);
					TextView amount = (TextView)rootView.findViewById(R.id.order_amount);
					TextView reference = (TextView)rootView.findViewById(R.id.referencia);
					TextView responsable = (TextView)rootView.findViewById(R.id.responsable);
					TextView aseguradora = (TextView)rootView.findViewById(R.id.aseguradora);
					TextView comentarios = (TextView)rootView.findViewById(R.id.comentarios);
					
					try {
						// JSONObject.getString throws when a key is missing, which skips the
						// remaining fields of this row; the row is still added below.
						no.setText(Html.fromHtml("<b>No Orden: </b>" +mOrders.getJSONObject(i).getString("folio")));
						date.setText(Html.fromHtml("<b>Fecha: </b>" + mOrders.getJSONObject(i).getString("date")));
						amount.setText(Html.fromHtml("<b>Cantidad: </b>$" + mOrders.getJSONObject(i).getString("amount")));
						orderId = mOrders.getJSONObject(i).getString("id");
						
						// An empty reference shows a single space and keeps the view, while the
						// three fields below are hidden with GONE when empty.
						if(!mOrders.getJSONObject(i).getString("custom_reference").equalsIgnoreCase("")) 
							reference.setText(Html.fromHtml("<b>Referencia: </b>" +mOrders.getJSONObject(i).getString("custom_reference")));
						else
							reference.setText(" ");
						
						if(!mOrders.getJSONObject(i).getString("responsible").equalsIgnoreCase("")) 
							responsable.setText(Html.fromHtml(mOrders.getJSONObject(i).getString("responsible")));
						else
							responsable.setVisibility(View.GONE);
						
						if(!mOrders.getJSONObject(i).getString("insurance").equalsIgnoreCase("")) 
							aseguradora.setText(Html.fromHtml(mOrders.getJSONObject(i).getString("insurance")));
						else
							aseguradora.setVisibility(View.GONE);
						
						if(!mOrders.getJSONObject(i).getString("comments").equalsIgnoreCase("")) 
							comentarios.setText(Html.fromHtml(mOrders.getJSONObject(i).getString("comments")));
						else
							comentarios.setVisibility(View.GONE);
						
						
					
					}catch (JSONException e) {
						e.printStackTrace();
					}
					
					// Copied into a final so the click listener below can capture it.
					final String detailId = orderId;
					
					rootView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Records the ORDERS back entry before the list is replaced by the detail.
							mBackManager.push(BackManager.ORDERS, null);
							mActivity
							.getFragmentManager()
							.beginTransaction()
							.replace(R.id.container, new OrderDetailFragment(mActivity,detailId))
							.commit();
						}
						
					});
					
					// Rows keep the order of the array, so index 0 is shown first.
					ordersList.addView(rootView);
				}
				break;
		}
	}

}
