/*
 * Modal prompt asking the user to connect to the internet, which reports the user's choice to its
 * host activity. onAttach binds the host as the listener. The two buttons report accept or cancel,
 * and releasing the back key also reports cancel.
 */
package com.rendalin.rendalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

public class RequireInternetDialog extends DialogFragment
{
    public interface RequireInternetListener
    {
        void onInternetRequestAccept();
        void onInternetRequestCancel();
    }

    /**
     * Set in onAttach. The button and key callbacks assume it is non-null.
     */
    private RequireInternetListener listener;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Verify the Activity implemented the interface
        try
        {
            // A host that does not implement the interface fails at attach time with a message
            // naming it, rather than later on a button press.
            listener = (RequireInternetListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement RequireInternetListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder
            .setMessage(R.string.request_connect_internet)
            .setPositiveButton(R.string.request_internet_accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    listener.onInternetRequestAccept();
                }
            })
            .setNegativeButton(R.string.request_internet_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    listener.onInternetRequestCancel();
                }
            })
            .setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    // Only the key release is matched, so one back press triggers one cancel
                    // callback even though both down and up events arrive. Returning false leaves
                    // the key to the dialog's default handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                    {
                        listener.onInternetRequestCancel();
                    }
                    return false;
                }
            });


        Dialog d = builder.create();
        // Touches outside the dialog do not close it.
        d.setCanceledOnTouchOutside(false);
        d.setCancelable(false);
        return d;
    }
}
