/*
 * Drives the catalogue screens of MainActivity under Robolectric and checks what the served data
 * puts in them. Each test starts the activity, clicks header, footer or drawer controls, waits on
 * a condition naming the shown fragment and a row count, and then reads row names from the
 * adapters. The helpers build on one another: openFamily clicks through two levels of the shared
 * category grid, filter clicks a footer button and picks a dialog item, and pageUntilNoMore
 * scrolls to request later pages. The last test builds the four adapters directly to check how
 * recycled cells handle pictures.
 */
package mx.galrilix.radec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mx.galrilix.radec.adapters.CategoryGridAdapter;
import mx.galrilix.radec.adapters.CategoryListAdapter;
import mx.galrilix.radec.adapters.ProductsGridAdapter;
import mx.galrilix.radec.adapters.ProductsListAdapter;
import mx.galrilix.radec.fragments.FamiliesFragment;
import mx.galrilix.radec.fragments.ProductsFragment;
import mx.galrilix.radec.fragments.SectorsFragment;

/**
 * Sectors, families, products, car filters, paging, search and new products.
 */
public class CatalogueTest extends AppTestCase {

    /**
     * Casts the row to a JSONObject and returns its "name". It throws ClassCastException if the
     * row is of another type, and JSONException if the row has no name.
     */
    private static String name(Activity activity, int id, int position) throws JSONException {
        return ((JSONObject) row(activity, id, position)).getString("name");
    }

    /** Opens the sector and then the family at those positions of the grids. */
    private static void openFamily(Activity activity, int sector, int family) throws InterruptedException {
        rowView(activity, R.id.category_gridview, sector).performClick();
        // Sectors and families share the category_gridview id, so the wait also requires
        // FamiliesFragment. Without that, the second click could land on the sector grid again.
        await("the families", () -> screen(activity) instanceof FamiliesFragment && count(activity, R.id.category_gridview) > 0);
        rowView(activity, R.id.category_gridview, family).performClick();
        // The wait only requires some products. Callers that need an exact count check it
        // afterwards, as gridPagesUntilNoMore does with 10.
        await("the products", () -> count(activity, R.id.products_gridview) > 0);
    }

    /**
     * pick(item) chooses from the dialog that the button opens. In these tests item 0 brings back
     * the unfiltered counts.
     */
    private static void filter(Activity activity, int button, int item) {
        activity.findViewById(button).performClick();
        pick(item);
    }

