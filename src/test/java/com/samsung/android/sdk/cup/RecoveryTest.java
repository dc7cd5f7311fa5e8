/*
 * Checks that a dialog's onRecovery sends its title button and every list box item again. It does
 * this by counting the packets the communicator records after its record is cleared.
 */
package com.samsung.android.sdk.cup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Recovery, which the link runs for each created dialog when the watch has lost its state: the
 * dialog and its widgets send all they had again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecoveryTest {
    private ScupCommunicator device;
    private ScupDialog dialog;

    /**
     * The library is initialized before the communicator and dialog are made. Then the main looper
     * is drained so work posted during creation is done before the test body runs.
     */
    @Before
    public void createDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new Scup().initialize(app);
        device = ScupCommunicatorFactory.getCommunicator(app);
        dialog = new ScupDialog(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void finishDialog() {
        dialog.finish();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts recorded packets whose first four bytes, read little-endian, equal target and whose
     * bytes 4 and 5 equal classId and function. A packet starting with the dialog id, then 2, then
     * 0x15, counts once for sent(dialog.getId(), 2, 0x15).
     */
    private int sent(int target, int classId, int function) {
        int found = 0;
        for (byte[] p : device.getSentPackets())
            if (ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getInt(0) == target && p[4] == classId && p[5] == function)
                found++;
        return found;
    }

    @Test
    public void recoveryResendsTheTitleButtonAndAFullListBox() {
        Bitmap image = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        dialog.setTitleButton(image);
        ScupThumbnailListBox listBox = new ScupThumbnailListBox(dialog);
        for (int i = 0; i < ScupThumbnailListBox.ITEM_MAX; i++)
            listBox.addItem(i, image);
        // Clears everything setup sent, so the counts below see only what recovery sends.
        device.getSentPackets().clear();

        dialog.onRecovery();

        assertEquals(1, sent(dialog.getId(), 2, 0x15));
        assertEquals(ScupThumbnailListBox.ITEM_MAX, sent(listBox.getId(), 7, 16));
    }
}
