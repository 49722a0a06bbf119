/*
 * Shows a short custom toast with the given message near the top of the screen, then cancels it
 * three seconds later.
 */
package mx.galrilix.radec.services;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import mx.galrilix.radec.R;

public class ToastService {

    private Context mContext;

    public ToastService(Context context){
        mContext = context;
    }

    public void sendToast(String message){

        View layout = LayoutInflater.from(mContext).inflate(R.layout.custom_toast, null);
        final Toast customToast = new Toast(mContext);
        TextView messageTextView = (TextView) layout.findViewById(R.id.toast_message);
        messageTextView.setText(message);
        customToast.setView(layout);
        // Centered horizontally and offset 150 pixels down from the top edge.
        customToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 150);
        customToast.setDuration(Toast.LENGTH_SHORT);
        customToast.show();
        // The Handler binds to the calling thread's Looper, so sendToast must run on a Looper
        // thread such as the main thread; the posted runnable cancels the toast 3000 ms after it
        // is shown.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                customToast.cancel();
            }
        };
        handler.postDelayed(runnable, 3000);
    }
}
