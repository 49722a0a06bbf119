package mx.galrilix.radec;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import mx.galrilix.radec.managers.BackManager;
import mx.galrilix.radec.managers.FilterManager;

/**
 * Runs the app under Robolectric against the API server of stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * The app's requests, sent when a test waits, once the main thread has done what it had to
     * do: on a device the network is always slower than that.
     */
    private static final Queue<Runnable> requests = new ConcurrentLinkedQueue<>();

    protected Application app;

    @Before
    public void startServer() throws Exception {
        requests.clear();
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        app = RuntimeEnvironment.getApplication();
        ApiServer.ensureRunning(app.getString(R.string.api_url));
        // The app's singletons outlive a test in the same sandbox.
        for (Class<?> single : new Class<?>[]{FilterManager.class, BackManager.class}) {
            Field instance = single.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void stopImages() {
        if (ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().destroy();
    }

    /** MainActivity as the launcher starts it, once its catalogue has loaded. */
    protected MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await("the sectors", () -> count(activity, R.id.category_gridview) > 0);
        return activity;
    }

    /** Signs in through RadecAPI.login, as the login dialog does. */
    protected void signIn(String user, String pass) throws InterruptedException {
        new RadecAPI(app, (type, response) -> { }).login(user, pass);
        await("the sign-in", () -> prefs().getBoolean("logged", false));
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("Radec Preferences", 0);
    }

    /** Taps the drawer entry at position and waits for the screen it opens. */
    protected static void drawer(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.navigation_drawer);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Rows in the adapter of the list or grid with that id, or -1 when it isn't shown. */
    protected static int count(Activity activity, int id) {
        AdapterView<?> view = (AdapterView<?>) activity.findViewById(id);
        return view == null || view.getAdapter() == null ? -1 : view.getAdapter().getCount();
    }

    protected static Object row(Activity activity, int id, int position) {
        return ((AdapterView<?>) activity.findViewById(id)).getAdapter().getItem(position);
    }

    /** The row at position, built by the adapter as the list builds it. */
    protected static View rowView(Activity activity, int id, int position) {
        AdapterView<?> view = (AdapterView<?>) activity.findViewById(id);
        return view.getAdapter().getView(position, null, view);
    }

    protected static Fragment screen(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Picks the item at index in the latest list dialog. */
    protected static void pick(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /** The showing dialog that holds the view with that id. */
    protected static Dialog dialogWith(int id) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(id) != null)
                return dialog;
        return null;
    }

    /** Text of the latest toast, plain or of the app's custom_toast. */
    protected static String toast() {
        if (ShadowToast.getLatestToast() == null)
            return null;
        View view = ShadowToast.getLatestToast().getView();
        return view != null ? text(view, R.id.toast_message) : ShadowToast.getTextOfLatestToast();
    }

    /** Idles the main looper until the condition holds, as the app's requests answer. */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Runnable request; (request = requests.poll()) != null; )
                request.run();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end) {
                for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                    System.out.println("THREAD " + e.getKey().getName());
                    for (StackTraceElement el : e.getValue()) System.out.println("    " + el);
                }
            }
            if (System.currentTimeMillis() > end)
                fail("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
