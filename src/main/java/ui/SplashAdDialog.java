package ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.tc.cm.R;

/**
 * The privacy-consent dialog the launch screen shows until the user agrees. It cannot be cancelled:
 * only its two buttons close it, through the listeners the screen sets.
 */
public class SplashAdDialog {

    private final AlertDialog dialog;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    public SplashAdDialog(Activity activity) {
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_message)
                .setPositiveButton(R.string.consent_agree, null)
                .setNegativeButton(R.string.consent_disagree, null)
                .setCancelable(false)
                .create();
    }

    public void setPositiveClickListener(View.OnClickListener listener) {
        positiveListener = listener;
    }

    public void setNegativeClickListener(View.OnClickListener listener) {
        negativeListener = listener;
    }

    public void show() {
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(positiveListener);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(negativeListener);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
