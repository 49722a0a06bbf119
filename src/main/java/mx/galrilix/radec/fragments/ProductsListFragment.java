/*
 * Shows the same product array as a load-more list. Reaching the end asks the ProductViewer for
 * the next page, and dismissLoading ends the list's loading footer. A scroll position that arrives
 * before the view exists is kept until onStart.
 */
package mx.galrilix.radec.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.costum.android.widget.LoadMoreListView;

import mx.galrilix.radec.R;
import mx.galrilix.radec.RadecAPI;
import mx.galrilix.radec.adapters.ProductsListAdapter;
import mx.galrilix.radec.managers.interfaces.ProductViewer;
import mx.galrilix.radec.services.RadecServiceHandler;

import org.json.JSONArray;

public class ProductsListFragment extends Fragment implements RadecServiceHandler
{
	private Context mContext;
	private JSONArray mData;
	private ProductsListAdapter mAdapter;
	/**
	 * Set by scrollToBottom and read only when the view is next created.
	 */
	private boolean scrollBottom = false;
	private LoadMoreListView mListView;
	private RadecAPI mApi;
	
	private int scrollPosition = -1;
	
	private ProductViewer mViewer;
	
	public ProductsListFragment(Context context, JSONArray data, ProductViewer viewer)
	{
		this.mContext = context;
		this.mData = data;
		this.mApi = new RadecAPI(context, this);
		this.mAdapter = new ProductsListAdapter(mContext, mData, viewer, mApi);
		
		mViewer = viewer;
	}
	
	public void setData(JSONArray data)
	{
		this.mData = data;
		mAdapter.setData(mData);
	}
	
	public void scrollToBottom()
	{
		scrollBottom = true;
	}
	
	public void dismissLoading()
	{
		// mListView is assigned only in onCreateView, so this check keeps the call from running
		// before the view exists.
		if(getView() != null)
		{
			mListView.onLoadMoreComplete();
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
       View inflatedView = inflater.inflate(R.layout.fragment_products_list, container,false);
       mListView = (LoadMoreListView) inflatedView.findViewById(R.id.products_listview);
       mListView.setAdapter(mAdapter);
       
       // After a page is appended, the list opens 20 rows above its end. For example, with 45
       // items row 25 is selected; with 20 or fewer items the list stays at the top.
       if(scrollBottom && mAdapter.getCount() > 20)
       {
    		mListView.setSelection(mAdapter.getCount() - 20);
       } 
       
       mListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
    	    @Override
    	    public void onLoadMore() {
    	    	mViewer.handleLoadMoreProducts();
    	     }
    	});

    	return inflatedView;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	if(scrollPosition > -1) {
    		moveScroll();
    	}
    }
    
    public void scrollToPosition(int position)
    {
    	scrollPosition = position;
    	// Applied at once when the list exists, otherwise kept for onStart.
    	if(mListView != null) {
    		moveScroll();
    	}
    }
    
    private void moveScroll() {
    	mListView.setSelection(scrollPosition);
		scrollPosition = -1;
    }
    
	/**
	 * Service replies are not acted on here.
	 */
	@Override
	public void handleService(int caller, Object response)
	{
		
	}
}
