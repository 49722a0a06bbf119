/*
 * The start command's host: Robolectric stands in for the phone. It starts the API server of
 * this folder, launches MainActivity as the launcher would, waits until the first screen has
 * loaded from the server, prints what it shows and stops. Run by README.md's start command.
 */
package apiserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import mx.galrilix.radec.MainActivity;
import mx.galrilix.radec.R;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ApiServer.ensureRunning(RuntimeEnvironment.getApplication().getString(R.string.api_url));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        long end = System.currentTimeMillis() + 30000;
        GridView sectors = null;
        while ((sectors == null || sectors.getAdapter().getCount() == 0) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            sectors = (GridView) activity.findViewById(R.id.category_gridview);
        }
        if (sectors == null || sectors.getAdapter().getCount() == 0)
            throw new AssertionError("The catalogue did not load from " + activity.getString(R.string.api_url));

        StringBuilder screen = new StringBuilder("\n=== " + activity.getTitle() + " ===\nMenú:");
        Adapter drawer = ((ListView) activity.findViewById(R.id.navigation_drawer)).getAdapter();
        for (int i = 0; i < drawer.getCount(); i++)
            screen.append(i == 0 ? " " : ", ").append(drawer.getItem(i));
        screen.append("\nCatálogo:");
        for (int i = 0; i < sectors.getAdapter().getCount(); i++)
            screen.append(i == 0 ? " " : ", ").append(((JSONObject) sectors.getAdapter().getItem(i)).getString("name"));
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(R.id.attempt) != null)
                screen.append("\nDiálogo: ").append(((TextView) dialog.findViewById(R.id.attempt)).getText())
                        .append(" / ").append(((TextView) dialog.findViewById(R.id.noLogin)).getText());
        System.out.println(screen.append("\n"));
    }
}
