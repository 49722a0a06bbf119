/*
 * Lists branch directories and lets the user show all of them, filter by a state picked from a
 * dialog, or filter by nearness to the device. The list is requested on every start and arrives in
 * handleService as DIRECTORIES, which builds a new adapter and shows everything. Each filter
 * method resets all three buttons, calls the matching adapter filter and then selects its own
 * button. The near-me button asks for ACCESS_FINE_LOCATION when it is missing, and
 * onRequestPermissionsResult runs getLocation once it is granted. That location is the newer of
 * the last GPS and network fixes, passed through Geocoder; the network updates requested along the
 * way are removed in onDestroy.
 */
package mx.galrilix.radec.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import mx.galrilix.radec.R;
import mx.galrilix.radec.RadecAPI;
import mx.galrilix.radec.adapters.DirectoryListAdapter;
import mx.galrilix.radec.services.RadecService;
import mx.galrilix.radec.services.RadecServiceHandler;

import org.json.JSONArray;

public class DirectoryFragment extends Fragment implements RadecServiceHandler, LocationListener {

    private ListView mListDirectories;
    private Button mCloseToMeButton, mAllButton, mStateButton;

    /**
     * Request code used to recognise the location-permission answer in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_LOCATION = 255;
    private Location currentBestLocation = null;


    /**
     * Null until the first DIRECTORIES reply; each later reply replaces it.
     */
    private JSONArray mDirectoriesArray = null;

    /**
     * Null until data arrives, which is why every filter method checks it before use.
     */
    private DirectoryListAdapter mDirectoryListAdapterFilter;

    private LocationManager mLocationManager;

    private Activity mActivity;

    public DirectoryFragment(Activity activity) {
        // The location manager is taken from the activity at construction, because getActivity is
        // not yet available then.
        mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        mActivity = activity;
    }

    //region LOCATION

    public void getLocation(){
        // The fix is reverse-geocoded to one address, and that address's coordinates feed the
        // filter instead of the raw fix. If geocoding fails or finds nothing, the filter is
        // silently skipped; the toast appears only when no fix exists at all.
        Location loc = getLastBestLocation();

        if (loc != null) {
            double longitude;
            double latitude;

            List<Address> addresses = null;
            try {
                Geocoder geocoder = new Geocoder(mActivity, Locale.getDefault());
                // The coordinates are cast to float before the lookup, which lowers their
                // precision.
                addresses = geocoder.getFromLocation((float) loc.getLatitude(), (float) loc.getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (addresses != null && addresses.size() > 0) {
                longitude = addresses.get(0).getLongitude();
                latitude = addresses.get(0).getLatitude();

                directoryFilterLocation(latitude,longitude);
            }
        }
        else {
            Toast.makeText(getActivity(), "Error al obtener la posición por GPS", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION_LOCATION:
                // Only one permission is requested, so checking the first result is enough.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLocation();
                }
                break;
        }
    }

    //endregion

    //region FRAGMENT

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_directory, container, false);

        mListDirectories = (ListView) root.findViewById(R.id.directory_listview);
        // All three buttons must be assigned before resetButtons runs, since it touches each of
        // them.
        ClickGetAllDirectories((Button) root.findViewById(R.id.btn_get_all_directories));
        mStateButton = (Button) root.findViewById(R.id.btn_search_by_state);
        mStateButton.setOnClickListener(new StateClickListener());
        ClickCloseToMe((Button) root.findViewById(R.id.closeToMe));
        resetButtons();

        return root;
    }

