package com.samsung.android.sdk.cup;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * A Scup widget showing a list box of thumbnail items. This class creates a new widget instance.<br/><br/>
 */
public class ScupThumbnailListBox extends ScupWidgetBase {
    /**
     * Sent with every outgoing command and compared against the class id of each incoming command
     * in onCommand.
     */
    static final int CLASS_ID = 7;

    private static final byte FUNC_ADD_ITEM               = (byte) 16;
    private static final byte FUNC_CHANGE_ITEM            = (byte) 17;
    private static final byte FUNC_REMOVE_ITEM            = (byte) 18;
    private static final byte FUNC_REMOVE_ITEM_ALL        = (byte) 19;
    private static final byte FUNC_SHOW_SCROLL_BAR        = (byte) 20;
    private static final byte FUNC_SET_THUMBNAIL_LISTENER = (byte) 21;
    private static final byte FUNC_SET_FOCUS_ITEM         = (byte) 22;
    private static final byte FUNC_SET_FOCUS_BORDER_COLOR = (byte) 23;
    private static final byte FUNC_SET_FOCUS_BORDER_WIDTH = (byte) 24;

    /**
     * Function id of incoming click events, handled in onCommand.
     */
    private static final byte RECV_THUMBNAIL_LISTENER = (byte) 2;

    private static final String TAG = ScupThumbnailListBox.class.getSimpleName();

    private static class ItemData {
        int    id;
        Bitmap item;
    };

    public interface ClickListener {
		/**
		 * Called when an item is clicked.</br>
		 * 
		 * @param thumbnailListBox The thumbnail list box.
		 * @param itemId The item id.
		 * 
		 */
        public void onClick(ScupThumbnailListBox thumbnailListBox, int itemId);
    }

    private ClickListener mListener  = null;

    private int                  mFocusBorderColor = 0;
    private int                  mCurrentFocusId   = 0;
    /**
     * Local copy of every item, kept so onRecovery can send all of them to the device again.
     */
    private final ArrayList<ItemData> mItemDataList     = new ArrayList<ItemData>();

    /**
     * A constant which is a maximum item count.
     */
    public static final int ITEM_MAX = 128;

    /**
     * The "no focus" value depends on the device version: 0 up to version 1, -1 after it. On
     * version 1 or lower the border color is also sent at once.
     */
    public ScupThumbnailListBox(ScupDialog parent) {
        super(parent, CLASS_ID);

        super.setBackgroundColorValue(0);

        if (this.getDeviceVersionCode() <= 1) {
            setFocusBorderColor(mFocusBorderColor, true);
            mCurrentFocusId = 0;
        } else {
            mCurrentFocusId = -1;
        }
    }

    /**
     * Adds a new item to the list box.<br/><br/>
     * 
     * When reinitializing, an item whose id already exists is sent again instead of being rejected.
     * @param id A user defined unique id of item.
     * @param item A Bitmap object of item.
     * @throws IllegalArgumentException If id is negative or already exists, or if item is null, or
     *            if the total item count is over ITEM_MAX
     */
    private void addItem(int id, Bitmap item, boolean reinitializing) {
        // Once 128 items are stored any further add fails whatever its id; recovery only sends
        // the stored items again.
        if (!reinitializing && mItemDataList.size() >= ITEM_MAX)
            throw new IllegalArgumentException("total item count can not be over than " + ITEM_MAX);

        if (item == null)
            throw new IllegalArgumentException("The bitmap image is null.");

        if (id < 0)
            throw new IllegalArgumentException("id can not be negative");

        boolean idExists = false;
        for (int i = 0; i < mItemDataList.size(); i++) {
            ItemData itemData = mItemDataList.get(i);
            if (itemData != null && id == itemData.id) {
                idExists = true;
                break;
            }
        }

        // A repeated id is an error only outside recovery. During recovery the stored item is sent
        // again without being added to the list a second time.
        if (!reinitializing && idExists)
            throw new IllegalArgumentException("The Duplicated item ID");

        if (!idExists) {
            final ItemData newItem = new ItemData();
            newItem.id = id;
            newItem.item = item;
            mItemDataList.add(newItem);
        }

        final long bitmapId = this.getBitmapId(item);
        
        final ScupCommunicator communicator = this.getCommunicator();
        if (communicator != null) {
            communicator.packCommand(this.getDialogId(), this.getId(), CLASS_ID, FUNC_ADD_ITEM);
            communicator.packIntParam(id, true);
            communicator.packBitmapParam(bitmapId, item, false);
            communicator.send();
        }
    }

