package ui;

import android.app.Activity;
import android.app.ProgressDialog;

import com.tc.cm.R;

/**
 * The screens' modal "loading" dialog. A null message shows the default loading text.
 */
public class DialogHelper {

    private final Activity activity;
    private final ProgressDialog dialog;

    public DialogHelper(Activity activity) {
        this.activity = activity;
        this.dialog = new ProgressDialog(activity);
        this.dialog.setCancelable(false);
    }

    public void setMessage(String message) {
        dialog.setMessage(message != null ? message : activity.getString(R.string.dialog_loading));
    }

    public void show() {
        if (!activity.isFinishing()) dialog.show();
    }

    public void dismiss() {
        if (dialog.isShowing()) dialog.dismiss();
    }
}
