/*
 * Exercises MainActivity's promotions screen and branch directory under Robolectric, using helpers
 * inherited from AppTestCase to open drawer entries, wait on conditions and read list rows. The
 * class-level Config swaps Android's Geocoder for DeviceGeocoder, so any reverse lookup made
 * during these tests gets one fixed Address in Jalisco. The directory tests move from the state
 * filter, to the near-me sort driven by a last-known location seeded into the shadow
 * LocationManager, to DirectoryListAdapter driven directly with hand-built branches. That last
 * test checks ordering and row recycling without any screen or server reply.
 */
package mx.galrilix.radec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import mx.galrilix.radec.adapters.DirectoryListAdapter;

/**
 * Promotions and the branch directory.
 */
@Config(shadows = PromotionsDirectoryTest.DeviceGeocoder.class)
public class PromotionsDirectoryTest extends AppTestCase {

    /** The device's geocoder: it places every fix in Zapopan, Jalisco. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Replaces Geocoder.getFromLocation for every Geocoder in these tests. The latitude,
         * longitude and maxResults passed in are ignored, and the result is always one Address at
         * 20.70, -103.39 with admin area Jalisco, built in the default locale.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setLatitude(20.70);
            address.setLongitude(-103.39);
            address.setAdminArea("Jalisco");
            return Collections.singletonList(address);
        }
    }

    /**
     * After three promotion rows arrive, the first row's image is checked by the URL it was loaded
     * from. Universal-image-loader keys its memory cache by the image URI followed by "_" and the
     * target size, so a prefix match on api_url + "showImage?image=" + the encoded promotion
     * proves which URL was fetched.
     */
    @Test
    public void promotionsShowTheirImagesAndZoomOnTap() throws Exception {
        MainActivity activity = start();
        drawer(activity, 3);
        await("the promotions", () -> count(activity, R.id.promotions_listview) == 3);
        String promotion = (String) row(activity, R.id.promotions_listview, 0);
        ImageView image = (ImageView) rowView(activity, R.id.promotions_listview, 0).findViewById(R.id.promotion_imageView);
        await("the image", () -> image.getDrawable() != null);
        String shown = app.getString(R.string.api_url) + "showImage?image=" + Uri.encode(promotion);
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(key -> key.startsWith(shown + "_")));
        // Only the first row is expected to carry an image: the second row's ImageView must be
        // GONE, not merely left empty.
        assertEquals(View.GONE, rowView(activity, R.id.promotions_listview, 1).findViewById(R.id.promotion_imageView).getVisibility());

