/*
 * Gathers the static helpers the activities call: a connectivity check through the system
 * ConnectivityManager, a spinner that blocks input, and message dialogs shown as DialogFragments
 * under a fixed tag. The context stored by SetContext is shared by every later CheckNetwork and
 * ShowErrorDialog call, so it must still be usable whenever those run.
 */
package com.rendalin.rendalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * Network check and the dialogs that the screens show. SetContext must be called before
 * CheckNetwork.
 */
public class Util {

    private static Context context;

    public static void SetContext(Context c) {
        context = c;
    }

    /**
     * True when the ConnectivityManager reports an active, connected network.
     */
    public static boolean CheckNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null info means there is no network at all, and a present one may still be connecting,
        // so both tests are needed for true.
        return info != null && info.isConnected();
    }

    /**
     * Shows a spinner that the user can't cancel; the caller dismisses it.
     */
    public static ProgressDialog ShowProgressDialog(Activity activity, String message) {
        ProgressDialog p = new ProgressDialog(activity);
        p.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        p.setMessage(message);
        p.setIndeterminate(true);
        p.setCanceledOnTouchOutside(false);
        p.setCancelable(false);
        p.show();
        return p;
    }

    public static void ShowMessageDialog(String message, FragmentManager fm) {
        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle();
        // The text travels in the arguments bundle under "message", so onCreateDialog can read it
        // back even after the fragment is recreated.
        args.putString("message", message);
        dialog.setArguments(args);
        // AppTest.waitForMessage looks the dialog up by this exact tag, so renaming it breaks the
        // tests.
        dialog.show(fm, "Message Dialog");
    }

    public static void ShowErrorDialog(FragmentManager fm) {
        // Reads the string resource through the shared context, so it too needs SetContext to have
        // run first.
        ShowMessageDialog(context.getResources().getString(R.string.error_general), fm);
    }

    /**
     * A message with an OK button that closes it.
     */
    public static class MessageDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(getArguments().getString("message"))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
