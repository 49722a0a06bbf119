/*
 * Sets up the main screen: it configures the shared image loader, locks phones to portrait,
 * registers itself with the back-handling manager, wires the navigation drawer and then lets the
 * login manager greet the user. Choosing a drawer entry replaces whatever fragment fills the
 * container with a new screen, and each screen is built with this activity. The options menu is
 * rebuilt from the "logged" flag in the "Radec Preferences" store, the same flag RadecAPI.isLogged
 * reads. The login menu action is handed to the login manager.
 */
package mx.galrilix.radec;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

import mx.galrilix.radec.fragments.CartFragment;
import mx.galrilix.radec.fragments.DirectoryFragment;
import mx.galrilix.radec.fragments.FavoritesFragment;
import mx.galrilix.radec.fragments.NavigationDrawerFragment;
import mx.galrilix.radec.fragments.OrdersFragment;
import mx.galrilix.radec.fragments.ProfileFragment;
import mx.galrilix.radec.fragments.PromotionsFragment;
import mx.galrilix.radec.fragments.SectorsFragment;
import mx.galrilix.radec.managers.BackManager;
import mx.galrilix.radec.managers.FilterManager;
import mx.galrilix.radec.services.RadecServiceHandler;

public class MainActivity extends Activity
		implements NavigationDrawerFragment.NavigationDrawerCallbacks,RadecServiceHandler {

	/**
	 * Found in the inflated layout during onCreate; onCreateOptionsMenu asks it whether the drawer
	 * is open.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;
	private CharSequence mTitle;
	private LoginManager login;
	private RadecAPI api;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The screens are fragments built with this activity and their data, which the platform
		// can't rebuild after a rotation or a restored process; the app starts over on the
		// catalogue instead of restoring them.
		super.onCreate(null);

		// The loader's unlimited disk cache lives in this directory.
		File cache = StorageUtils.getCacheDirectory(this);
		// Images are cached in memory and on disk, the logo stands in when a URI is empty, and
		// each view is cleared before loading so a reused view doesn't keep showing its previous
		// picture.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageForEmptyUri(R.drawable.radec_logo)
				.resetViewBeforeLoading(true)
				.build();
		
		// Built with this activity as its handler; here it is used only to tell a phone from a
		// tablet.
		api = new RadecAPI(this.getApplicationContext(),this);
		
		// Any screen size below large counts as a phone and is held in portrait.
		if (!api.isTablet())
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
		
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .diskCache(new UnlimitedDiscCache(cache))
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        
        mContext = this.getApplicationContext();
        
        // The loader singleton is initialised before setContentView inflates the drawer and before
        // any screen can ask it for an image.
        ImageLoader.getInstance().init(config);
        // Registered before any back press can reach onBackPressed.
        BackManager.getInstance().setActivity(this);
		setContentView(R.layout.activity_main);

		// This lookup only works after setContentView has inflated the layout that holds the
		// drawer fragment.
		mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
		((DrawerLayout) findViewById(R.id.drawer_layout)).setScrimColor(Color.parseColor("#80FFFFFF"));
		mTitle = getTitle();

		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

		// The login manager is built once the drawer is set up, and welcome runs as the last step
		// of creation.
		login = new LoginManager(this);
		
		login.welcome();

	}

	@Override
	protected void onResume(){
		super.onResume();
	}
	
	
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		FragmentManager fragmentManager = getFragmentManager();

		// Positions 0 to 7 each pick one screen; any other value leaves the container as it is.
		// Positions 0 and 7 both clear the search keyword first so the catalogue opens unfiltered,
		// and 7 builds the sectors screen with its extra flag set to true.
		switch (position) {
		case 0:
			FilterManager.getInstance().clearKeyword();
			fragmentManager.beginTransaction().replace(R.id.container, new SectorsFragment(this)).commit();
			break;
		case 1:
			fragmentManager.beginTransaction().replace(R.id.container, new FavoritesFragment(this)).commit();
			break;
		case 2:
			fragmentManager.beginTransaction().replace(R.id.container, new OrdersFragment(this)).commit();
			break;
		case 3:
			fragmentManager.beginTransaction().replace(R.id.container, new PromotionsFragment(this)).commit();

			break;
		case 4:
			fragmentManager.beginTransaction().replace(R.id.container, new CartFragment(this)).commit();

			break;
		case 5:
			fragmentManager.beginTransaction().replace(R.id.container, new DirectoryFragment(this)).commit();
			break;
			
		case 6:
			fragmentManager.beginTransaction().replace(R.id.container, new ProfileFragment(this)).commit();
			break;
		case 7:
			FilterManager.getInstance().clearKeyword();
			fragmentManager.beginTransaction().replace(R.id.container, new SectorsFragment(this, true)).commit();
			break;
		}
	}

	@Override
	public void onBackPressed() {

		// The default back handling is never called here, so the manager alone decides whether to
		// pop a screen or leave.
		BackManager.getInstance().processBack();

	}

	/**
	 * The title is a run of spaces, so the title area is shown but reads blank.
	 */
	public void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("     ");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// While the drawer is open no app menu is inflated and the platform default is returned.
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			
			if (mContext.getSharedPreferences("Radec Preferences",Context.MODE_PRIVATE).getBoolean("logged", false))
				getMenuInflater().inflate(R.menu.menu_logged, menu);
			else
				getMenuInflater().inflate(R.menu.main, menu);
			
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Every other item falls through to the platform handling below.
		if (id == R.id.action_login) {
			login.attemptLigth();
		}

		return super.onOptionsItemSelected(item);
	}

	public static class PlaceholderFragment extends Fragment {

		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * The section number goes into the arguments bundle rather than a field, so the platform
		 * keeps it if it recreates the fragment.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container, false);
			
			return rootView;
		}
		
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
		}
		
	}
	


	/**
	 * api was built with this activity as its handler, so this is the handler given to every
	 * service that api starts.
	 */
	@Override
	public void handleService(int what, Object obj) {
	}

}
