/*
 * Tests the Back key, late replies and offline notices across the screens MainActivity shows. Each
 * test moves through the catalogue, the cart and the orders with real taps and onBackPressed. It
 * then checks which fragment is in R.id.container and how many rows its grid or list holds.
 * AppTestCase runs requests only inside await, so a test can leave a screen before its reply
 * arrives and then check that the reply is dropped.
 */
package mx.galrilix.radec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import mx.galrilix.radec.fragments.CartFragment;
import mx.galrilix.radec.fragments.FamiliesFragment;
import mx.galrilix.radec.fragments.FavoritesFragment;
import mx.galrilix.radec.fragments.OrderDetailFragment;
import mx.galrilix.radec.fragments.OrdersFragment;
import mx.galrilix.radec.fragments.ProductDetailFragment;
import mx.galrilix.radec.fragments.ProductsFragment;
import mx.galrilix.radec.fragments.SectorsFragment;
import mx.galrilix.radec.managers.FileManager;

/**
 * The Back key through the visited screens, and the notices when there is no network.
 */
public class BackTest extends AppTestCase {

    @Test
    public void backRetracesTheCatalogueThenLeavesTheApp() throws Exception {
        MainActivity activity = start();
        // Opens the detail of product 3 by way of sectors, families and products, the stack that
        // Back retraces here.
        ProductDetailTest.openProduct(activity, 3);

        activity.onBackPressed();
        await("the products", () -> screen(activity) instanceof ProductsFragment && count(activity, R.id.products_gridview) == 10);
        activity.onBackPressed();
        await("the families", () -> screen(activity) instanceof FamiliesFragment && count(activity, R.id.category_gridview) == 3);
        activity.onBackPressed();
        await("the sectors", () -> screen(activity) instanceof SectorsFragment && count(activity, R.id.category_gridview) == 3);
        // At the sectors, the root, Back has not yet left the app.
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        activity.onBackPressed();
        // Back from the root moves the task to the background instead of finishing the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void repliesAfterTheScreenOrTheAppWasLeft() throws Exception {
        // The activity is stopped before await runs the sectors request. The reply therefore
        // arrives in the background, and it must still fill the grid.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Gone to the background before the catalogue arrived, the app has it on return.
        controller.pause().saveInstanceState(new Bundle()).stop();
        await("the sectors", () -> count(activity, R.id.category_gridview) == 3);
        controller.restart().resume();

        // Replies to a screen already left are dropped.
        app.deleteFile(app.getString(R.string.sectors_file));
        // With the sectors file deleted, its reappearance shows that the catalogue's request was
        // answered. The catalogue is opened and then left for favorites before any request runs.
        drawer(activity, 0);
        drawer(activity, 1);
        await("the catalogue's reply", () -> FileManager.readFromFile(app, app.getString(R.string.sectors_file)) != null);
        // The late catalogue reply must not replace the favorites screen.
        assertTrue(screen(activity) instanceof FavoritesFragment);

        drawer(activity, 0);
        await("the sectors", () -> count(activity, R.id.category_gridview) == 3);
        rowView(activity, R.id.category_gridview, 0).performClick();
        await("the families", () -> screen(activity) instanceof FamiliesFragment && count(activity, R.id.category_gridview) == 3);
        // Opens a family and presses Back before await. The products reply then arrives for a
        // screen already left, and the families must stay.
        rowView(activity, R.id.category_gridview, 0).performClick();
        activity.onBackPressed();
        await("the families again", () -> screen(activity) instanceof FamiliesFragment && count(activity, R.id.category_gridview) == 3);

        rowView(activity, R.id.category_gridview, 0).performClick();
        await("the products", () -> count(activity, R.id.products_gridview) == 10);
        // The same for a product detail that was left before its reply arrived.
        rowView(activity, R.id.products_gridview, 0).performClick();
        activity.onBackPressed();
        await("the products again", () -> screen(activity) instanceof ProductsFragment && count(activity, R.id.products_gridview) == 10);
    }

    @Test
    public void backReturnsFromTheCartAndTheOrderDetail() throws Exception {
        signIn("taller.norte", "norte2024");
        MainActivity activity = start();
        ProductDetailTest.openProduct(activity, 0);
        // Adding to the cart opens a dialog whose goCart button leads to the cart.
        activity.findViewById(R.id.product_detail_add_to_cart_button).performClick();
        dialogWith(R.id.goCart).findViewById(R.id.goCart).performClick();
        await("the cart", () -> screen(activity) instanceof CartFragment);
        activity.onBackPressed();
        // Back from the cart restores the detail of the product it came from.
        await("the detail", () -> screen(activity) instanceof ProductDetailFragment && screen(activity).getView() != null);
        assertEquals("FA-1001", text(screen(activity).getView(), R.id.product_detail_description_textview));

        // Drawer position 2 is the orders screen; this account has two orders.
        drawer(activity, 2);
        await("the orders", () -> ((ViewGroup) activity.findViewById(R.id.orders_list)).getChildCount() == 2);
        ((ViewGroup) activity.findViewById(R.id.orders_list)).getChildAt(1).performClick();
        // Opens the second order's detail; Back then returns to the list.
        await("the order", () -> screen(activity) instanceof OrderDetailFragment);
        activity.onBackPressed();
        await("the orders again", () -> screen(activity) instanceof OrdersFragment);
    }

    @Test
    public void productsDetailAndOrdersTellWhenOffline() throws Exception {
        signIn("taller.norte", "norte2024");
        MainActivity activity = start();
        // The network is cut after the catalogue has loaded, so sectors and families still show.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        rowView(activity, R.id.category_gridview, 0).performClick();
        await("the families", () -> screen(activity) instanceof FamiliesFragment && count(activity, R.id.category_gridview) > 0);
        rowView(activity, R.id.category_gridview, 0).performClick();
        await("the products", () -> count(activity, R.id.products_gridview) > 0);
        // Products are still listed, together with a notice that the section needs the network.
        assertEquals("No cuenta con conexión a internet para ver esta sección", toast());

        shadowOf(app).clearNextStartedActivities();
        rowView(activity, R.id.products_gridview, 0).performClick();
        await("the detail", () -> screen(activity) instanceof ProductDetailFragment);
        // The detail screen is shown without a view. Its notice is followed by a new start of
        // MainActivity.
        assertEquals(null, screen(activity).getView());
        assertEquals("No cuenta con conexión a internet para ver esta sección", toast());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        drawer(activity, 2);
        assertEquals(null, screen(activity).getView());
        // The orders screen also has no view, and it gives a different notice.
        assertEquals("No cuenta con conexión a internet para realizar esta tarea", toast());
    }
}
