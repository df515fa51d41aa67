/*
 * Shows a two-button alert, built from string resources, that the user can't dismiss any other
 * way, and passes the chosen button to the Consumer stored in onResult.
 */
package base.lib.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.evlaza.sdk.R;

import io.reactivex.functions.Consumer;

import timber.log.Timber;

// Asks the user to accept the privacy policy and user agreement: Agree hands 1 to onResult, Disagree 0.
public class ComplianceDialog extends DialogFragment {
    /**
     * Set by the caller before the dialog shows; if left null, accept throws a
     * NullPointerException that result catches and logs.
     */
    public Consumer<Integer> onResult;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.compliance_title)
                .setMessage(R.string.compliance_message)
                .setPositiveButton(R.string.compliance_agree, (dialog, which) -> result(1))
                .setNegativeButton(R.string.compliance_disagree, (dialog, which) -> result(0))
                .create();
    }

    private void result(int value) {
        try {
            onResult.accept(value);
        } catch (Exception e) {
            Timber.e(e, "compliance result failed");
        }
    }
}
