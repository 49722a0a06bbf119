/*
 * Tests favorites, the cart and checkout, through the screens and through RadecAPI's stored lists.
 * Products go in as stale copies priced 1.00, so each test can wait until the screen has fetched
 * current prices and see them replace the stored ones. The checkout helper takes a signed-in cart
 * through address and reference to the summary. From there, placesAnOrder and
 * refusedOrderKeepsTheCart send the order; a last test checks that checkout goes nowhere without
 * an account.
 */
package mx.galrilix.radec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;

import mx.galrilix.radec.fragments.CartFragment;
import mx.galrilix.radec.fragments.CartSummaryFragment;
import mx.galrilix.radec.fragments.OrdersFragment;
import mx.galrilix.radec.fragments.ProductDetailFragment;

/**
 * Favorites, the cart and checkout.
 */
public class CartTest extends AppTestCase {

    /** A product as the server sent it some time ago, at a price that has changed since. */
    private JSONObject stale(String id, String sapCode) throws Exception {
        // The price 1.00 differs from what the server returns, so a changed price shows that the
        // list was repriced; the image points at the stub server.
        return new JSONObject().put("id", id).put("sap_code", sapCode).put("name", sapCode).put("price", "1.00")
                .put("image", app.getString(R.string.api_url) + "images/F01.png");
    }

    private String price(int position) {
        // Reads the price stored in the cart rather than the shown text, so it shows whether the
        // repricing was written back.
        return new RadecAPI(app, null).getCart().optJSONObject(position).optString("price");
    }

    @Test
    public void favoritesAreToggledListedRepricedAndRemoved() throws Exception {
        MainActivity activity = start();
        View detail = ProductDetailTest.openProduct(activity, 0);
        Button favorite = (Button) detail.findViewById(R.id.product_detail_add_favorites_button);
        assertEquals("Agregar a favoritos", favorite.getText().toString());
        // Each tap toggles the label between add and remove. Two taps leave no favorites, and the
        // third keeps this product.
        favorite.performClick();
        assertEquals("Quitar de favoritos", favorite.getText().toString());
        assertEquals("El producto ha sido agregado a favoritos", toast());
        favorite.performClick();
        assertEquals("Agregar a favoritos", favorite.getText().toString());
        assertEquals(0, new RadecAPI(app, null).getFavorites().length());
        favorite.performClick();

        // Adds a second favorite with the stale price, which the list must show at the server's
        // price.
        new RadecAPI(app, null).addToFavorites(stale("3", "FA-1003"));
        drawer(activity, 1);
        // The list is awaited until row 1 reads $88.00 instead of the stored 1.00.
        await("the repriced favorites", () -> count(activity, R.id.favorites_list_view) == 2
                && "$88.00".equals(text(rowView(activity, R.id.favorites_list_view, 1), R.id.favorites_list_item_price)));

        // A redrawn row keeps its check: the next tap unchecks it and the trash leaves it.
        ListView favorites = (ListView) activity.findViewById(R.id.favorites_list_view);
        View checked = rowView(activity, R.id.favorites_list_view, 0);
        checked.findViewById(R.id.favorite_list_item_checkbox).performClick();
        // Rebinding the same view to position 0 mimics a redraw. The next tap unchecks the row,
        // which shows the check survived, so the trash then removes nothing.
        favorites.getAdapter().getView(0, checked, favorites);
        checked.findViewById(R.id.favorite_list_item_checkbox).performClick();
        activity.findViewById(R.id.favorites_trash_imageview).performClick();
        assertEquals(2, count(activity, R.id.favorites_list_view));

        rowView(activity, R.id.favorites_list_view, 0).findViewById(R.id.favorite_list_item_checkbox).performClick();
        // With row 0 checked, the trash removes it and leaves FA-1003.
        activity.findViewById(R.id.favorites_trash_imageview).performClick();
        assertEquals(1, count(activity, R.id.favorites_list_view));
        assertEquals("FA-1003", text(rowView(activity, R.id.favorites_list_view, 0), R.id.favorite_list_item_product_code));

        rowView(activity, R.id.favorites_list_view, 0).performClick();
        await("its detail", () -> screen(activity) instanceof ProductDetailFragment && screen(activity).getView() != null);
        assertEquals("FA-1003", text(screen(activity).getView(), R.id.product_detail_description_textview));
        // The stale copy is still recognised as a favorite after the repricing.
        assertTrue(new RadecAPI(app, null).isFavorite(stale("3", "FA-1003")));
    }

