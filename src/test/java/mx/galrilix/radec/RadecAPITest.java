/*
 * Checks RadecAPI's cart and favorites and its product requests, plus how SectorsService and
 * LoginService answer when a reply is missing or incomplete. Each persistence check reads through
 * a freshly built RadecAPI on the same application, so the value must come from what was stored,
 * not from the instance that wrote it. Replies reach the test through a RadecServiceHandler lambda
 * that receives a RadecService type and the parsed response.
 */
package mx.galrilix.radec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import mx.galrilix.radec.managers.FileManager;
import mx.galrilix.radec.services.LoginService;
import mx.galrilix.radec.services.RadecService;
import mx.galrilix.radec.services.RadecServiceHandler;
import mx.galrilix.radec.services.SectorsService;

/**
 * The cart and favorites kept in the app's files, and the product requests that RadecAPI builds.
 */
public class RadecAPITest extends AppTestCase {

    /**
     * A minimal product with sap_code, name and price. The lowercase copies built with this below
     * show that the cart and favorites match products by sap_code regardless of case.
     */
    private static JSONObject product(String sapCode) throws Exception {
        return new JSONObject().put("sap_code", sapCode).put("name", sapCode).put("price", "10.00");
    }

    @Test
    public void cartAndFavoritesSurviveInTheAppFiles() throws Exception {
        RadecAPI api = new RadecAPI(app, null);
        assertEquals(0, api.getCart().length());

        // "fa-1001" must merge into the "FA-1001" line rather than add a second one, so entry 0
        // holds 2 + 3 = 5. The one-argument addToCart then adds BJ-2001 as a separate entry.
        api.addToCart(product("FA-1001"), 2);
        api.addToCart(product("fa-1001"), 3);
        api.addToCart(product("BJ-2001"));
        RadecAPI later = new RadecAPI(app, null);
        assertEquals(5, later.getCart().getJSONObject(0).getInt("cart_quantity"));
        later.modifyProductCartQuantity(product("BJ-2001"), 4);
        later.removeFromCart(product("FA-1001"));
        JSONArray cart = new RadecAPI(app, null).getCart();
        assertEquals(1, cart.length());
        assertEquals("BJ-2001", cart.getJSONObject(0).getString("sap_code"));
        assertEquals(4, cart.getJSONObject(0).getInt("cart_quantity"));

        // Adding the same product twice must leave a single favorite, and the lookup in lowercase
        // must still find it.
        api.addToFavorites(product("DS-7001"));
        api.addToFavorites(product("DS-7001"));
        assertEquals(1, new RadecAPI(app, null).getFavorites().length());
        assertTrue(new RadecAPI(app, null).isFavorite(product("ds-7001")));
        api.removeFavorite(product("DS-7001"));
        assertFalse(new RadecAPI(app, null).isFavorite(product("DS-7001")));

        // clearCart is called on the first instance, which has been idle while others wrote. The
        // new instance read afterwards must still see an empty cart.
        api.clearCart();
        assertEquals(0, new RadecAPI(app, null).getCart().length());
    }

    @Test
    public void productRequestsCarryOnlyTheFiltersSet() throws Exception {
        // Only PRODUCTS and PRODUCTS_SEARCH replies are collected, in arrival order. The
        // positional checks below therefore assume the four replies come back in the order the
        // requests were made.
        List<JSONArray> replies = new ArrayList<>();
        RadecAPI api = new RadecAPI(app, (type, response) -> {
            if (type == RadecService.PRODUCTS || type == RadecService.PRODUCTS_SEARCH)
                replies.add((JSONArray) response);
        });

        api.getProducts("F01", "Nissan", "Tsuru", "-1", 0, false);
        api.getProducts("F01", null, null, null, 1, false);
        api.getProducts(null, null, null, null, 0, true);
        api.searchProducts("fa-100", "F01", null, null, null, 0, false);
        await("the replies", () -> replies.size() == 4);

        assertEquals(3, replies.get(0).length());
        assertEquals(2, replies.get(1).length());
        assertEquals("FA-1011", replies.get(1).getJSONObject(0).getString("sap_code"));
        assertEquals(3, replies.get(2).length());
        assertEquals(9, replies.get(3).length());
    }

    @Test
    public void failedRepliesStillAnswerTheScreen() throws Exception {
        List<Object[]> answers = new ArrayList<>();
        RadecServiceHandler handler = (type, response) -> answers.add(new Object[]{type, response});

        // With no reply the sectors come from the copy of the last full one.
        FileManager.writeToFile(app, app.getString(R.string.sectors_file), "[{\"id\":\"1\",\"name\":\"Motor\",\"families\":[]}]");
        new SectorsService(app, handler).processResult(null);
        assertEquals(RadecService.SECTORS, answers.get(0)[0]);
        assertEquals("Motor", ((JSONArray) answers.get(0)[1]).getJSONObject(0).getString("name"));

        // A sign-in reply without the profile is a refused sign-in.
        new LoginService(app, handler).processResult("{\"login\":true,\"response\":{}}");
        // The sign-in call adds exactly one answer, so a count of two means the service reported
        // once, as ERROR, and not success as well.
        assertEquals(2, answers.size());
        assertEquals(RadecService.ERROR, answers.get(1)[0]);
        assertFalse(prefs().getBoolean("logged", false));
    }
}
