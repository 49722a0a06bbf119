package mx.galrilix.radec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;

import mx.galrilix.radec.fragments.SectorsFragment;

public class StartTest extends AppTestCase {

    @Test
    public void opensOnTheCatalogueWithItsDrawer() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await("sectors", () -> activity.findViewById(R.id.category_gridview) != null
                && ((GridView) activity.findViewById(R.id.category_gridview)).getAdapter().getCount() > 0);
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertEquals(SectorsFragment.class, activity.getFragmentManager().findFragmentById(R.id.container).getClass());
        assertEquals(3, ((GridView) activity.findViewById(R.id.category_gridview)).getAdapter().getCount());
    }
}
