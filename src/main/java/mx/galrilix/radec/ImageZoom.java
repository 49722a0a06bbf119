package mx.galrilix.radec;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows one image large. The URL is handed over through setImage before the activity starts;
 * tapping the image or Back closes it.
 */
public class ImageZoom extends Activity {

    private static String mImage;

    public static void setImage(String image) {
        mImage = image;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView image = new ImageView(this);
        image.setBackgroundColor(Color.BLACK);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(image);

        ImageLoader.getInstance().displayImage(mImage, image);
    }
}
