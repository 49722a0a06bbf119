package mx.galrilix.radec.managers;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Keeps text, such as the cart, the favorites, the car filters and the sectors, in the app's
 * private files.
 */
public class FileManager {

    /**
     * Replaces the file's text; false when it could not be written.
     */
    public static boolean writeToFile(Context context, String fileName, String data) {
        try {
            OutputStreamWriter writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
            writer.write(data);
            writer.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The file's text, or null when it does not exist or cannot be read.
     */
    public static String readFromFile(Context context, String fileName) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
            reader.close();
            return text.toString();
        } catch (IOException e) {
            return null;
        }
    }
}