    /**
     * The updates that the near-me filter asked for end with the screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mLocationManager.removeUpdates(this);
    }

    public void ClickCloseToMe(Button buttonView) {
        mCloseToMeButton = buttonView;
        mCloseToMeButton.setOnClickListener(new CloseMeClickListener());
    }

    public void ClickGetAllDirectories(Button buttonView) {
        mAllButton = buttonView;
        mAllButton.setOnClickListener(new AllClickListener());
    }

    @Override
    public void onStart() {
        super.onStart();
        RadecAPI api = new RadecAPI(mActivity, this);
        // Directories are fetched on every start, and the result comes back as DIRECTORIES.
        api.getDirecotries();
    }

    @Override
    public void handleService(int what, Object object) {

        switch (what) {
            case RadecService.DIRECTORIES:

                // The DIRECTORIES reply is expected to be a JSONArray.
                mDirectoriesArray = (JSONArray) object;
                handleReady();
                break;
            default:
                break;
        }
    }

    public void handleReady() {
        // Each reply gets a fresh adapter, which drops any active filter, and directoryAll then
        // marks the all button.
        mDirectoryListAdapterFilter = new DirectoryListAdapter(mActivity,mDirectoriesArray);
        mListDirectories.setAdapter(mDirectoryListAdapterFilter);
        mDirectoryListAdapterFilter.notifyDataSetChanged();
        directoryAll();
    }

    class CloseMeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Before API 23 nothing is requested, so the click has no effect while the
                // permission is missing.
                if (Build.VERSION.SDK_INT >= 23)
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);
            }
            else {
                getLocation();
            }
        }
    }

    class AllClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            directoryAll();
        }
    }

    class StateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle("Búsqueda por estado")
                    .setItems(R.array.states_array, new StateItemClickListener());
            builder.create().show();
        }

        class StateItemClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The state name comes from the same array the dialog listed, indexed by the
                // tapped position.
                String state = mActivity.getResources().getStringArray(R.array.states_array)[which];
                directoryFilter(state);
            }
        }

    }

    /**
     * These callbacks are empty, so updates from requestLocationUpdates are not used here; fixes
     * reach the code only through getLastKnownLocation.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }


    //endregion

    //region UTIL

    private Location getLastBestLocation() {
        // Returns the newer of the last known GPS and network fixes, or null when neither exists.
        Location locationGPS = null;
        Location locationNet = null;
        int result = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Without the permission, a request is made and both fixes stay null, so the method
        // returns null and getLocation shows its toast; a later grant triggers getLocation again.
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= 23)
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);
        } else {
            // Registers for network updates at most every 10,000 ms and 10,000 m; in practice this
            // keeps the network provider active rather than serving as a data source.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10 * 1000, 10 * 1000, this);
            locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            locationNet = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        long GPSLocationTime = 0;
        if (null != locationGPS) {
            GPSLocationTime = locationGPS.getTime();
        }

        long NetLocationTime = 0;

        if (null != locationNet) {
            NetLocationTime = locationNet.getTime();
        }

        // A GPS fix at time 5000 beats a network fix at 3000. With equal times, or no GPS fix, the
        // network fix is returned, and with neither fix 0 - 0 returns the null network fix.
        if (0 < GPSLocationTime - NetLocationTime) {
            return locationGPS;
        } else {
            return locationNet;
        }

    }

    private void directoryFilter(String state) {

        // Every filter clears all buttons first, then selects its own. The state button shows the
        // chosen state until resetButtons restores "Estado". Before the branches arrive there is
        // nothing to filter; their arrival shows them all.
        resetButtons();

        if (mDirectoryListAdapterFilter != null)
            mDirectoryListAdapterFilter.filterDirectoriesByState(state);
        mStateButton.setSelected(true);
        mStateButton.setText(state);
    }

    /**
     * Passes the geocoded coordinates to the adapter's distance filter and marks the near-me
     * button.
     */
    private void directoryFilterLocation(double lat, double longitude) {
        resetButtons();
        if (mDirectoryListAdapterFilter != null)
            mDirectoryListAdapterFilter.filterDirectoriesByLocation(lat,longitude);
        mCloseToMeButton.setSelected(true);
    }

    private void directoryAll() {
        resetButtons();
        if (mDirectoryListAdapterFilter != null)
            mDirectoryListAdapterFilter.noFilterDirectories();
        mAllButton.setSelected(true);
    }

    /**
     * Clears every selection and restores the state button's default "Estado" text.
     */
    private void resetButtons() {
        mAllButton.setSelected(false);
        mCloseToMeButton.setSelected(false);
        mStateButton.setSelected(false);
        mStateButton.setText("Estado");
    }

    //endregion
}