        // getNextStartedActivity returns the intent Robolectric recorded, so if the tap started
        // nothing this line throws a NullPointerException instead of failing the assertion.
        image.performClick();
        assertEquals(ImageZoom.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Drawer position 5 is the directory, as the screen list in StartTest maps it. Once five
     * branches are listed, the state picker entry at index 14 is expected to be Jalisco. Choosing
     * it must narrow the list to two rows, mark the button selected and label it with the state.
     */
    @Test
    public void directoryListsAllBranchesOrThoseOfAState() throws Exception {
        MainActivity activity = start();
        drawer(activity, 5);
        // A filter tapped before the branches arrive leaves them to show as they come.
        activity.findViewById(R.id.btn_get_all_directories).performClick();
        await("the branches", () -> count(activity, R.id.directory_listview) == 5);
        Button state = (Button) activity.findViewById(R.id.btn_search_by_state);
        state.performClick();
        pick(14);
        assertEquals("Jalisco", state.getText().toString());
        assertTrue(state.isSelected());
        assertEquals(2, count(activity, R.id.directory_listview));
        assertEquals("Sucursal Guadalajara", ((JSONObject) row(activity, R.id.directory_listview, 0)).getString("name"));

        // Pressing the all-branches button again must undo the state filter in two places: the
        // list goes back to five rows and the button's text returns to the "Estado" placeholder.
        activity.findViewById(R.id.btn_get_all_directories).performClick();
        assertEquals(5, count(activity, R.id.directory_listview));
        assertEquals("Estado", state.getText().toString());
    }

    /**
     * Near-me is tried twice: first with no last-known fix, which must raise the GPS error toast,
     * then with a network fix at 20.7, -103.39. The second tap must mark the button selected and
     * sort nearest first, with Sucursal Zapopan in row 0 and Sucursal Monterrey in row 4. The
     * nearest row must also show its distance as "2 km".
     */
    @Test
    public void nearMeSortsTheBranchesByDistance() throws Exception {
        MainActivity activity = start();
        drawer(activity, 5);
        await("the branches", () -> count(activity, R.id.directory_listview) == 5);
        // The permission is granted before either tap, so the only thing that changes between the
        // failing tap and the working one is the seeded fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.findViewById(R.id.closeToMe).performClick();
        assertEquals("Error al obtener la posición por GPS", ShadowToast.getTextOfLatestToast());

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(20.7);
        fix.setLongitude(-103.39);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        activity.findViewById(R.id.closeToMe).performClick();

        assertTrue(activity.findViewById(R.id.closeToMe).isSelected());
        assertEquals("Sucursal Zapopan", ((JSONObject) row(activity, R.id.directory_listview, 0)).getString("name"));
        assertEquals("Sucursal Monterrey", ((JSONObject) row(activity, R.id.directory_listview, 4)).getString("name"));
        View nearest = rowView(activity, R.id.directory_listview, 0);
        assertEquals(View.VISIBLE, nearest.findViewById(R.id.directory_list_item_distance).getVisibility());
        assertEquals("2 km", text(nearest, R.id.directory_list_item_distance));

        // Leaving the directory stops its location updates.
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Position 3 is the promotions screen. At least one listener must be registered after
        // near-me succeeds, and none may remain once the drawer switches to promotions.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        drawer(activity, 3);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    /**
     * Builds a branch carrying every field a directory row shows, plus a location object holding
     * lat and lng. The "bare" branch in the next test has only a name, and that is what makes it
     * sort last and hide its contact fields.
     */
    private static JSONObject branch(String name, double lat, double lng) throws Exception {
        return new JSONObject().put("name", name).put("address", "Av. Central 1").put("phone", "33 3000 0000")
                .put("email", "sucursal@refacciones.example").put("location", new JSONObject().put("lat", lat).put("lng", lng));
    }

    /**
     * Measured from 20.70, -103.39, Cercana is 0.01 degree of longitude away, about 1 km at that
     * latitude. Lejana is about 5 degrees north and 3 east, roughly 640 km. Sin datos has no
     * location at all. The expected order is therefore near, far, bare, whatever order the array
     * was built in.
     */
    @Test
    public void branchesWithoutSomeDataSortLastAndRecycledRowsShowTheirOwn() throws Exception {
        MainActivity activity = start();
        JSONObject far = branch("Lejana", 25.67, -100.31), near = branch("Cercana", 20.70, -103.40);
        JSONObject bare = new JSONObject().put("name", "Sin datos");
        DirectoryListAdapter adapter = new DirectoryListAdapter(activity, new JSONArray().put(far).put(bare).put(near));

        adapter.filterDirectoriesByLocation(20.70, -103.39);
        assertEquals(Arrays.asList(near, far, bare), Arrays.asList(adapter.getItem(0), adapter.getItem(1), adapter.getItem(2)));

        // A null convertView makes the adapter build a fresh row. For the branch without data, the
        // phone field is INVISIBLE, so it keeps its space rather than collapsing.
        View row = adapter.getView(2, null, null);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.directory_list_item_phone).getVisibility());
        // Binding the near branch into that same row must make address, phone and email VISIBLE
        // again. This only passes if every bind sets visibility both ways, not just hides fields.
        adapter.getView(0, row, null);
        for (int field : new int[]{R.id.directory_list_item_address, R.id.directory_list_item_phone, R.id.directory_list_item_email})
            assertEquals(View.VISIBLE, row.findViewById(field).getVisibility());
        // The map shown for the near branch gives way to the logo for one without a location.
        ImageView map = (ImageView) row.findViewById(R.id.directory_list_item_image);
        // Putting a different drawable in first makes the check meaningful. Rebinding the branch
        // without a location must replace whatever image the recycled row held with radec_logo,
        // and getCreatedFromResId reports which resource the drawable came from.
        map.setImageResource(R.drawable.ic_launcher);
        adapter.getView(2, row, null);
        assertEquals(R.drawable.radec_logo, shadowOf(map.getDrawable()).getCreatedFromResId());
    }
}
