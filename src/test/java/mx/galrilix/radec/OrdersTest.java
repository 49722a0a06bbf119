/*
 * Tests the orders screen of a signed-in customer and an order's detail. orders() signs in, starts
 * MainActivity, opens drawer entry 2 and waits for two order rows. rows and row read the children
 * of the orders_list ViewGroup directly, and the detail screen reuses that id for its items.
 */
package mx.galrilix.radec;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;

import mx.galrilix.radec.fragments.OrderDetailFragment;
import mx.galrilix.radec.fragments.OrdersFragment;
import mx.galrilix.radec.fragments.ProductDetailFragment;

/**
 * The signed-in customer's orders and an order's detail.
 */
public class OrdersTest extends AppTestCase {

    private MainActivity orders() throws Exception {
        // Signing in comes before start(), so the activity opens already signed in.
        signIn("taller.norte", "norte2024");
        MainActivity activity = start();
        drawer(activity, 2);
        await("the orders", () -> rows(activity) == 2);
        return activity;
    }

    private static int rows(MainActivity activity) {
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.orders_list);
        // Returns -1 when another fragment is shown or the list does not exist yet. A wait for 2
        // therefore cannot match a list left from another screen.
        return screen(activity) instanceof OrdersFragment && list != null ? list.getChildCount() : -1;
    }

    private static View row(MainActivity activity, int position) {
        // Reads the view's children directly, so the result is null for a position past the last
        // row.
        return ((ViewGroup) activity.findViewById(R.id.orders_list)).getChildAt(position);
    }

    @Test
    public void listsSearchesAndShowsAllOrdersAgain() throws Exception {
        MainActivity activity = orders();
        assertEquals("No Orden: P-0001", text(row(activity, 0), R.id.order_no));
        assertEquals("Cantidad: $1,394.84", text(row(activity, 0), R.id.order_amount));
        assertEquals("Referencia: OT-118", text(row(activity, 0), R.id.referencia));
        // The second order's aseguradora view is hidden with GONE.
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.aseguradora).getVisibility());

        ((EditText) activity.findViewById(R.id.search_order_edittext)).setText("atlas");
        activity.findViewById(R.id.search_order_search_button).performClick();
        await("the search", () -> rows(activity) == 1);
        assertEquals("No Orden: P-0001", text(row(activity, 0), R.id.order_no));
        // The keyword "atlas" keeps only P-0001, and the field still shows the keyword after the
        // search.
        assertEquals("atlas", text(activity.getWindow().getDecorView(), R.id.search_order_edittext));

        // ver_todo brings back both orders.
        activity.findViewById(R.id.ver_todo).performClick();
        await("all orders", () -> rows(activity) == 2);
    }

    @Test
    public void orderDetailShowsItemsTotalAndBranch() throws Exception {
        MainActivity activity = orders();
        row(activity, 0).performClick();
        // The detail's item rows use the same orders_list id, and the order has two of them.
        await("the order", () -> screen(activity) instanceof OrderDetailFragment && screen(activity).getView() != null
                && ((ViewGroup) activity.findViewById(R.id.orders_list)).getChildCount() == 2);
        View detail = screen(activity).getView();
        assertEquals("Folio: P-0001", text(detail, R.id.order_no));
        assertEquals("Subtotal: $1,394.84", text(detail, R.id.subtotal));
        // IVA is 16% of the subtotal: 1,394.84 × 0.16 = 223.17. The total is 1,394.84 + 223.17 =
        // 1,618.01.
        assertEquals("IVA: $223.17", text(detail, R.id.iva));
        assertEquals("$1,618.01", text(detail, R.id.total));
        assertEquals("Sucursal: Monterrey, Nuevo León - Matriz", text(detail, R.id.sucursal));
        View item = ((ViewGroup) detail.findViewById(R.id.orders_list)).getChildAt(1);
        assertEquals("Banda de distribución BD-3001", text(item, R.id.product_name));
        assertEquals("$1,232.50", text(item, R.id.product_price));

        // Tapping an item opens its product. The product's description field shows the sap code
        // BD-3001.
        item.performClick();
        await("its product", () -> screen(activity) instanceof ProductDetailFragment && screen(activity).getView() != null);
        assertEquals("BD-3001", text(screen(activity).getView(), R.id.product_detail_description_textview));

        // Without stored addresses the order shows no branch.
        prefs().edit().remove("shipping_addresses").commit();
        activity.onBackPressed();
        await("the order again", () -> screen(activity) instanceof OrderDetailFragment && screen(activity).getView() != null
                && ((ViewGroup) activity.findViewById(R.id.orders_list)).getChildCount() == 2);
        // After the addresses are removed, the branch field stays empty instead of showing a
        // branch.
        assertEquals("", text(screen(activity).getView(), R.id.sucursal));
    }
}
