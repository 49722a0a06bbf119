package mx.galrilix.radec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The signed-in customer's profile and its photo.
 */
public class ProfileTest extends AppTestCase {

    /** The gallery as the picker's result reaches the app: one picture, by its file. */
    public static class Gallery extends ContentProvider {
        /**
         * The test sets this before each pick; null makes every query return an empty cursor.
         */
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Ignores the URI, projection, selection and sort order, and always answers with the
            // one DATA column.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (picture != null)
                cursor.addRow(new Object[]{picture.getAbsolutePath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void showsTheCustomerAndStoresAPickedPhoto() throws Exception {
        signIn("taller.norte", "norte2024");
        MainActivity activity = start();
        drawer(activity, 6);
        View profile = screen(activity).getView();
        assertEquals("Taller Mecánico del Norte", text(profile, R.id.name));
        assertEquals("Dirección: Av. Constitución 450, Monterrey, Nuevo León", text(profile, R.id.address_c));
        assertEquals("Laura Gómez", text(profile, R.id.name_d));
        assertEquals("Saldo disponible", text(profile, R.id.balance_text));
        ViewGroup addresses = (ViewGroup) profile.findViewById(R.id.sucursales);
        // The customer has two stored addresses; the second row shows its city and branch.
        assertEquals(2, addresses.getChildCount());
        assertEquals("San Pedro Garza García, Nuevo León - Sucursal Valle", ((TextView) addresses.getChildAt(1)).getText().toString());

        // The picture is copied to a temporary file so that the path the provider returns points
        // to a real image.
        Gallery.picture = File.createTempFile("foto", ".png");
        Files.copy(new File("stubs/server/images/F04.png").toPath(), Gallery.picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Robolectric.setupContentProvider(Gallery.class, "media");
        profile.findViewById(R.id.profile_image).performClick();
        // Confirming the dialog leads to the ACTION_PICK intent.
        dialogWith(R.id.button1).findViewById(R.id.button1).performClick();
        // peek leaves the intent in place, and the same intent is reused for the second result
        // below.
        Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The returned URI is looked up through Gallery, and the file's path is stored as
        // profileImage.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals(Gallery.picture.getAbsolutePath(), prefs().getString("profileImage", null));

        // Reopening the profile loads the stored file into the photo as a BitmapDrawable.
        drawer(activity, 6);
        ImageView photo = (ImageView) screen(activity).getView().findViewById(R.id.profile_image);
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);

        // A picture that the gallery can't place in a file keeps no path.
        Gallery.picture = null;
        photo.performClick();
        dialogWith(R.id.button1).findViewById(R.id.button1).performClick();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        // With an empty cursor, profileImage reads null, so even the earlier path is no longer
        // kept.
        assertNull(prefs().getString("profileImage", null));
    }
}
