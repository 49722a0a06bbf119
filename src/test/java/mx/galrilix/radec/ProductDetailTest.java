/*
 * Tests the product detail screen. openProduct reaches it through sector 0, family 0 and a product
 * in the grids, then waits until the detail and its related products' grid have rows. The tests
 * cover the shown fields, stock and price for a signed-in customer, the quantity buttons and typed
 * quantities as cart additions, and the zoom activity for the picture.
 */
package mx.galrilix.radec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;

import mx.galrilix.radec.fragments.CartFragment;
import mx.galrilix.radec.fragments.FamiliesFragment;
import mx.galrilix.radec.fragments.ProductDetailFragment;

/**
 * The product detail: its fields, stock, quantity, related products and the enlarged picture.
 */
public class ProductDetailTest extends AppTestCase {

    /** Opens the detail of the product at position among Motor's oil filters. */
    static View openProduct(Activity activity, int position) throws InterruptedException {
        rowView(activity, R.id.category_gridview, 0).performClick();
        await("the families", () -> screen(activity) instanceof FamiliesFragment && count(activity, R.id.category_gridview) > 0);
        rowView(activity, R.id.category_gridview, 0).performClick();
        await("the products", () -> count(activity, R.id.products_gridview) > 0);
        rowView(activity, R.id.products_gridview, position).performClick();
        // The related products reuse the products_gridview id, so a count above 0 together with
        // ProductDetailFragment shows that the detail's own grid has loaded.
        await("the detail and its related products", () -> screen(activity) instanceof ProductDetailFragment
                && count(activity, R.id.products_gridview) > 0);
        return screen(activity).getView();
    }

    @Test
    public void showsTheProductAndOpensARelatedOne() throws Exception {
        MainActivity activity = start();
        View detail = openProduct(activity, 0);

        assertEquals("Filtro de aceite FA-1001", text(detail, R.id.product_detail_name_textview));
        assertEquals("FA-1001", text(detail, R.id.product_detail_description_textview));
        assertEquals("95.50", text(detail, R.id.product_detail_price_textview));
        assertEquals("Nissan Tsuru 2005-2017", text(((ViewGroup) detail.findViewById(R.id.models)).getChildAt(0), R.id.model));
        // Without signing in, the stock section is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.stock_info).getVisibility());

        // There are two related products, and the second one opens a new detail view.
        assertEquals(2, count(activity, R.id.products_gridview));
        rowView(activity, R.id.products_gridview, 1).performClick();
        // The wait compares view identity, so it ends only once a new detail has replaced the
        // first one.
        await("the related detail", () -> screen(activity).getView() != null && screen(activity).getView() != detail);
        assertEquals("Filtro de aceite FA-1010", text(screen(activity).getView(), R.id.product_detail_name_textview));
    }

    @Test
    public void stockShowsAvailableOrNot() throws Exception {
        signIn("taller.norte", "norte2024");
        MainActivity activity = start();
        View detail = openProduct(activity, 0);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.stock_info).getVisibility());
        assertEquals("Disponible", text(detail, R.id.stock));
        // Once signed in, the price reads 81.17 instead of the 95.50 shown without signing in.
        assertEquals("81.17", text(detail, R.id.product_detail_price_textview));

        activity.onBackPressed();
        await("the products", () -> count(activity, R.id.products_gridview) == 10);
        rowView(activity, R.id.products_gridview, 1).performClick();
        await("the detail", () -> screen(activity) instanceof ProductDetailFragment && screen(activity).getView() != null);
        View unavailable = screen(activity).getView();
        assertEquals("No disponible", text(unavailable, R.id.stock));
        // With no stock, adding shows a toast and leaves the stored cart empty.
        unavailable.findViewById(R.id.product_detail_add_to_cart_button).performClick();
        assertEquals("No hay existencia disponible", toast());
        assertEquals(0, new RadecAPI(activity, null).getCart().length());
    }

    @Test
    public void quantityButtonsAndTypedQuantities() throws Exception {
        MainActivity activity = start();
        View detail = openProduct(activity, 0);
        EditText quantity = (EditText) detail.findViewById(R.id.quantity);

        // The quantity does not go below 1. Both "more" buttons add 1 (1→2→3), and relative_less
        // takes one away (3→2).
        detail.findViewById(R.id.less).performClick();
        assertEquals("1", quantity.getText().toString());
        detail.findViewById(R.id.more).performClick();
        detail.findViewById(R.id.relative_more).performClick();
        assertEquals("3", quantity.getText().toString());
        detail.findViewById(R.id.relative_less).performClick();
        assertEquals("2", quantity.getText().toString());

        // Each row holds the typed text, the count reported as added and the cart total. "0" adds
        // 1 (total 1), an empty field adds 1 (total 2), and "4" adds 4 (total 6).
        String[][] typed = {{"0", "1", "1"}, {"", "1", "2"}, {"4", "4", "6"}};
        for (String[] t : typed) {
            quantity.setText(t[0]);
            detail.findViewById(R.id.product_detail_add_to_cart_button).performClick();
            Dialog added = dialogWith(R.id.cart_dialog_text);
            assertEquals("Se han agregado " + t[1] + (t[1].equals("1") ? " producto" : " productos") + " al carrito",
                    text(added.getWindow().getDecorView(), R.id.cart_dialog_text));
            assertEquals(Integer.parseInt(t[2]), new RadecAPI(activity, null).getCart().getJSONObject(0).getInt("cart_quantity"));
            // Only the last row goes on to the cart; the others cancel the dialog. After each
            // addition the field is reset to 1.
            added.findViewById(t == typed[2] ? R.id.goCart : R.id.cancel).performClick();
            assertEquals("1", quantity.getText().toString());
        }
        await("the cart", () -> screen(activity) instanceof CartFragment);
    }

    @Test
    public void tappingThePictureZoomsIt() throws Exception {
        MainActivity activity = start();
        View detail = openProduct(activity, 0);
        detail.findViewById(R.id.image_container).performClick();

        // Tapping the picture starts ImageZoom. The test then builds that activity from the very
        // intent the click produced.
        Intent zoom = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageZoom.class.getName(), zoom.getComponent().getClassName());
        ImageZoom zoomed = Robolectric.buildActivity(ImageZoom.class, zoom).setup().get();
        ImageView image = (ImageView) ((ViewGroup) zoomed.findViewById(android.R.id.content)).getChildAt(0);
        String url = app.getString(R.string.api_url) + "images/F01.png";
        await("the picture", () -> image.getDrawable() != null);
        // The loader's memory cache holds a key starting with the picture's URL followed by "_",
        // which shows that the zoomed image came through the loader.
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(key -> key.startsWith(url + "_")));

        // Tapping the enlarged image finishes the zoom activity.
        image.performClick();
        assertTrue(zoomed.isFinishing());
    }
}
