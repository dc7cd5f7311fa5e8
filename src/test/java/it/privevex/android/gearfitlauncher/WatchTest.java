/*
 * Drives the launcher's watch menus end to end under Robolectric. Each test puts shortcuts or
 * submenus into the top menu and opens the watch menu through Common. It then checks the packets
 * that the ScupCommunicator recorded, and feeds that communicator taps and back presses as device
 * packets. The communicator is one static object from ScupCommunicatorFactory, so its packet log
 * outlives a test, and open dialogs live in the static Common.mFitDialogs, newest last. Tasks
 * posted to the main looper, such as the onCreate that ScupCommunicator.send posts for each
 * add-dialog packet, wait for idle(), so a test idles after anything that opens or closes a
 * dialog.
 */
package it.privevex.android.gearfitlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.LinearLayout;

import com.samsung.android.sdk.cup.ScupCommunicator;
import com.samsung.android.sdk.cup.ScupCommunicatorFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * The watch jobs, run on the device stand-in: packets the app sends are read back from it, and the
 * watch's events are handed to it in the form ScupDialog and its widgets read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchTest {
    /**
     * DIALOG and BUTTON equal the class bytes that ScupCommunicator and ScupButton put at offset 4
     * of a packet; sent() matches all three against that byte.
     */
    private static final int DIALOG = 2, LIST_BOX = 7, BUTTON = 3;

    private Application app;
    private ScupCommunicator device;
    private GenericMenu top;

    @Before
    public void setUp() {
        DBHelper.instance = null;
        app = RuntimeEnvironment.getApplication();
        device = ScupCommunicatorFactory.getCommunicator(app);
        // The factory hands every test the same communicator, so without this the packets of an
        // earlier test would be counted too.
        device.getSentPackets().clear();
        Settings.load(app);
        top = GenericMenu.loadTopMenu(app);
    }

    @After
    public void closeWatch() {
        Common.closeFitApp();
        // Drains the main looper after closing, so no task left over from this test runs in the
        // next test's idle().
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A shortcut as an app's create-shortcut result gives it: top half red, bottom half blue. */
    private GenericShortcut addShortcut(GenericMenu menu, String name, String target) {
        // Rows 0 to 9 are red and rows 10 to 19 blue, so a rotation of the icon shows in where the
        // red half ends up.
        Bitmap icon = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 20; y++)
            for (int x = 0; x < 20; x++)
                icon.setPixel(x, y, y < 10 ? Color.RED : Color.BLUE);
        // The component class is target plus ".Main", for example org.example.maps.Main, which the
        // tap tests expect to see started.
        Intent result = new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent().setClassName(target, target + ".Main"))
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, icon).putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        GenericShortcut shortcut = GenericShortcut.CreateNew(app, result, menu.mId);
        menu.mActions.add(shortcut);
        return shortcut;
    }

    private MenuDialog launch() {
        Common.LaunchFitApp(app);
        idle();
        // The idle() before this runs the posted onCreate of the new dialog; the newest dialog is
        // the last one in mFitDialogs.
        return (MenuDialog) Common.mFitDialogs.get(Common.mFitDialogs.size() - 1);
    }

    private static ByteBuffer le(byte[] packet) {
        // wrap shares the array rather than copying it, so the helpers below write through the
        // buffer and return array() as the finished packet, in the device's little-endian order.
        return ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * A target of 0 matches every packet; otherwise the first 4 bytes must equal it. Byte 4 is the
     * class and byte 5 the function.
     */
    private List<byte[]> sent(int target, int classId, int function) {
        List<byte[]> found = new ArrayList<>();
        for (byte[] p : device.getSentPackets())
            if ((target == 0 || le(p).getInt(0) == target) && p[4] == classId && p[5] == function)
                found.add(p);
        return found;
    }

    /** The int that a packet carries as its first parameter. */
    private static int firstInt(byte[] packet) {
        // Offset 7 skips the 4-byte target, the class byte, the function byte and the parameter's
        // type byte.
        return le(packet).getInt(7);
    }

    /** A click of a button on the watch, echoing the handler the button's listener was sent with. */
    private void tapButton(int buttonId) {
        // The function-18 packet is ScupButton.setClickListener's, carrying the listener's
        // hashCode; ScupButton.onCommand calls the listener only when the echoed int equals it.
        // get(0) throws if no such packet was sent since the log was cleared.
        int handler = firstInt(sent(buttonId, BUTTON, 18).get(0));
        // 4 + 1 + 1 + 1 + 4 = 11 bytes: target, class, function 2, type byte 3 for an int, then
        // the handler, the layout ScupButton.onCommand reads.
        device.sendFromDevice(le(new byte[11]).putInt(buttonId).put((byte) BUTTON).put((byte) 2)
                .put((byte) 3).putInt(handler).array());
    }

    /** A tap on a list-box item, in the form ScupThumbnailListBox.onCommand reads. */
    private void tapListBox(int listBox, int handler, int item) {
        // The puts fill all 18 bytes (4 + 1 + 1 + 1 + 4 + 1 + 1 + 1 + 4); item is the entry's
        // position, so 1 picks the second entry added to the menu.
        device.sendFromDevice(le(new byte[18]).putInt(listBox).put((byte) LIST_BOX).put((byte) 2)
                .put((byte) 0).putInt(handler).put((byte) 1).put((byte) 0).put((byte) 0).putInt(item).array());
    }

    /** Back on the watch: ScupDialog's state event with the back listener's handler. */
    private void back(int dialogId, int handler) {
        // The puts fill all 13 bytes exactly; a handler other than the one the dialog sent is
        // ignored, as eventsForAnotherListenerAreDropped checks.
        device.sendFromDevice(le(new byte[13]).putInt(dialogId).put((byte) DIALOG).put((byte) 3)
                .put((byte) 3).putInt(handler).put((byte) 1).put((byte) 0).array());
    }

    @Test
    public void sendButtonOpensTopMenuOnWatch() {
        MenuDialog old = launch();
        int oldId = old.getId();
        addShortcut(top, "Maps", "org.example.maps");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout bottom = (LinearLayout) activity.mMenuTable.getChildAt(1);
        // Cleared after the launch and the activity setup, so the counts below see only what the
        // click sent.
        device.getSentPackets().clear();

        // Clicking the last view in the menu table's second row replaces the open dialog with a
        // new one showing the top menu, as the assertions below check.
        bottom.getChildAt(bottom.getChildCount() - 1).performClick();
        idle();

        assertEquals(1, Common.mFitDialogs.size());
        MenuDialog dialog = (MenuDialog) Common.mFitDialogs.get(0);
        assertNotEquals(old, dialog);
        assertEquals(1, sent(oldId, DIALOG, 1).size()); // old one removed
        assertEquals(top.mId, dialog.mCurrentMenu.mId);
        // Function 0 of the dialog class is ScupCommunicator's add-dialog packet, so exactly one
        // new dialog was created on the device.
        assertEquals(1, sent(dialog.getId(), DIALOG, 0).size());
        assertEquals(1, dialog.mButtons.size());

        // Sent again after the link to the watch dropped: the new menu is still made there.
        device.disconnect();
        bottom.getChildAt(bottom.getChildCount() - 1).performClick();
        idle();
        assertEquals(1, ((MenuDialog) Common.mFitDialogs.get(0)).mButtons.size());
    }

    /** The image the device got under this id: width, height, then the pixels. */
    private ByteBuffer uploaded(int imageId) {
        // Every function-0x25 packet for the id is appended in the order it was sent: the chunk's
        // byte count is the int at 17 and its bytes start at 21.
        ByteBuffer image = ByteBuffer.allocate(64 * 1024).order(ByteOrder.LITTLE_ENDIAN);
        for (byte[] p : sent(0, DIALOG, 0x25))
            if (le(p).getInt(7) == imageId)
                image.put(p, 21, le(p).getInt(17));
        // flip sets the limit to the bytes copied and the position to 0, so getInt(0) is the width
        // and getInt(4) the height, as ScupSpiCodec writes them.
        image.flip();
        return image;
    }

    private static String text(byte[] packet) {
        // A string parameter is a 2-byte length at offset 7 followed by 2 bytes a char, the layout
        // packStringParam writes; "Maps" takes 2 + 8 bytes.
        char[] chars = new char[le(packet).getShort(7)];
        for (int i = 0; i < chars.length; i++)
            chars[i] = le(packet).getChar(9 + 2 * i);
        return new String(chars);
    }

    @Test
    public void watchShowsOneRotatedButtonPerEntry() {
        addShortcut(top, "Maps", "org.example.maps");
        addShortcut(top, "Mail", "org.example.mail");
        Settings.mIconRotation = 90;

        MenuDialog dialog = launch();

        assertEquals(2, dialog.mButtons.size());
        // Function 1 is ScupWidgetBase.show, so each of the two buttons was shown once, and no
        // list-box function-16 packet went out.
        assertEquals(2, sent(0, BUTTON, 1).size());
        assertEquals(0, sent(0, LIST_BOX, 16).size());
        assertEquals(2, firstInt(sent(dialog.getId(), DIALOG, 0x35).get(0)));
        // The button's function-16 packet comes from setIcon, whose first int is the bitmap id the
        // image was uploaded under.
        ByteBuffer icon = uploaded(firstInt(sent(dialog.mButtons.get(0).getId(), BUTTON, 16).get(0)));
        // After the 8-byte width and height, pixel (x, y) of this 87-wide image lies at 8 + 4 *
        // (87 * y + x): row 40, column 5 is near the left edge, and column 80 is near the right.
        assertEquals(87, icon.getInt(0));
        assertEquals(87, icon.getInt(4));
        // Turned a quarter clockwise: the red top half is now on the right.
        assertEquals(Color.BLUE, icon.getInt(8 + 4 * (40 * 87 + 5)));
        assertEquals(Color.RED, icon.getInt(8 + 4 * (40 * 87 + 80)));
    }

    @Test
    public void watchShowsListBoxItemsWhenScrollDirectionIsZero() {
        addShortcut(top, "Maps", "org.example.maps");
        addShortcut(top, "Mail", "org.example.mail");
        Settings.mScrollDirection = 0;
        Settings.mCenterIcons = false;

        MenuDialog dialog = launch();

        // With scroll direction 0 the entries go to the list box: one function-16 packet for each
        // entry, the second of which carries 1 as its first int.
        List<byte[]> items = sent(dialog.mListBox.getId(), LIST_BOX, 16);
        assertEquals(2, items.size());
        assertEquals(1, firstInt(items.get(1)));
        assertEquals(1, sent(dialog.mListBox.getId(), LIST_BOX, 1).size());
        // Function 3 is ScupWidgetBase.setHeight, whose float sits at offset 7, where firstInt
        // reads an int.
        assertEquals(35f, le(sent(dialog.mListBox.getId(), LIST_BOX, 3).get(0)).getFloat(7), 0f);
        assertEquals(0, dialog.mButtons.size());
        // No buttons were made and no dialog packet 0x35 was sent, whereas with buttons its first
        // int was 2.
        assertEquals(0, sent(dialog.getId(), DIALOG, 0x35).size());
    }

    @Test
    public void tapOnShortcutStartsItsAppAndToastsOnWatch() {
        addShortcut(top, "Maps", "org.example.maps");
        MenuDialog dialog = launch();

        // sendFromDevice hands the packet straight to the listener, so the started activity can be
        // checked without idle().
        tapButton(dialog.mButtons.get(0).getId());

        assertEquals("org.example.maps.Main",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(5, sent(dialog.getId(), DIALOG, 0x3a).get(0)[7]);
        // The dialog's function-0x1e packet carries the tapped shortcut's name as its string
        // parameter.
        assertEquals("Maps", text(sent(dialog.getId(), DIALOG, 0x1e).get(0)));
    }

    @Test
    public void listBoxTapOnShortcutWithEmptyNameToastsEmpty() {
        addShortcut(top, "Maps", "org.example.maps");
        addShortcut(top, "", "org.example.mail");
        Settings.mScrollDirection = 0;
        MenuDialog dialog = launch();
        int listBox = dialog.mListBox.getId();
        // The list box's function-21 packet carries the handler that tapListBox must echo.
        int handler = firstInt(sent(listBox, LIST_BOX, 21).get(0));

        // Item 1 is the second shortcut, the one with the empty name.
        tapListBox(listBox, handler, 1);

        assertEquals("org.example.mail.Main",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // An empty name still goes out as a string parameter, with length 0 and no chars.
        assertEquals("", text(sent(dialog.getId(), DIALOG, 0x1e).get(0)));
    }

    @Test
    public void tapOnSubmenuOpensItOnTopAndItsTapsActOnItsEntries() {
        // Created before the Maps shortcut, the submenu becomes button 0 of the top dialog, which
        // the tap below opens.
        GenericMenu sub = GenericMenu.CreateNew(app, top.mId, "Games");
        addShortcut(top, "Maps", "org.example.maps");
        addShortcut(sub, "Chess", "org.example.chess");
        MenuDialog dialog = launch();

        tapButton(dialog.mButtons.get(0).getId());
        // Runs the posted onCreate of the child dialog before it is inspected.
        idle();

        assertEquals(2, Common.mFitDialogs.size());
        MenuDialog child = (MenuDialog) Common.mFitDialogs.get(1);
        assertEquals(sub.mId, child.mCurrentMenu.mId);
        assertEquals(1, child.mButtons.size());
        tapButton(child.mButtons.get(0).getId());
        assertEquals("org.example.chess.Main",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Chess", text(sent(child.getId(), DIALOG, 0x1e).get(0)));
        // The parent got no 0x1e packet, so the child's tap acted only on the child's entries.
        assertEquals(0, sent(dialog.getId(), DIALOG, 0x1e).size());
    }

    @Test
    public void backClosesOnlyTheTopDialog() {
        GenericMenu.CreateNew(app, top.mId, "Games");
        MenuDialog dialog = launch();
        tapButton(dialog.mButtons.get(0).getId());
        idle();
        MenuDialog child = (MenuDialog) Common.mFitDialogs.get(1);
        int childId = child.getId();
        // The dialog's function-0x29 packet carries the handler that back() must echo.
        int handler = firstInt(sent(childId, DIALOG, 0x29).get(0));

        back(childId, handler);

        assertEquals(1, Common.mFitDialogs.size());
        assertEquals(dialog, Common.mFitDialogs.get(0));
        // Only the child got a function-1 packet; the parent dialog stays on the device.
        assertEquals(1, sent(childId, DIALOG, 1).size());
        assertEquals(0, sent(dialog.getId(), DIALOG, 1).size());

        // Back on the last one closes it too, and with it the link to the watch.
        back(dialog.getId(), firstInt(sent(dialog.getId(), DIALOG, 0x29).get(0)));
        idle();
        assertEquals(0, Common.mFitDialogs.size());
        // isBinded turns false only in disconnect, so closing the last dialog dropped the link.
        assertFalse(device.isBinded());
    }

    @Test
    public void eventsForAnotherListenerAreDropped() {
        addShortcut(top, "Maps", "org.example.maps");
        Settings.mScrollDirection = 0;
        MenuDialog dialog = launch();
        int listBox = dialog.mListBox.getId();
        // Adding 1 makes a handler that cannot equal the list box's own; the same value is reused
        // for back, which the test expects to be ignored as well.
        int stale = firstInt(sent(listBox, LIST_BOX, 21).get(0)) + 1;

        tapListBox(listBox, stale, 0);
        back(dialog.getId(), stale);

        // Neither event acted: no activity started, the dialog is still open, and no function-1
        // packet went out for it.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(dialog, Common.mFitDialogs.get(0));
        assertEquals(0, sent(dialog.getId(), DIALOG, 1).size());
    }
}