    private void setFocusBorderColor(int color, boolean reinitializing) {
        // An unchanged color is not sent again, except during recovery, which must restate it to
        // the device.
        if (mFocusBorderColor == color && !reinitializing)
            return;

        mFocusBorderColor = color;
        
        final ScupCommunicator communicator = this.getCommunicator();
        if (communicator != null) {
            communicator.packCommand(this.getDialogId(), this.getId(), CLASS_ID, FUNC_SET_FOCUS_BORDER_COLOR);
            communicator.packIntParam(color, false);
            communicator.send();
        }
    }

    private void setFocusItem(int id, boolean reinitializing) {
        boolean found = false;
        // The id must be in the local list, even during recovery, or the call throws.
        for (int i = 0; i < mItemDataList.size(); i++) {
            ItemData itemData = mItemDataList.get(i);
            if (itemData != null && itemData.id == id) {
                found = true;
            }
        }

        if (!found)
            throw new IllegalArgumentException("id is invalid");

        // Focusing the already focused item sends nothing, except during recovery.
        if (!reinitializing && id == this.getFocusItem())
            return;

        mCurrentFocusId = id;

        final ScupCommunicator communicator = this.getCommunicator();
        if (communicator != null) {
            communicator.packCommand(this.getDialogId(), this.getId(), CLASS_ID, FUNC_SET_FOCUS_ITEM);
            communicator.packIntParam(id, false);
            communicator.send();
        }
    }

    /**
     * Adds a new item to the list box.<br/><br/>
     * 
     * @param id A user defined unique id of item.
     * @param resourceId A resource id of item.
     * @throws IllegalArgumentException If id is negative or already exists, or if item is null, or
     *            if the total item count is over ITEM_MAX
     */
    public void addItem(int id, int resourceId) {
        Bitmap bmp = this.getBitmap(resourceId);

        this.addItem(id, bmp);
    }

