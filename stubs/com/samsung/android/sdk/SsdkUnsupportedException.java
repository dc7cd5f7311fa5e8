/*
 * This project's replacement for the Samsung SDK class of the same name, which no registry serves.
 * Written from its callers: Scup.initialize declares it, Common.LaunchFitApp shows its message.
 */
package com.samsung.android.sdk;

/**
 * Thrown when the Scup SDK can't run on this phone or with its device.
 */
public class SsdkUnsupportedException extends Exception {
}
