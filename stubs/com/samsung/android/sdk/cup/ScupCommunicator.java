/*
 * Stand-in for the link to the wrist device: the Scup service on the phone and the device behind
 * it are not here. This project's own code, written from the calls in ScupDialog,
 * ScupThumbnailListBox and the stubs/ widgets, and from the packet form that ScupDialog reads.
 * It is the one plain device that ScupCommunicatorFactory hands out, so that the app's dialogs
 * run as on a watch; nothing here reaches a real device.
 */
package com.samsung.android.sdk.cup;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Packets, both ways, are little-endian: a 4-byte target id (a dialog's or a widget's), a class
 * byte and a function byte, then each parameter as a type byte and its value. A string is a 2-byte
 * length and 2 bytes a char.
 */
public class ScupCommunicator {
    private static final byte TYPE_VOID = 0;
    private static final byte TYPE_BYTE = 1;
    private static final byte TYPE_SHORT = 2;
    private static final byte TYPE_INT = 3;
    private static final byte TYPE_INT_ARRAY = 4;
    private static final byte TYPE_FLOAT = 5;
    private static final byte TYPE_BYTE_ARRAY = 6;
    private static final byte TYPE_STRING = 7;
    private static final byte TYPE_BITMAP = 8;
    private static final byte TYPE_BITMAP_ARRAY = 9;

    // The dialog commands that the device answers, and the one it sends to ask for an image.
    private static final int DIALOG_CLASS_ID = 2;
    private static final int FUNC_ADD_DIALOG = 0x0;
    private static final int FUNC_SEND_BITMAP_HEADER = 0x24;
    private static final int RECV_UPDATE_IMAGE = 0xb;

    // The one device: 432x128 pixels at 244 dots per inch.
    private static final int VERSION_CODE = 2;
    private static final int WIDTH_PIXEL = 432;
    private static final int HEIGHT_PIXEL = 128;
    private static final int DPI = 244;

    public interface OnCommandListener {
        public int onBind();

        public int onConnect();

        public int onDisconnect();

        /**
         * A packet from the device, read from cursor; returns the cursor past what was read.
         */
        public int onCommand(byte[] packet, int cursor);

        public int onControlCommand(int controlCommand, byte[] packet, int cursor);
    }

    private OnCommandListener mListener = null;
    private boolean mBinded = false;
    private final ByteBuffer mPacket = ByteBuffer.allocate(64 * 1024).order(ByteOrder.LITTLE_ENDIAN);
    private int mPacketDialogId;
    /**
     * The bitmap ids named by the packet being built.
     */
    private final List<Integer> mPacketBitmapIds = new ArrayList<Integer>();
    /**
     * Every packet sent to the device, in order.
     */
    private final List<byte[]> mSentPackets = new ArrayList<byte[]>();
    /**
     * The ids of the images the device has received.
     */
    private final Set<Integer> mImages = new HashSet<Integer>();

    ScupCommunicator() {
    }

    public void setOnCommandListener(OnCommandListener listener) {
        mListener = listener;
    }

    /**
     * Binds to the device at once and tells the listener.
     */
    public void connect(String address) {
        mBinded = true;
        if (mListener != null)
            mListener.onBind();
    }

    public boolean isBinded() {
        return mBinded;
    }

    /**
     * The device forgets its images with the link.
     */
    public void disconnect() {
        mBinded = false;
        mImages.clear();
        if (mListener != null)
            mListener.onDisconnect();
    }

    /**
     * WIDTH and HEIGHT are in points, 72 to the inch; an unknown feature is empty.
     */
    public String getRemoteDeviceFeature(String feature) {
        switch (feature) {
            case "VERSIONCODE":
                return String.valueOf(VERSION_CODE);
            case "WIDTH":
                return String.valueOf(WIDTH_PIXEL * 72f / DPI);
            case "HEIGHT":
                return String.valueOf(HEIGHT_PIXEL * 72f / DPI);
            case "DPI":
                return String.valueOf(DPI);
            case "WIDTHPIXEL":
                return String.valueOf(WIDTH_PIXEL);
            case "HEIGHTPIXEL":
                return String.valueOf(HEIGHT_PIXEL);
            default:
                return "";
        }
    }

    /**
     * Starts a packet. The dialog id goes in no byte: the device keeps it to know whom to ask for
     * the images that the packet names.
     */
    public void packCommand(int dialogId, int targetId, int classId, int functionId) {
        mPacket.clear();
        mPacketBitmapIds.clear();
        mPacketDialogId = dialogId;
        mPacket.putInt(targetId).put((byte) classId).put((byte) functionId);
    }

    // In each pack method below, more says whether other parameters follow; the packet's length
    // tells where it ends, so it is not sent.

