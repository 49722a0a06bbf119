/*
 * Tests the account flows against the stub server: going on without an account at first start,
 * signing in from the menu, refused and offline sign-ins, and signing out after a confirmation.
 * Each test taps the real dialogs and buttons. It then checks what ended up in the "Radec
 * Preferences" store, the cart and the started activities, using await wherever a request has to
 * be answered first.
 */
package mx.galrilix.radec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class AccountTest extends AppTestCase {

    @Test
    public void firstStartGoesOnWithoutAnAccount() throws Exception {
        start();
        // With no stored session, LoginManager.welcome shows the dialog with the no-account button
        // visible.
        Dialog welcome = dialogWith(R.id.attempt);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.noLogin).getVisibility());

        welcome.findViewById(R.id.noLogin).performClick();
        assertFalse(welcome.isShowing());
        // A request writes these keys, so they only appear once await has run the queued requests.
        await("the unsigned keys", () -> "00".equals(prefs().getString("KONDA", null)));
        assertEquals("P0", prefs().getString("PLTYP", null));
        assertEquals("0", prefs().getString("id", null));
        assertFalse(prefs().getBoolean("logged", true));

        // A later start has a session, asks nothing and refreshes the keys from userData.
        prefs().edit().putString("PLTYP", "viejo").commit();
        // PLTYP was set to another value first, so the await below passes only if this launch
        // writes P0 back.
        Robolectric.buildActivity(MainActivity.class).setup();
        // No dialog this time, so the no-account step must have set the preference flag that
        // welcome checks.
        assertNull(dialogWith(R.id.attempt));
        await("the refreshed keys", () -> "P0".equals(prefs().getString("PLTYP", null)));
    }

    @Test
    public void signsInFromTheMenu() throws Exception {
        MainActivity activity = start();
        // The welcome dialog from the first start is closed so that it can't be mistaken for the
        // dialog the menu opens.
        dialogWith(R.id.attempt).dismiss();
        assertNotNull(menu(activity).findItem(R.id.action_login));

        // Opened from the menu, the dialog hides the no-account button, as show(true, false) does.
        shadowOf(activity).clickMenuItem(R.id.action_login);
        Dialog login = dialogWith(R.id.attempt);
        assertEquals(View.GONE, login.findViewById(R.id.noLogin).getVisibility());
        ((EditText) login.findViewById(R.id.user)).setText("taller.norte");
        ((EditText) login.findViewById(R.id.pass)).setText("norte2024");
        login.findViewById(R.id.attempt).performClick();

        // LoginManager closes the dialog only on the LOGIN reply, so its closing marks a
        // successful sign-in.
        await("the sign-in", () -> !login.isShowing());
        assertTrue(prefs().getBoolean("logged", false));
        assertEquals("Taller Mecánico del Norte", prefs().getString("name", null));
        assertEquals("A1", prefs().getString("PLTYP", null));
        assertEquals("Laura Gómez", prefs().getString("SalesAgentName", null));
        assertEquals(2, new JSONArray(prefs().getString("shipping_addresses", null)).length());

        // After sign-in MainActivity is started again. Built from that intent, its menu no longer
        // has the sign-in entry.
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        MainActivity relaunched = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        assertNull(menu(relaunched).findItem(R.id.action_login));
    }

    /** The options menu as the action bar asks the activity for it. */
    private static Menu menu(MainActivity activity) {
        // A fresh menu filled by the activity, so each call reflects the current session.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void refusedSignInsStoreNothing() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_login);
        Dialog login = dialogWith(R.id.cancel);
        ((EditText) login.findViewById(R.id.user)).setText("taller.norte");
        ((EditText) login.findViewById(R.id.pass)).setText("equivocada");
        login.findViewById(R.id.attempt).performClick();

        // The ERROR reply sets this text while the dialog stays open.
        await("the error", () -> text(login.getWindow().getDecorView(), R.id.error).length() > 0);
        assertEquals("Usuario o contraseña incorrectos", text(login.getWindow().getDecorView(), R.id.error));
        assertTrue(login.isShowing());
        assertFalse(prefs().getBoolean("logged", false));
        assertNull(prefs().getString("name", null));

        // Offline nothing is sent.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((EditText) login.findViewById(R.id.pass)).setText("norte2024");
        // Asserted without await: with no active network the notice appears on the tap itself, and
        // nothing is stored.
        login.findViewById(R.id.attempt).performClick();
        assertEquals("No cuenta con conexión a internet", toast());
        assertFalse(prefs().getBoolean("logged", false));
    }

    @Test
    public void signOutClearsTheSessionOnlyWhenConfirmed() throws Exception {
        // Signed in before the launch, so the app starts with a session.
        signIn("taller.norte", "norte2024");
        MainActivity activity = start();
        Button brand = (Button) activity.findViewById(R.id.footer_filter_brand_button);
        brand.performClick();
        // Picks item 2 of the brand list, whose sectors grid holds two entries.
        pick(2);
        await("the sectors for Ford", () -> count(activity, R.id.category_gridview) == 2);
        assertEquals("Ford", brand.getText().toString());
        // Puts an item in the cart, to show that declining keeps it and confirming empties it.
        new RadecAPI(activity, null).addToCart(new JSONObject().put("sap_code", "FA-1001"), 2);

        drawer(activity, 6);
        activity.findViewById(R.id.logout).performClick();
        // Declining with button2 closes the confirm dialog and keeps both the session and the
        // cart.
        dialogWith(R.id.button1).findViewById(R.id.button2).performClick();
        assertNull(dialogWith(R.id.button1));
        assertTrue(prefs().getBoolean("logged", false));
        assertEquals(1, new RadecAPI(activity, null).getCart().length());

        activity.findViewById(R.id.logoutButton).performClick();
        // Cleared so that the next started activity is the one launched by the sign-out.
        shadowOf(app).clearNextStartedActivities();
        dialogWith(R.id.button1).findViewById(R.id.button1).performClick();
        assertFalse(prefs().getBoolean("logged", false));
        assertNull(prefs().getString("name", null));
        assertEquals(0, new RadecAPI(activity, null).getCart().length());
        // A confirmed sign-out also resets the brand filter button to its label.
        assertEquals("Marca", brand.getText().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
