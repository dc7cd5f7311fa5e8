/*
 * Stand-in for the factory of the link to the wrist device, which is not here: it hands out the
 * one stand-in device of ScupCommunicator. This project's own code, written from ScupDialog's call.
 */
package com.samsung.android.sdk.cup;

import android.content.Context;

public class ScupCommunicatorFactory {
    private static ScupCommunicator sCommunicator = null;

    /**
     * The link to the one stand-in device, the same for every caller.
     */
    public static ScupCommunicator getCommunicator(Context context) {
        if (sCommunicator == null)
            sCommunicator = new ScupCommunicator();
        return sCommunicator;
    }
}
