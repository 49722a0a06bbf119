/*
 * Binds a search header inside a given root view. The list and grid buttons restyle both buttons
 * and then report the click to the SearchHeaderInterface. The search button and the Enter key
 * report the query text, but only when it is not empty. On construction the query field is filled
 * with the keyword held by the shared FilterManager, so a search term carries over between
 * screens.
 */
package mx.galrilix.radec.managers;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import mx.galrilix.radec.R;
import mx.galrilix.radec.managers.interfaces.SearchHeaderInterface;

public class SearchHeaderHandler {
	
	private Context mContext;
	private EditText mQuery;
	private Button mList;
	private Button mGrid;
	private ImageButton mSearch;
	private SearchHeaderInterface mSearchHeaderInterface;
	
	public SearchHeaderHandler(Context context, View rootView, SearchHeaderInterface searchHeaderInterface) {
		this.mContext = context;
		this.mSearchHeaderInterface = searchHeaderInterface;

		// get view references
		this.mList = (Button)rootView.findViewById(R.id.search_header_list_button);
		this.mGrid = (Button)rootView.findViewById(R.id.search_header_grid_button);
		this.mSearch = (ImageButton)rootView.findViewById(R.id.search_header_search_button);
		this.mQuery = (EditText)rootView.findViewById(R.id.search_header_edittext);

		// set button listeners
		this.mList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setList();
				mSearchHeaderInterface.clickList();
			}
		});
		
		this.mGrid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setGrid();
				mSearchHeaderInterface.clickGrid();
			}
		});
		
		this.mSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty query is ignored; a query made only of spaces is not empty and is still
				// sent.
				String searchText = mQuery.getText().toString();
				if(!searchText.equalsIgnoreCase("")) {
					mSearchHeaderInterface.clickSearch(searchText);
				}
			}
		});
		
		this.mQuery.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the Enter key-down is consumed; Enter key-up and all other keys return
				// false and get default handling.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					String searchText = mQuery.getText().toString();
					if(!searchText.equalsIgnoreCase("")) {
						mSearchHeaderInterface.clickSearch(searchText);
					}
					return true;
				}
				return false;
			}
		});
		
		// Reads the keyword from the singleton, so FilterManager's state must already hold the
		// current search when this header is built.
		String currentKeyword = FilterManager.getInstance().getKeyword();
		if(currentKeyword != null) {
			mQuery.setText(currentKeyword);
		}
	}
	
	
	/**
	 * Gives the grid button the "selected" drawables and a fixed light-gray text color, and gives
	 * the list button the plain drawables and a color state list, so the two buttons always look
	 * opposite.
	 */
	public void setList() {
		this.mGrid.setBackgroundResource(R.drawable.grid_button_selected);
		this.mGrid.setTextColor(mContext.getResources().getColor(R.color.gray_light));
		this.mGrid.setCompoundDrawablesWithIntrinsicBounds(R.drawable.grid_selected_icon, 0, 0, 0);
		
		this.mList.setBackgroundResource(R.drawable.list_button);
		this.mList.setTextColor(mContext.getResources().getColorStateList(R.drawable.search_text));
		this.mList.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list_icon, 0, 0, 0);
	}
	
	/**
	 * Mirror of setList with the roles swapped: the list button gets the "selected" styling and
	 * the grid button gets the plain styling.
	 */
	public void setGrid() {
		this.mList.setBackgroundResource(R.drawable.list_button_selected);
		this.mList.setTextColor(mContext.getResources().getColor(R.color.gray_light));
		this.mList.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list_selected_icon, 0, 0, 0);
		
		this.mGrid.setBackgroundResource(R.drawable.grid_button);
		this.mGrid.setTextColor(mContext.getResources().getColorStateList(R.drawable.search_text));
		this.mGrid.setCompoundDrawablesWithIntrinsicBounds(R.drawable.grid_icon, 0, 0, 0);
	}

}