    /**
     * Adds a new item to the list box.<br/><br/>
     * 
     * @param id A user defined unique id of item.
     * @param bitmap A Bitmap object of item.
     * @throws IllegalArgumentException If id is negative or already exists, or if item is null, or
     *            if the total item count is over ITEM_MAX
     */
    public void addItem(int id, Bitmap bitmap) {
        this.addItem(id, bitmap, false);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    int getClassId() {
        return CLASS_ID;
    }

    /**
     * Gets a color of focus border.
     * @see #setFocusBorderColor(int);
     * @return An integer value of color.
     */
    public int getFocusBorderColor() {
        return mFocusBorderColor;
    }

    /**
     * Gets a current focus item id.
     * @see #setFocusItem(int);
     * @return If this function returns -1, focus item is invalid, otherwise, return focus item id.
     */
    public int getFocusItem() {
        return mCurrentFocusId;
    }

    /**
     * Returns the offset just past the bytes consumed. When the class or instance does not match,
     * the offset comes back unchanged.
     */
    @Override
    int onCommand(int instanceId, int classId, int functionId, ByteBuffer param, int offset) {
        int len = offset;

        // classify instance
        if (classId != CLASS_ID) {
            Log.e(TAG, "Dispatch failed. classId = " + CLASS_ID + ", dispatch classId = " + classId);
            return len;
        } else if (instanceId != this.getId()) {
            Log.e(TAG, "Dispatch failed. instanceId = " + this.getId() + ", dispatch classId = "
                    + instanceId);
            return len;
        }

        // payload length
        len++;

        switch (functionId) {
        // Layout from offset o: handler int at o+1, data type at o+5, list size at o+6, item id at
        // o+8. A full click event ends at o+12.
        case RECV_THUMBNAIL_LISTENER: {
            // Handler is the listener's hashCode as registered by setClickListener.
            int pHandler = ScupCommunicator.unpackIntParam(param, len);
            len += 4;

            int dataType = ScupCommunicator.unpackDataType(param, len);
            // Only data type 1 is understood. Otherwise one byte is skipped and parsing stops.
            if (dataType != 1) {
                Log.e(TAG, "Command interpreter error. " + classId + ", " + functionId);
                ++len;
                break;
            }
            ++len;

            byte listSize = ScupCommunicator.unpackByteParam(param, len);
            // Advances 2 bytes past the list size byte, so the item id starts at o+8.
            len += 2;

            // Events whose handler does not match the current listener are dropped, including
            // events for a replaced listener.
            if (mListener != null && mListener.hashCode() == pHandler) {
                if (listSize == 0) {
                    // Focus is stored before the callback, so getFocusItem inside onClick returns
                    // the clicked id.
                    mCurrentFocusId = ScupCommunicator.unpackIntParam(param, len);
                    len += 4;
                    mListener.onClick(this, mCurrentFocusId);
                } else
                    Log.i(TAG,
                            "Thumb Listener : Id isn't equal. " + mListener.hashCode() + "/" + pHandler);
            }
            break;
        }
        }

        return len;
    }

    @Override
    void onRecovery() {
        // Restores the device state in this order: items, listener, focus, then border color.
        super.onRecovery();

        boolean reinitializing = true;
        for (int i = 0; i < mItemDataList.size(); i++) {
            ItemData itemData = mItemDataList.get(i);
            if (itemData != null)
                addItem(itemData.id, itemData.item, reinitializing);
        }

        this.setClickListener(mListener);
        
        // The "no focus" value for this device version. Focus is resent only when an item is
        // actually focused.
        int currentFocusId = 0;
        if (this.getDeviceVersionCode() > 1)
            currentFocusId = -1;

        if (mCurrentFocusId != currentFocusId)
            setFocusItem(mCurrentFocusId, reinitializing);

        setFocusBorderColor(mFocusBorderColor, reinitializing);
    }

    /**
     * Removes an item of receiving id from the list box.
     * @param id A user defined unique id of item.
     * @throws IllegalArgumentException If id is invalid
     */
    public void removeItem(int id) {
        boolean found = false;
        int index = -1;
        for (int i = 0; i < mItemDataList.size(); i++) {
            ItemData itemData = mItemDataList.get(i);
            if (itemData == null || id != itemData.id)
                continue;

            index = i;
            found = true;
            // Removing the focused item moves focus to the next item, wrapping to the first when
            // the last is removed. With ids [3,5,9], removing focused 9 focuses 3 and removing
            // focused 5 focuses 9. Only the local value changes here.
            if (id == mCurrentFocusId) {
                if (i == mItemDataList.size() - 1) {
                    // The only item is going away, so focus returns to the "no focus" value.
                    if (mItemDataList.size() == 1) {
                        if (this.getDeviceVersionCode() <= 1)
                            mCurrentFocusId = 0;
                        else
                            mCurrentFocusId = -1;
                    } else {
                        mCurrentFocusId = mItemDataList.get(0).id;
                    }
                } else {
                    mCurrentFocusId = mItemDataList.get(i + 1).id;
                }
            }

            break;
        }

        if (!found)
            throw new IllegalArgumentException("id is invalid");

        mItemDataList.remove(index);
        
        final ScupCommunicator communicator = this.getCommunicator();
        if (communicator != null) {
            communicator.packCommand(this.getDialogId(), this.getId(), CLASS_ID, FUNC_REMOVE_ITEM);
            communicator.packIntParam(id, false);
            communicator.send();
        }
    }

    /**
     * Removes all items from the list box.
     */
    public void removeItemAll() {
        mItemDataList.clear();

        // Same "no focus" value as in the constructor.
        if (this.getDeviceVersionCode() <= 1)
            mCurrentFocusId = 0;
        else
            mCurrentFocusId = -1;

        final ScupCommunicator communicator = this.getCommunicator();
        if (communicator != null) {
            communicator.packCommand(this.getDialogId(), this.getId(), CLASS_ID,
                    FUNC_REMOVE_ITEM_ALL);
            communicator.packVoidParam();
            communicator.send();
        }
    }

	/**
	 * Sets a click event listener.<br/><br/>
	 * 
	 * When listener is null, the listener has no effect.
	 * @param listener An instance of event listener.
	 */
    public void setClickListener(ClickListener listener) {
        mListener = listener;

        final ScupCommunicator communicator = this.getCommunicator();
        if (communicator != null) {
            communicator.packCommand(this.getDialogId(), this.getId(), CLASS_ID,
                    FUNC_SET_THUMBNAIL_LISTENER);
            // A cleared listener is sent as 0 in place of a hash code.
            if (listener != null)
                communicator.packIntParam(listener.hashCode(), false);
            else
                communicator.packIntParam(0, false);
            communicator.send();
        }
    }

    /**
     * Sets a color of focus border.
     * @param color A color value of focus border.
     * @see #getFocusBorderColor
     */
    public void setFocusBorderColor(int color) {
        setFocusBorderColor(color, false);
    }

	/**
	 * Sets the focused item.
	 * @param id A user defined a unique id of item.
	 * @throws IllegalArgumentException If id is invalid
	 * @see #getFocusItem
	 */
    public void setFocusItem(int id) {
        setFocusItem(id, false);
    }
}
