/*
 * Shows the product array in a grid with three columns on tablets and two otherwise, and asks its
 * ProductViewer for the next page when the scroll listener reports the end. The parent drives the
 * loading state and scroll restoration: it calls dismissLoading after data arrives, and
 * scrollToPosition either before or after the view exists.
 */
package mx.galrilix.radec.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import mx.galrilix.radec.R;
import mx.galrilix.radec.RadecAPI;
import mx.galrilix.radec.adapters.ProductsGridAdapter;
import mx.galrilix.radec.listeners.RadecScrollListener;
import mx.galrilix.radec.managers.interfaces.ProductViewer;

import org.json.JSONArray;

public class ProductsGridFragment extends Fragment
{
	private Context mContext;
	private JSONArray mData;
	private GridView mGridView;
	private ProductsGridAdapter mAdapter;
	
	/**
	 * Guards setLoading so the indicator is shown once per load. dismissLoading clears it.
	 */
	private boolean isLoading = false;
	private boolean willRefresh = false;
	
	private View mLoadingView;
	private ProductViewer mViewer;
	private int scrollPosition = -1;
	
	public ProductsGridFragment()
	{
		
	}
	
	public ProductsGridFragment(Context context, JSONArray data, ProductViewer viewer)
	{
		this.mContext = context;
		this.mData = data;
		mAdapter = new ProductsGridAdapter(mContext, mData, viewer);
		this.mViewer = viewer;
	}
	
	public void setData(JSONArray data)
	{
		this.mData = data;
		mAdapter.setData(mData);
		mAdapter.notifyDataSetChanged();
		
	}
	
	/**
	 * Calls getView without a null check, so the view must already exist, as it does inside the
	 * scroll callback.
	 */
	public void setLoading()
	{
		if(!isLoading)
		{
			isLoading = true;
			getView().findViewById(R.id.products_grid_loading).setVisibility(View.VISIBLE);
		}
	}
	
	public void refreshView()
	{
		willRefresh = true;	
	}
	
	public void dismissLoading()
	{
		isLoading = false;

		// The parent may call this before the view is built, so the view lookup is skipped then.
		// The adapter is still notified either way.
		if(this.getView() != null) {
			View dLoading = this.getView().findViewById(R.id.products_grid_loading);
			if(dLoading != null) {
				dLoading.setVisibility(View.GONE);
			}
		}

		mAdapter.notifyDataSetChanged();	
	}
	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	mAdapter.setParentView(container);

    	// inflate view
       View inflatedView = inflater.inflate(R.layout.fragment_products_grid, container,false);
       
       // get reference of grid view
    	mGridView = (GridView) inflatedView.findViewById(R.id.products_gridview);
    	
        // get number of columns
        RadecAPI api = new RadecAPI(getActivity(), null);
        if(api.isTablet())
        {
        	mGridView.setNumColumns(3);
        }
        else
        {
        	mGridView.setNumColumns(2);
        }
        
        mGridView.setOnScrollListener(new RadecScrollListener(2,3){
        	@Override public void onLoadMore(int page){
        		setLoading();
        		mViewer.handleLoadMoreProducts();
        	}
        });

        // set adapter for gridview
    	mGridView.setAdapter(mAdapter);
    	
    	return inflatedView;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	// Applies a position that was given before the view existed.
    	if(scrollPosition > -1) {
    		moveScroll();
    	}
    }
    
    public void scrollToPosition(int position)
    {
    	scrollPosition = position;
    	// Before the grid exists the position is only stored, and onStart applies it later.
    	if(mGridView != null) {
    		moveScroll();
    	}
    }
    
    private void moveScroll() {
    	
    	if(!mGridView.isFastScrollEnabled()){
	        mGridView.setFastScrollEnabled(true);
    	}

        // Positioning is posted to run after the grid has been laid out. The adapter is set again
        // before setSelection, and the position is cleared afterwards so it is used only once.
        mGridView.post(new Runnable() {
            @Override
            public void run() {
            	// An earlier runnable may have used the position already.
            	if(scrollPosition == -1)
            		return;
            	mGridView.setAdapter(mAdapter);
            	mGridView.setSelection(scrollPosition);
            	scrollPosition = -1;
            }
        });
    }
}