    @Test
    public void browsesSectorsFamiliesAndProductsAsGridOrList() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.search_header_list_button).performClick();
        // The list button is clicked before the sectors load, so the three sectors are awaited in
        // category_listview and not in the grid.
        await("the sectors list", () -> count(activity, R.id.category_listview) == 3);

        rowView(activity, R.id.category_listview, 1).performClick();
        // The families are awaited in category_listview as well, so the list choice carries over
        // to the next level.
        await("the families list", () -> screen(activity) instanceof FamiliesFragment && count(activity, R.id.category_listview) == 2);
        assertEquals("Amortiguadores", name(activity, R.id.category_listview, 0));
        // Switching back to the grid keeps the same two families.
        activity.findViewById(R.id.search_header_grid_button).performClick();
        await("the families grid", () -> count(activity, R.id.category_gridview) == 2);

        rowView(activity, R.id.category_gridview, 1).performClick();
        // The second family, opened from the grid, holds a single product.
        await("the products grid", () -> screen(activity) instanceof ProductsFragment && count(activity, R.id.products_gridview) == 1);
        assertEquals("Rótula inferior RT-5001", name(activity, R.id.products_gridview, 0));
        activity.findViewById(R.id.search_header_list_button).performClick();
        await("the products list", () -> count(activity, R.id.products_listview) == 1);
    }

    @Test
    public void carFiltersNarrowSectorsAndProducts() throws Exception {
        MainActivity activity = start();
        // Models belong to a brand and years to a model.
        int dialogs = ShadowDialog.getShownDialogs().size();
        activity.findViewById(R.id.footer_filter_model_button).performClick();
        activity.findViewById(R.id.footer_filter_year_button).performClick();
        // Equal dialog counts before and after show that neither button opened a picker while no
        // brand was chosen.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // The sectors screen filters when it is come back to as well.
        rowView(activity, R.id.category_gridview, 0).performClick();
        // Sector 0 has three families. Going back from there is what the next steps depend on.
        await("the families", () -> screen(activity) instanceof FamiliesFragment && count(activity, R.id.category_gridview) == 3);
        activity.onBackPressed();
        await("the sectors", () -> screen(activity) instanceof SectorsFragment && count(activity, R.id.category_gridview) == 3);
        // Brand item 2 cuts the sectors from three to two.
        filter(activity, R.id.footer_filter_brand_button, 2);
        await("the sectors for Ford", () -> count(activity, R.id.category_gridview) == 2);
        assertEquals("Suspensión", name(activity, R.id.category_gridview, 0));
        filter(activity, R.id.footer_filter_brand_button, 0);
        await("all sectors", () -> count(activity, R.id.category_gridview) == 3);

        // From here the filters narrow the products of sector 0, family 0 step by step: brand item
        // 3 leaves 5, model item 2 leaves 3, and year item 3 leaves 1. Clearing the year brings
        // the count back to 3, so the model filter still applies.
        openFamily(activity, 0, 0);
        filter(activity, R.id.footer_filter_brand_button, 3);
        await("Nissan's oil filters", () -> count(activity, R.id.products_gridview) == 5);
        filter(activity, R.id.footer_filter_model_button, 2);
        await("Tsuru's", () -> count(activity, R.id.products_gridview) == 3);
        filter(activity, R.id.footer_filter_year_button, 3);
        await("Tsuru 2003's", () -> count(activity, R.id.products_gridview) == 1);
        assertEquals("Filtro de aceite FA-1006", name(activity, R.id.products_gridview, 0));
        filter(activity, R.id.footer_filter_year_button, 0);
        await("every year", () -> count(activity, R.id.products_gridview) == 3);
        // Once item 0 clears the year, the button shows its placeholder text again instead of a
        // year.
        assertEquals("Año", text(activity.getWindow().getDecorView(), R.id.footer_filter_year_button));
    }

    @Test
    public void familiesFollowTheCarFilter() throws Exception {
        MainActivity activity = start();
        rowView(activity, R.id.category_gridview, 0).performClick();
        await("Motor's families", () -> screen(activity) instanceof FamiliesFragment && count(activity, R.id.category_gridview) == 3);

        filter(activity, R.id.footer_filter_brand_button, 3);
        // Brand item 3 leaves two of the three families.
        await("Nissan's families", () -> count(activity, R.id.category_gridview) == 2);
        assertEquals("Bujías", name(activity, R.id.category_gridview, 1));

        filter(activity, R.id.footer_filter_brand_button, 2);
        // An empty result empties the grid and shows the toast below instead of keeping the
        // earlier families.
        await("no family for Ford", () -> count(activity, R.id.category_gridview) == 0);
        assertEquals("No existen familias para el filtro seleccionado", ShadowToast.getTextOfLatestToast());

        filter(activity, R.id.footer_filter_brand_button, 0);
        await("every family", () -> count(activity, R.id.category_gridview) == 3);
    }

    /** Scrolls the products' grid or list to its end until the server has no more. */
    private static void pageUntilNoMore(Activity activity, int id) throws Exception {
        // The first page holds 10 rows, so selecting index 9 reaches the end and asks for more.
        // The second page adds 2 rows, making 12, and index 10 is its first row. Selecting index
        // 11 reaches the new end, where the toast reports that no more exist and the count stays
        // at 12. Callers must have exactly the first 10 rows loaded.
        AbsListView products = (AbsListView) activity.findViewById(id);
        products.setSelection(9);
        await("the second page", () -> count(activity, id) == 12);
        assertEquals("Filtro de aceite FA-1011", name(activity, id, 10));
        products.setSelection(11);
        await("the end", () -> "No hay más productos".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(12, count(activity, id));
    }

    @Test
    public void gridPagesUntilNoMore() throws Exception {
        MainActivity activity = start();
        openFamily(activity, 0, 0);
        // The first page of the oil filters holds 10 products.
        assertEquals(10, count(activity, R.id.products_gridview));
        pageUntilNoMore(activity, R.id.products_gridview);
    }

    @Test
    public void listPagesUntilNoMore() throws Exception {
        MainActivity activity = start();
        openFamily(activity, 0, 0);
        activity.findViewById(R.id.search_header_list_button).performClick();
        // Switching to the list shows the same 10 rows before paging starts.
        await("the list", () -> count(activity, R.id.products_listview) == 10);
        pageUntilNoMore(activity, R.id.products_listview);
    }

    @Test
    public void searchesFromTheHeader() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.search_header_search_button).performClick();
        // With the keyword field empty, the search must leave the sectors screen in place. The
        // wait's condition is always true, so the assertion below does the actual check.
        await("nothing", () -> true);
        assertTrue(screen(activity) instanceof SectorsFragment);

        ((EditText) activity.findViewById(R.id.search_header_edittext)).setText("bujía");
        activity.findViewById(R.id.search_header_search_button).performClick();
        // The keyword matches two products.
        await("the results", () -> screen(activity) instanceof ProductsFragment && count(activity, R.id.products_gridview) == 2);
        assertEquals("Bujía de platino BJ-2002", name(activity, R.id.products_gridview, 1));

        EditText keyword = (EditText) activity.findViewById(R.id.search_header_edittext);
        keyword.setText("zapata");
        // The Enter key on the field starts a search, just as the button does.
        keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        await("no results", () -> "No hay resultados para la búsqueda".equals(ShadowToast.getTextOfLatestToast()));
        // When nothing matches, the grid is emptied and the toast is shown.
        assertEquals(0, count(activity, R.id.products_gridview));

        // From a family's products the search stays in that family.
        drawer(activity, 0);
        // Drawer entry 0 leads back to the three sectors.
        await("the sectors", () -> count(activity, R.id.category_gridview) == 3);
        openFamily(activity, 0, 0);
        ((EditText) activity.findViewById(R.id.search_header_edittext)).setText("00");
        activity.findViewById(R.id.search_header_search_button).performClick();
        // Within family 0 of sector 0, the keyword "00" matches 9 products.
        await("the family's results", () -> count(activity, R.id.products_gridview) == 9);
    }

    @Test
    public void newProductsFromTheDrawer() throws Exception {
        MainActivity activity = start();
        drawer(activity, 7);
        // Drawer entry 7 shows only the two sectors that hold new products.
        await("sectors with new products", () -> count(activity, R.id.category_gridview) == 2);
        assertEquals("Frenos", name(activity, R.id.category_gridview, 1));

        openFamily(activity, 0, 0);
        // Only one product of the first family is new, so the first page holds one row.
        assertEquals(1, count(activity, R.id.products_gridview));
        assertEquals("Filtro de aceite FA-1001", name(activity, R.id.products_gridview, 0));
    }

    private static JSONObject item(String name, String image) throws JSONException {
        // Builds a row shaped like a served item, with the name also used as sap_code and a fixed
        // price. putOpt skips a null image, so a null image leaves the "image" key out entirely.
        return new JSONObject().put("name", name).put("sap_code", name).put("price", "10.00").putOpt("image", image);
    }

    @Test
    public void recycledCellsShowOnlyTheirOwnPicture() throws Exception {
        MainActivity activity = start();
        String images = app.getString(R.string.api_url) + "images/";
        // The list adapters take this api; the grid adapters are given null in its place.
        RadecAPI api = new RadecAPI(activity, null);

        // A category without a picture shows the logo, not the cell's earlier one.
        JSONArray categories = new JSONArray().put(item("Motor", images + "sector1.png")).put(item("Bandas", null));
        BaseAdapter[] categoryAdapters = {new CategoryGridAdapter(activity, categories, null), new CategoryListAdapter(activity, categories, null, api)};
        int[] categoryIcons = {R.id.category_grid_item_icon_imageview, R.id.category_list_item_icon_imageview};
        // Runs once for the grid adapter and once for the list adapter. Row 0 is bound into a new
        // cell and its picture loads. The same cell is then rebound to row 1, which has no image,
        // and its icon must then come from the radec_logo resource.
        for (int i = 0; i < 2; i++) {
            View cell = categoryAdapters[i].getView(0, null, null);
            ImageView icon = (ImageView) cell.findViewById(categoryIcons[i]);
            await("the icon", () -> icon.getDrawable() != null);
            categoryAdapters[i].getView(1, cell, null);
            assertEquals(R.drawable.radec_logo, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        // A cell rebound before its first product's picture arrives keeps its new product's.
        JSONArray products = new JSONArray().put(item("FA-1001", images + "F01.png")).put(item("BJ-2001", images + "F02.png"));
        BaseAdapter[] productAdapters = {new ProductsGridAdapter(activity, products, null), new ProductsListAdapter(activity, products, null, api)};
        int[] productIcons = {R.id.product_grid_item_icon_imageview, R.id.product_list_item_icon_imageview};
        for (int i = 0; i < 2; i++) {
            // Product 0's picture is loaded first in a cell of its own, which gives the bitmap
            // that the rebound cell is compared with.
            ImageView loaded = (ImageView) productAdapters[i].getView(0, null, null).findViewById(productIcons[i]);
            await("the picture", () -> loaded.getDrawable() != null);
            // A new cell starts loading product 1's picture and is at once rebound to product 0.
            // The earlier load must not end up in it.
            View cell = productAdapters[i].getView(1, null, null);
            productAdapters[i].getView(0, cell, null);
            // Idles the main looper for about one second in 20 ms steps, so that any late image
            // delivery reaches the cell before the check.
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20))
                shadowOf(Looper.getMainLooper()).idle();
            // assertSame compares identity: the rebound cell must hold the very bitmap that
            // product 0's first cell got.
            assertSame(((BitmapDrawable) loaded.getDrawable()).getBitmap(),
                    ((BitmapDrawable) ((ImageView) cell.findViewById(productIcons[i])).getDrawable()).getBitmap());
        }
    }
}
