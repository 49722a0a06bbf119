/*
 * Runs the app's navigation drawer, a ListView of the navigation_entries strings. Taps, and the
 * first selection made in onCreate, go through selectItem, which checks the row, closes the drawer
 * and reports the position to the host activity. The host must call setUp with the drawer
 * container id and the DrawerLayout before the drawer can be opened or closed; until then null
 * checks skip those steps. The action bar's home button toggles the drawer through
 * onOptionsItemSelected.
 */
package mx.galrilix.radec.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import mx.galrilix.radec.R;
import mx.galrilix.radec.adapters.NavigationDrawerListAdapter;

/**
 * The app's drawer: one entry per screen. A tap closes the drawer and hands the position to the
 * activity, which opens that screen.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Set in onAttach: the host activity, which opens the screen for a position.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    /**
     * The drawer's container, found by setUp; DrawerLayout opens, closes and queries the drawer
     * through this view.
     */
    private View mFragmentContainerView;
    private ListView mDrawerListView;

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement NavigationDrawerCallbacks, or this cast throws
        // ClassCastException.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    /**
     * onCreateView has not run yet at this point, so selectItem(0) checks no list row here. It
     * only reaches the callback, and the drawer if setUp already ran.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The home button of the action bar opens the drawer.
        setHasOptionsMenu(true);
        // The app opens on the catalogue.
        selectItem(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setAdapter(new NavigationDrawerListAdapter(getActivity(), getResources().getStringArray(R.array.navigation_entries)));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    public boolean isDrawerOpen() {
        // False until setUp has supplied the layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Looks the container up among the activity's views, so those views must already exist.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = getActivity().getActionBar();
        // With the home button enabled, the action bar delivers android.R.id.home to
        // onOptionsItemSelected, which toggles the drawer.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    /**
     * Each step is guarded, so a selection made before onCreateView or setUp skips what does not
     * exist yet instead of failing.
     */
    private void selectItem(int position) {
        if (mDrawerListView != null)
            mDrawerListView.setItemChecked(position, true);
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        if (mCallbacks != null)
            mCallbacks.onNavigationDrawerItemSelected(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes home only after setUp has run; other items, and home before setUp, go to the
        // default handling.
        if (item.getItemId() == android.R.id.home && mDrawerLayout != null) {
            if (isDrawerOpen())
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            else
                mDrawerLayout.openDrawer(mFragmentContainerView);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
