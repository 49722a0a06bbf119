/*
 * Checks how MainActivity starts. It must open on SectorsFragment with three sectors in the grid
 * and show an eight-entry drawer whose recycled rows retitle correctly. Each drawer position must
 * open its fragment, with a sign-in dialog for the protected ones, and a recreated activity must
 * return to the catalogue. The screens list in the second test is the reference for which fragment
 * each position 0 to 7 opens.
 */
package mx.galrilix.radec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import mx.galrilix.radec.fragments.CartFragment;
import mx.galrilix.radec.fragments.DirectoryFragment;
import mx.galrilix.radec.fragments.FavoritesFragment;
import mx.galrilix.radec.fragments.OrdersFragment;
import mx.galrilix.radec.fragments.ProfileFragment;
import mx.galrilix.radec.fragments.PromotionsFragment;
import mx.galrilix.radec.fragments.SectorsFragment;

public class StartTest extends AppTestCase {

    @Test
    public void opensOnTheCatalogueWithItsDrawer() throws Exception {
        MainActivity activity = start();

        assertEquals(SectorsFragment.class, screen(activity).getClass());
        assertEquals("Motor", ((JSONObject) row(activity, R.id.category_gridview, 0)).getString("name"));
        assertEquals(3, count(activity, R.id.category_gridview));
        assertEquals(8, count(activity, R.id.navigation_drawer));
        assertEquals("Novedades", row(activity, R.id.navigation_drawer, 7));
        // A recycled entry shows its new position's title.
        ListView entries = (ListView) activity.findViewById(R.id.navigation_drawer);
        // Position 3 is the entry the next test maps to PromotionsFragment, which is why the row
        // rebound from position 0 must read "Promociones".
        View entry = entries.getAdapter().getView(0, null, entries);
        entries.getAdapter().getView(3, entry, entries);
        assertEquals("Promociones", text(entry, R.id.product_grid_item_sku_textview));

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The drawer opens with an animation. Each poll calls computeScroll to advance
        // DrawerLayout's settling, otherwise isDrawerOpen would not turn true while the test
        // thread waits.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        await("the drawer to open", () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.START);
        });
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() throws Exception {
        MainActivity activity = start();
        List<Class<?>> screens = Arrays.asList(SectorsFragment.class, FavoritesFragment.class, OrdersFragment.class,
                PromotionsFragment.class, CartFragment.class, DirectoryFragment.class, ProfileFragment.class, SectorsFragment.class);

        // Launch is expected to show a sign-in dialog already, since a null here would throw.
        // Dismissing it first means the check inside the loop sees only dialogs opened by the
        // current entry.
        dialogWith(R.id.attempt).dismiss();
        // Positions are walked from 7 down to 0. Positions 0 and 7 both map to SectorsFragment,
        // and position % 7 == 0 picks out exactly those two, so the loop waits for their grid to
        // fill.
        for (int position = screens.size() - 1; position >= 0; position--) {
            drawer(activity, position);
            assertEquals(screens.get(position), screen(activity).getClass());
            if (position % 7 == 0)
                await("the sectors", () -> count(activity, R.id.category_gridview) > 0);
            // Orders, the cart and the profile ask a signed-out user to sign in.
            Dialog login = dialogWith(R.id.attempt);
            // Exactly positions 2, 4 and 6 must raise the dialog. Cancelling it before the next
            // entry keeps the following iteration's lookup from finding a stale one.
            assertEquals(position == 2 || position == 4 || position == 6, login != null);
            if (login != null)
                login.findViewById(R.id.cancel).performClick();
        }
        // The loop ends on position 0. The catalogue must still be visible, so cancelling the
        // earlier sign-in dialogs did not leave the screen hidden.
        assertTrue(screen(activity).isVisible());
    }

    @Test
    public void aRecreatedActivityStartsOverOnTheCatalogue() throws Exception {
        // setup() runs the activity through create, start and resume. A product is opened before
        // recreating, so returning to SectorsFragment with three sectors shows the open product
        // screen was not restored.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        await("the sectors", () -> count(controller.get(), R.id.category_gridview) > 0);
        ProductDetailTest.openProduct(controller.get(), 0);

        controller.recreate();
        await("the catalogue", () -> screen(controller.get()) instanceof SectorsFragment
                && count(controller.get(), R.id.category_gridview) == 3);
    }
}
