/*
 * This project's replacement for the Scup SDK class of the same name, which no registry serves.
 * Written from its callers: ScupDialog, ScupThumbnailListBox, ScupButton and MenuDialog.
 */
package com.samsung.android.sdk.cup;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Base of the widgets of a ScupDialog. A widget registers with its dialog when made, and sends its
 * commands to the device with its own id as the target and its class id.
 */
public abstract class ScupWidgetBase {
    private static final byte FUNC_SHOW = 1;
    private static final byte FUNC_SET_BACKGROUND_COLOR = 2;
    private static final byte FUNC_SET_HEIGHT = 3;

    /**
     * Null once the widget is destroyed or its dialog has gone; the widget then sends nothing.
     */
    private ScupDialog mParent;
    private final int mClassId;
    private final int mId;
    private final int mDialogId;
    private int mBackgroundColor = 0;
    /**
     * Negative until setHeight is called.
     */
    private float mHeight = -1;
    private boolean mShown = false;

    ScupWidgetBase(ScupDialog parent, int classId) {
        mParent = parent;
        mClassId = classId;
        mId = parent.getNewWidgetId();
        mDialogId = parent.getId();
        parent.addWidget(this);
    }

    public int getId() {
        return mId;
    }

    int getDialogId() {
        return mDialogId;
    }

    ScupCommunicator getCommunicator() {
        return mParent == null ? null : mParent.getCommunicator();
    }

    int getDeviceVersionCode() {
        return mParent.getDeviceVersionCode();
    }

    long getBitmapId(Bitmap bitmap) {
        return mParent.getBitmapId(bitmap);
    }

    Bitmap getBitmap(int resourceId) {
        return mParent.getBitmap(resourceId);
    }

    void setBackgroundColorValue(int color) {
        mBackgroundColor = color;
        ScupCommunicator com = getCommunicator();
        if (com != null) {
            com.packCommand(mDialogId, mId, mClassId, FUNC_SET_BACKGROUND_COLOR);
            com.packIntParam(color, false);
            com.send();
        }
    }

    abstract int getClassId();

    /**
     * Reads one event of the device for this widget from offset and returns the offset past it.
     */
    abstract int onCommand(int instanceId, int classId, int functionId, ByteBuffer param, int offset);

    /**
     * The device has lost its state: the widget is added to the dialog again, with what it had.
     */
    void onRecovery() {
        mParent.addWidget(this);
        setBackgroundColorValue(mBackgroundColor);
        updatePercentValue();
        if (mShown)
            show();
    }

    /**
     * Sends the height again, as ScupDialog asks when the room of its widgets changes.
     */
    void updatePercentValue() {
        if (mHeight >= 0)
            setHeight(mHeight);
    }

    /**
     * Called by the dialog when it is destroyed: the device has dropped the widget with it.
     */
    void detachFromDialog() {
        mParent = null;
    }

    /**
     * Removes the widget from its dialog. Once the dialog is destroyed the device has dropped it
     * already, so nothing is sent.
     */
    public void destroy() {
        if (mParent != null && !mParent.isDestroyed())
            mParent.removeWidget(this);
        mParent = null;
    }

    public void show() {
        mShown = true;
        ScupCommunicator com = getCommunicator();
        if (com != null) {
            com.packCommand(mDialogId, mId, mClassId, FUNC_SHOW);
            com.packVoidParam();
            com.send();
        }
    }

    public void setHeight(float height) {
        mHeight = height;
        ScupCommunicator com = getCommunicator();
        if (com != null) {
            com.packCommand(mDialogId, mId, mClassId, FUNC_SET_HEIGHT);
            com.packFloatParam(height, false);
            com.send();
        }
    }
}
