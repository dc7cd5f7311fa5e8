/*
 * This project's replacement for the Scup SDK class of the same name, which no registry serves.
 * Written from its caller, ScupDialog.getBitmapId_SPI; the encoding is this project's own.
 */
package com.samsung.android.sdk.cup;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Lossless encoding of a bitmap for the device: little-endian ints, the width, the height, then
 * every pixel as ARGB, row by row. A 2x1 bitmap gives 16 bytes.
 */
public class ScupSpiCodec {
    /**
     * Returns null when there is no bitmap or it has been recycled. The lossless encoding has no
     * use for the level.
     */
    public static byte[] encode(Bitmap bitmap, int level) {
        if (bitmap == null || bitmap.isRecycled())
            return null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        ByteBuffer buffer = ByteBuffer.allocate(8 + 4 * pixels.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(width).putInt(height);
        buffer.asIntBuffer().put(pixels);
        return buffer.array();
    }
}