    public void packVoidParam() {
        mPacket.put(TYPE_VOID);
    }

    public void packByteParam(byte value, boolean more) {
        mPacket.put(TYPE_BYTE).put(value);
    }

    public void packShortParam(short value, boolean more) {
        mPacket.put(TYPE_SHORT).putShort(value);
    }

    public void packIntParam(int value, boolean more) {
        mPacket.put(TYPE_INT).putInt(value);
    }

    public void packFloatParam(float value, boolean more) {
        mPacket.put(TYPE_FLOAT).putFloat(value);
    }

    public void packStringParam(String value, boolean more) {
        mPacket.put(TYPE_STRING).putShort((short) value.length());
        for (int i = 0; i < value.length(); i++)
            mPacket.putChar(value.charAt(i));
    }

    public void packIntArrayParam(int[] values, boolean more) {
        mPacket.put(TYPE_INT_ARRAY).putInt(values.length);
        for (int value : values)
            mPacket.putInt(value);
    }

    public void packByteArrayParam(byte[] buffer, int offset, int size) {
        mPacket.put(TYPE_BYTE_ARRAY).putInt(size).put(buffer, offset, size);
    }

    /**
     * The image goes by its id alone (0 for none).
     */
    public void packBitmapParam(long id, Bitmap bitmap, boolean more) {
        mPacket.put(TYPE_BITMAP).putInt((int) id);
        mPacketBitmapIds.add((int) id);
    }

    public void packBitmapArrayParam(int[] ids, Bitmap[] bitmaps, boolean more) {
        mPacket.put(TYPE_BITMAP_ARRAY).putInt(ids.length);
        for (int id : ids) {
            mPacket.putInt(id);
            mPacketBitmapIds.add(id);
        }
    }

    /**
     * Hands the packet to the device, which keeps it and answers it. Returns the packet's length,
     * or -1 when the link is not bound.
     */
    public int send() {
        if (!mBinded)
            return -1;
        byte[] packet = Arrays.copyOf(mPacket.array(), mPacket.position());
        int dialogId = mPacketDialogId;
        List<Integer> bitmapIds = new ArrayList<Integer>(mPacketBitmapIds);
        mSentPackets.add(packet);

        ByteBuffer sent = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        final int target = sent.getInt(0);
        if (packet[4] == DIALOG_CLASS_ID && packet[5] == FUNC_ADD_DIALOG) {
            // The dialog is created on the device: it is told so once its constructor is done.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (ScupDialog dialog : ScupDialog.getDialogArray(false)) {
                        if (dialog.getId() == target)
                            dialog.onCreate();
                    }
                }
            });
        } else if (packet[4] == DIALOG_CLASS_ID && packet[5] == FUNC_SEND_BITMAP_HEADER) {
            mImages.add(sent.getInt(7));
        }

        // An image the device lacks is asked for from the dialog, which uploads it at once.
        for (int id : bitmapIds) {
            if (id != 0 && !mImages.contains(id)) {
                ByteBuffer ask = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);
                ask.putInt(dialogId).put((byte) DIALOG_CLASS_ID).put((byte) RECV_UPDATE_IMAGE);
                ask.put(TYPE_INT).putInt(id);
                sendFromDevice(ask.array());
            }
        }
        return packet.length;
    }

    /**
     * Every packet sent to the device so far, in order; a caller may read or clear it.
     */
    public List<byte[]> getSentPackets() {
        return mSentPackets;
    }

    /**
     * Takes a packet as an event of the device (a tap, back) and hands it to the listener.
     * Returns the listener's cursor, or -1 when the link is not bound.
     */
    public int sendFromDevice(byte[] packet) {
        if (!mBinded || mListener == null)
            return -1;
        return mListener.onCommand(packet, 0);
    }

    public static int unpackDataType(ByteBuffer buffer, int cursor) {
        return buffer.get(cursor);
    }

    public static byte unpackByteParam(ByteBuffer buffer, int cursor) {
        return buffer.get(cursor);
    }

    public static int unpackIntParam(ByteBuffer buffer, int cursor) {
        return buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(cursor);
    }

    public static float unpackFloatParam(ByteBuffer buffer, int cursor) {
        return buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat(cursor);
    }

    /**
     * Reads the string at cursor, which stands 2 bytes a char plus 2 in the packet.
     */
    public static String unpackStringParam(ByteBuffer buffer, int cursor) {
        ByteBuffer b = buffer.order(ByteOrder.LITTLE_ENDIAN);
        char[] chars = new char[b.getShort(cursor)];
        for (int i = 0; i < chars.length; i++)
            chars[i] = b.getChar(cursor + 2 + 2 * i);
        return new String(chars);
    }
}
