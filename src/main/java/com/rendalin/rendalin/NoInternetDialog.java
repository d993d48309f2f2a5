/*
 * Declares only the callback interface through which another check of the connection is requested.
 */
package com.rendalin.rendalin;

/**
 * Only its listener is used: PositionSelectActivity answers onInternetCheckRetry by checking the
 * connection again.
 */
public class NoInternetDialog {

    public interface NoInternetDialogListener {
        void onInternetCheckRetry();
    }
}
