package mx.galrilix.radec;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import mx.galrilix.radec.services.RadecService;
import mx.galrilix.radec.services.RadecServiceHandler;

/**
 * The sign-in step: a dialog with user and password that sends them to the login endpoint. On
 * the first start it also offers to go on without an account.
 */
public class LoginManager implements RadecServiceHandler {

    private Context mContext;
    private RadecAPI api;
    private Dialog dialog;
    private Button attempt;
    private Button noLogin;
    private Button cancel;
    private TextView error;
    private EditText user;
    private EditText pass;

    public LoginManager(Context mContext) {

        this.mContext = mContext;
        api = new RadecAPI(mContext, this);

        dialog = new Dialog(this.mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.login_dialog);

        attempt = (Button) dialog.findViewById(R.id.attempt);
        noLogin = (Button) dialog.findViewById(R.id.noLogin);
        cancel = (Button) dialog.findViewById(R.id.cancel);
        error = (TextView) dialog.findViewById(R.id.error);
        user = (EditText) dialog.findViewById(R.id.user);
        pass = (EditText) dialog.findViewById(R.id.pass);

        attempt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                error.setText("");
                api.login(user.getText().toString(), pass.getText().toString());
            }
        });

        // Stores the unsigned price keys through AcountlessService.
        noLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                api.acountless();
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Runs on every start. Without a stored session ("first" unset) the dialog also offers to go
     * on without an account, and it can't be closed otherwise.
     */
    public void welcome() {
        if (!mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE).getBoolean("first", false))
            show(false, true);
    }

    /**
     * From the menu: the dialog, which may be closed.
     */
    public void attemptLigth() {
        show(true, false);
    }

    /**
     * Shows the dialog only when nobody is signed in.
     */
    public void attempt(boolean cancelable) {
        if (!api.isLogged())
            show(cancelable, false);
    }

    private void show(boolean cancelable, boolean acountless) {
        dialog.setCancelable(cancelable);
        cancel.setVisibility(cancelable ? View.VISIBLE : View.GONE);
        noLogin.setVisibility(acountless ? View.VISIBLE : View.GONE);
        error.setText("");
        dialog.show();
    }

    @Override
    public void handleService(int type, Object response) {
        switch (type) {
            // LoginService has stored the profile and relaunches the app.
            case RadecService.LOGIN:
                dialog.dismiss();
                break;
            case RadecService.ERROR:
                error.setText("Usuario o contraseña incorrectos");
                break;
        }
    }
}
