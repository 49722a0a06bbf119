package mx.galrilix.radec;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import mx.galrilix.radec.managers.BackManager;
import mx.galrilix.radec.managers.FilterManager;

/**
 * Runs the app under Robolectric against the API server of stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Application app;

    @Before
    public void startServer() throws Exception {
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
        ImageLoader.getInstance().destroy();
    }

    /** Idles the main looper until the condition holds, as the app's requests answer. */
    protected void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
