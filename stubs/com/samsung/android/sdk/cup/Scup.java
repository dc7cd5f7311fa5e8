/*
 * This project's replacement for the Scup SDK class of the same name, which no registry serves.
 * Written from its callers: Common.LaunchFitApp and the ScupDialog constructor.
 */
package com.samsung.android.sdk.cup;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Entry point of the SDK: it must be initialized before the first ScupDialog is made.
 */
public class Scup {
    private static boolean sInitialized = false;

    /**
     * The only device here is the stand-in that ScupCommunicatorFactory links to, and it supports
     * Scup, so this never throws.
     */
    public void initialize(Context context) throws SsdkUnsupportedException {
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
