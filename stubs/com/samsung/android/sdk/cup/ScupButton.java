/*
 * This project's replacement for the Scup SDK class of the same name, which no registry serves.
 * Written from its caller, MenuDialog, and from ScupThumbnailListBox beside it.
 */
package com.samsung.android.sdk.cup;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * A button on the device showing an icon.
 */
public class ScupButton extends ScupWidgetBase {
    static final int CLASS_ID = 3;

    private static final byte FUNC_SET_ICON = (byte) 16;
    private static final byte FUNC_SET_MARGIN = (byte) 17;
    private static final byte FUNC_SET_BUTTON_LISTENER = (byte) 18;

    /**
     * Function id of incoming click events: an int parameter, the handler that setClickListener
     * sent.
     */
    private static final byte RECV_BUTTON_LISTENER = (byte) 2;

    public interface ClickListener {
        /**
         * Called when the button is clicked on the device.
         */
        public void onClick(ScupButton button);
    }

    private ClickListener mListener = null;
    private Bitmap mIcon = null;
    private float[] mMargin = null;

    public ScupButton(ScupDialog parent) {
        super(parent, CLASS_ID);
    }

    @Override
    int getClassId() {
        return CLASS_ID;
    }

    /**
     * The icon goes as a bitmap id; the device asks the dialog for the image when it lacks it.
     */
    public void setIcon(Bitmap icon) {
        mIcon = icon;
        final ScupCommunicator communicator = this.getCommunicator();
        if (communicator != null) {
            communicator.packCommand(this.getDialogId(), this.getId(), CLASS_ID, FUNC_SET_ICON);
            communicator.packBitmapParam(this.getBitmapId(icon), icon, false);
            communicator.send();
        }
    }

    public void setMargin(float top, float right, float bottom, float left) {
        mMargin = new float[] {top, right, bottom, left};
        final ScupCommunicator communicator = this.getCommunicator();
        if (communicator != null) {
            communicator.packCommand(this.getDialogId(), this.getId(), CLASS_ID, FUNC_SET_MARGIN);
            communicator.packFloatParam(top, true);
            communicator.packFloatParam(right, true);
            communicator.packFloatParam(bottom, true);
            communicator.packFloatParam(left, false);
            communicator.send();
        }
    }

    /**
     * The device echoes the listener's hashCode with each click; 0 clears the listener there.
     */
    public void setClickListener(ClickListener listener) {
        mListener = listener;
        final ScupCommunicator communicator = this.getCommunicator();
        if (communicator != null) {
            communicator.packCommand(this.getDialogId(), this.getId(), CLASS_ID, FUNC_SET_BUTTON_LISTENER);
            communicator.packIntParam(listener != null ? listener.hashCode() : 0, false);
            communicator.send();
        }
    }

    @Override
    int onCommand(int instanceId, int classId, int functionId, ByteBuffer param, int offset) {
        if (classId != CLASS_ID || instanceId != this.getId() || functionId != RECV_BUTTON_LISTENER)
            return offset;

        if (ScupCommunicator.unpackDataType(param, offset) != 3)
            return offset + 1;
        int handler = ScupCommunicator.unpackIntParam(param, offset + 1);

        // A click for a replaced or cleared listener is dropped.
        if (mListener != null && mListener.hashCode() == handler)
            mListener.onClick(this);
        return offset + 5;
    }

    @Override
    void onRecovery() {
        super.onRecovery();
        if (mIcon != null)
            setIcon(mIcon);
        if (mMargin != null)
            setMargin(mMargin[0], mMargin[1], mMargin[2], mMargin[3]);
        setClickListener(mListener);
    }
}