    @Test
    public void cartIsRepricedAndItsQuantitiesEdited() throws Exception {
        signIn("refacciones.sur", "sur2024");
        RadecAPI api = new RadecAPI(app, null);
        api.addToCart(stale("1", "FA-1001"), 2);
        api.addToCart(stale("13", "BJ-2001"), 1);
        MainActivity activity = start();
        drawer(activity, 4);
        // The cart is awaited until the first stored price is no longer 1.00; for this account
        // FA-1001 costs 87.86.
        await("the repriced cart", () -> count(activity, R.id.cart_listview) == 2 && !"1.00".equals(price(0)));
        assertEquals("87.86", price(0));

        View row = rowView(activity, R.id.cart_listview, 0);
        EditText quantity = (EditText) row.findViewById(R.id.cart_list_item_quantity_input);
        assertEquals("2", quantity.getText().toString());
        row.findViewById(R.id.cart_list_item_plus).performClick();
        assertEquals(3, api.getCart().getJSONObject(0).getInt("cart_quantity"));
        // Typing 0 or clearing the field reads back 1, the lowest quantity.
        for (String typed : new String[]{"0", ""}) {
            quantity.setText(typed);
            assertEquals("1", quantity.getText().toString());
        }
        // Minus at 1 stays at 1, both in the field and in the stored cart.
        row.findViewById(R.id.cart_list_item_minus).performClick();
        assertEquals("1", quantity.getText().toString());
        assertEquals(1, api.getCart().getJSONObject(0).getInt("cart_quantity"));

        // A row recycled for the other product edits only that one.
        ListView list = (ListView) activity.findViewById(R.id.cart_listview);
        // Rebinding the row to position 1 must move the field's edits to that product, so typing 7
        // changes only the second item.
        list.getAdapter().getView(1, row, list);
        quantity.setText("7");
        assertEquals(1, api.getCart().getJSONObject(0).getInt("cart_quantity"));
        assertEquals(7, api.getCart().getJSONObject(1).getInt("cart_quantity"));

        Spinner addresses = (Spinner) activity.findViewById(R.id.spinner_addresses);
        // The address spinner holds three entries for this account; checkout later picks position
        // 1.
        assertEquals(3, addresses.getCount());
        assertEquals("Cholula, Puebla - Bodega Cholula", addresses.getItemAtPosition(1));

        // Trash on row 1 removes BJ-2001, which leaves FA-1001 first.
        rowView(activity, R.id.cart_listview, 1).findViewById(R.id.cart_list_item_trash).performClick();
        await("the cart without it", () -> count(activity, R.id.cart_listview) == 1);
        assertEquals("FA-1001", api.getCart().getJSONObject(0).getString("sap_code"));
    }

