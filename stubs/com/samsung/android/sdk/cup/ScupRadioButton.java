/*
 * This project's replacement for the Scup SDK class of the same name, which no registry serves.
 * Only what its one caller, ScupDialog.deselectRadioButton, uses; the app makes no radio button.
 */
package com.samsung.android.sdk.cup;

/**
 * A radio button of a group: checking one unchecks the others of its group in the same dialog.
 */
public abstract class ScupRadioButton extends ScupWidgetBase {
    private static final byte FUNC_SET_CHECKED = (byte) 16;

    private final int mGroupId;
    private boolean mChecked = false;

    ScupRadioButton(ScupDialog parent, int classId, int groupId) {
        super(parent, classId);
        mGroupId = groupId;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public boolean isChecked() {
        return mChecked;
    }

    void setUnchecked() {
        mChecked = false;
        final ScupCommunicator communicator = this.getCommunicator();
        if (communicator != null) {
            communicator.packCommand(this.getDialogId(), this.getId(), getClassId(), FUNC_SET_CHECKED);
            communicator.packByteParam((byte) 0, false);
            communicator.send();
        }
    }
}