    /** Signs in, fills the cart, opens it and goes on to the summary from the second address. */
    private MainActivity checkout(boolean repriced, JSONObject... products) throws Exception {
        signIn("refacciones.sur", "sur2024");
        // Each product is added with quantity 2 before the app starts, so the cart screen loads
        // them.
        for (JSONObject product : products)
            new RadecAPI(app, null).addToCart(product, 2);
        MainActivity activity = start();
        drawer(activity, 4);
        // When repriced is false, only the row count is awaited, not a changed price.
        await("the cart", () -> count(activity, R.id.cart_listview) == products.length && (!repriced || !"1.00".equals(price(0))));
        ((Spinner) activity.findViewById(R.id.spinner_addresses)).setSelection(1);
        ((EditText) activity.findViewById(R.id.cart_reference_input)).setText("OT-900");
        activity.findViewById(R.id.checkout).performClick();
        // Address 1 and reference OT-900 are set before checkout, so the placed order carries
        // them.
        await("the summary", () -> screen(activity) instanceof CartSummaryFragment && screen(activity).getView() != null);
        return activity;
    }

    @Test
    public void placesAnOrder() throws Exception {
        MainActivity activity = checkout(true, stale("21", "DS-7001"), stale("13", "BJ-2001"));
        // A worked check of the asserted totals: the tax is 16% of the subtotal, 2,687.32 × 0.16 =
        // 429.97, and 2,687.32 + 429.97 = 3,117.29.
        assertEquals("Subtotal: $ 2,687.32", text(screen(activity).getView(), R.id.cart_summary_subtotal_text));
        assertEquals("IVA: $ 429.97", text(screen(activity).getView(), R.id.cart_summary_tax_text));
        assertEquals("$ 3,117.29", text(screen(activity).getView(), R.id.cart_summary_total_text));

        activity.findViewById(R.id.cart_summary_checkout_button).performClick();
        await("the answer", () -> dialogWith(R.id.cart_response_message) != null);
        Dialog answer = dialogWith(R.id.cart_response_message);
        // The answer dialog gives the new order number, P- followed by four digits, and the cart
        // is emptied.
        assertTrue(text(answer.getWindow().getDecorView(), R.id.cart_response_message).matches("Su pedido P-\\d{4} ha sido registrado"));
        assertEquals(0, new RadecAPI(app, null).getCart().length());
        await("the orders", () -> screen(activity) instanceof OrdersFragment && screen(activity).getView() != null
                && ((ViewGroup) activity.findViewById(R.id.orders_list)).getChildCount() > 0);
        ViewGroup orders = (ViewGroup) activity.findViewById(R.id.orders_list);
        // The newest order, last in the list, carries the reference typed at checkout.
        assertEquals("Referencia: OT-900", text(orders.getChildAt(orders.getChildCount() - 1), R.id.referencia));
    }

    @Test
    public void refusedOrderKeepsTheCart() throws Exception {
        // XX-0000 is unknown to the server, so the order is refused.
        MainActivity activity = checkout(false, stale("1", "FA-1001"), stale("99", "XX-0000"));
        activity.findViewById(R.id.cart_summary_checkout_button).performClick();
        await("the answer", () -> dialogWith(R.id.cart_response_message) != null);
        // The refusal names the unknown product. The cart keeps both items and the summary screen
        // stays.
        assertEquals("Producto desconocido: XX-0000", text(dialogWith(R.id.cart_response_message).getWindow().getDecorView(), R.id.cart_response_message));
        assertEquals(2, new RadecAPI(app, null).getCart().length());
        assertTrue(screen(activity) instanceof CartSummaryFragment);
    }

    @Test
    public void checkoutWithoutAnAccountStaysOnTheCart() throws Exception {
        new RadecAPI(app, null).addToCart(stale("1", "FA-1001"), 2);
        MainActivity activity = start();
        // Goes on without an account, then opens the cart. That opens the sign-in dialog, which
        // the test cancels.
        dialogWith(R.id.noLogin).findViewById(R.id.noLogin).performClick();
        drawer(activity, 4);
        dialogWith(R.id.attempt).findViewById(R.id.cancel).performClick();
        await("the cart", () -> count(activity, R.id.cart_listview) == 1);
        activity.findViewById(R.id.checkout).performClick();
        // Idles the looper instead of calling await, since no reply is expected; the cart screen
        // stays.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(activity) instanceof CartFragment);
    }
}
