/*
 * Exercises the rules under the screens directly on the app's classes. It covers image decoding
 * with sampling and EXIF turning, array label lookup, icon scaling on save, and sibling order
 * numbers. It also covers picked images read through a content provider, shortcut icons from
 * resources, launching with a fallback, settings defaults, the database upgrade and the
 * installed-app query.
 */
package it.privevex.android.gearfitlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules under the jobs, in the app's own classes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
    private Application app;

    @Before
    public void newDatabase() {
        DBHelper.instance = null;
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes a blank bitmap of the given size and format, at quality 90, into the cache dir.
     * MainActivityTest also uses it for picked images.
     */
    static File image(String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
        return file;
    }

    @Test
    public void iconFromFileIsSampledDownTurnedByExifOrNullWhenUnreadable() throws Exception {
        File photo = image("photo.jpg", 1000, 600, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // Marks the JPEG as turned by 90 degrees, so decoding must swap its width and height.
        exif.saveAttributes();

        // 1000x600 is sampled by 3 to 333x200, then turned.
        Bitmap icon = Common.getIconFromFile(photo.getPath(), 200);
        assertEquals(200, icon.getWidth());
        assertEquals(333, icon.getHeight());
        // An image already within the limit keeps its own size; it is not enlarged to 200.
        Bitmap small = Common.getIconFromFile(image("small.png", 150, 100, Bitmap.CompressFormat.PNG).getPath(), 200);
        assertEquals(150, small.getWidth());
        // A missing file gives null instead of throwing.
        assertNull(Common.getIconFromFile(new File(app.getCacheDir(), "missing.png").getPath(), 200));
    }

    @Test
    public void arrayValueIsTheLabelOfTheValueOrNull() {
        // Finds the value in the values array and returns the label at the same index. "45" is not
        // among the values, so the result is null.
        assertEquals("270°", Common.getArrayValue(app, R.array.IconsRotation, R.array.IconsRotationValues, "270"));
        assertEquals("Vertical", Common.getArrayValue(app, R.array.ScrollDirection, R.array.ScrollDirectionValues, "0"));
        assertNull(Common.getArrayValue(app, R.array.IconsRotation, R.array.IconsRotationValues, "45"));
    }

    @Test
    public void savedIconKeepsItsAspectWithinTheMaximum() {
        // Saving scales the longer side to 256 and the other in proportion: 300*256/1000 = 76.8,
        // stored as 76.
        GenericMenu menu = GenericMenu.CreateNew(app, 0, "Tall");
        menu.mIcon = Bitmap.createBitmap(300, 1000, Bitmap.Config.ARGB_8888);
        menu.saveIcon(app);
        GenericAction stored = GenericAction.Load(app, menu.mId);
        assertEquals(76, stored.mIcon.getWidth());
        assertEquals(256, stored.mIcon.getHeight());

        // A 100x50 icon is under the limit and is saved at its own size.
        menu.mIcon = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        menu.saveIcon(app);
        assertEquals(100, GenericAction.Load(app, menu.mId).mIcon.getWidth());
    }

    @Test
    public void newEntryGoesAfterItsSiblingsOnly() {
        GenericMenu top = GenericMenu.loadTopMenu(app);
        GenericMenu first = GenericMenu.CreateNew(app, top.mId, "First");
        GenericMenu second = GenericMenu.CreateNew(app, top.mId, "Second");
        GenericMenu inner = GenericMenu.CreateNew(app, first.mId, "Inner");
        // mProg counts within one parent only. Second follows First, while the first child of a
        // new menu starts at 1.
        assertEquals(first.mProg + 1, second.mProg);
        assertEquals(1, inner.mProg);

        // After Second is raised to 10, Third gets 11. The next number follows the highest
        // sibling, not the count of siblings.
        second.mProg = 10;
        second.saveProg(app);
        assertEquals(11, GenericMenu.CreateNew(app, top.mId, "Third").mProg);
    }

    /** A picker's provider: its one row has the given columns, each holding the given value. */
    public static class PickerProvider extends ContentProvider {
        /**
         * Static, so the test can set them before each query even though Robolectric creates the
         * provider instance.
         */
        static String[] columns;
        static Object value;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the URI and all arguments, so every query sees one row of the configured
            // columns.
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            Arrays.fill(row, value);
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickedImageIsReadFromItsMediaPathOrToastsTheFault() throws Exception {
        Robolectric.setupContentProvider(PickerProvider.class, "picker");
        Uri picked = Uri.parse("content://picker/images/7");
        PickerProvider.columns = new String[] {"_data"};
        PickerProvider.value = image("gallery.png", 40, 30, Bitmap.CompressFormat.PNG).getPath();
        // With a "_data" column, the file path is read from it and decoded: 40 pixels wide.
        assertEquals(40, GenericAction.getBitmapFromIntent(app, new Intent().setData(picked)).getWidth());

        // Without "_data" the lookup fails: null, with a data_error toast.
        PickerProvider.columns = new String[] {"_display_name"};
        assertNull(GenericAction.getBitmapFromIntent(app, new Intent().setData(picked)));
        assertEquals(app.getString(R.string.data_error), ShadowToast.getTextOfLatestToast());

        // A mailto URI has no path to read: null, with an unknownPath toast.
        assertNull(GenericAction.getBitmapFromIntent(app, new Intent().setData(Uri.parse("mailto:someone"))));
        assertEquals(app.getString(R.string.unknownPath), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortcutIconComesFromTheIconResourceWithoutBitmap() {
        Intent result = new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Launcher")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN))
                .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(app, R.drawable.ic_launcher));

        // No EXTRA_SHORTCUT_ICON bitmap is given, so the icon comes from the named drawable. It
        // must be 48 wide both in memory and after reloading from storage.
        GenericShortcut shortcut = GenericShortcut.CreateNew(app, result, 0L);

        assertEquals(48, shortcut.mIcon.getWidth());
        assertEquals(48, GenericAction.Load(app, shortcut.mId).mIcon.getWidth());
    }

    @Test
    public void launchRetriesARefusedPrivilegedCallAsAPlainCall() {
        List<Intent> started = new ArrayList<>();
        // A context whose startActivity throws SecurityException for every action but ACTION_CALL,
        // and records the ACTION_CALL intents it accepts.
        ContextWrapper phone = new ContextWrapper(app) {
            @Override
            public void startActivity(Intent intent) {
                if (!Intent.ACTION_CALL.equals(intent.getAction()))
                    throw new SecurityException("refused");
                started.add(intent);
            }
        };
        GenericShortcut call = new GenericShortcut();
        call.mDescription = "Home";
        call.mUri = new Intent(Intent.ACTION_CALL_PRIVILEGED, Uri.parse("tel:123")).toUri(0);
        // A refused ACTION_CALL_PRIVILEGED is started again as a plain ACTION_CALL: one recorded
        // start, and the description is toasted.
        call.launch(phone);
        assertEquals(1, started.size());
        assertEquals("Home", ShadowToast.getTextOfLatestToast());

        GenericShortcut view = new GenericShortcut();
        view.mUri = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:123")).toUri(0);
        try {
            // Any other refused action is not retried, and the SecurityException reaches the
            // caller.
            view.launch(phone);
            fail("a refused start that is no privileged call is thrown on");
        } catch (SecurityException expected) {
        }

        GenericShortcut broken = new GenericShortcut();
        broken.mDescription = "Broken";
        broken.mUri = "#Intent;action=x;";
        // A URI that cannot become an intent starts nothing and shows exactly one toast.
        broken.launch(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void settingsDefaultsAndFirstLaunchStaysFixed() {
        // With empty preferences, load gives centered icons, rotation 0, scroll 90 and no charity
        // tick, and records a first-launch time.
        Settings.load(app);
        assertTrue(Settings.mCenterIcons);
        assertEquals(0, Settings.mIconRotation);
        assertEquals(90, Settings.mScrollDirection);
        assertFalse(Settings.mCharityDone);
        long firstLaunch = Settings.mFirstLaunchMillis;
        Settings.save(app);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("FIT_SCROLL_DIRECTION", "0").commit();
        // Clearing the field and loading again restores the stored time, so the first launch is
        // written once and kept. The scroll value now comes from the preference string "0".
        Settings.mFirstLaunchMillis = 0;
        Settings.load(app);
        assertEquals(firstLaunch, Settings.mFirstLaunchMillis);
        assertEquals(0, Settings.mScrollDirection);
    }

    @Test
    public void upgradeEmptiesTheActionsTable() {
        GenericMenu.loadTopMenu(app);
        SQLiteDatabase db = DBHelper.GetDB(app);
        // Upgrading from 1 to 2 empties the actions table. loadTopMenu then creates the top menu
        // again.
        DBHelper.instance.onUpgrade(db, 1, 2);
        assertEquals(0, db.query("actions", null, null, null, null, null, null).getCount());
        assertEquals("Top Menu", GenericMenu.loadTopMenu(app).mDescription);
    }

    private List<String> installedApps(boolean getSysPackages) {
        // The package names AppInfo lists, with or without system packages.
        List<String> names = new ArrayList<>();
        for (AppInfo info : AppInfo.getInstalledApps(app, getSysPackages))
            names.add(info.mPackageName);
        return names;
    }

    @Test
    public void installedAppsAreTheLaunchableOnesAndWithoutSystemOnesTheVersioned() {
        // This package has no launcher activity, so it is never listed, even when system packages
        // are included.
        PackageInfo service = new PackageInfo();
        service.packageName = "org.example.service";
        service.versionName = "1";
        service.applicationInfo = new android.content.pm.ApplicationInfo();
        service.applicationInfo.packageName = service.packageName;
        shadowOf(app.getPackageManager()).installPackage(service);
        // Launchable but without versionName: it is listed only when system packages are asked
        // for. The app's own package is listed even without them.
        MainActivityTest.install(app, "org.example.system", "System", null);

        assertFalse(installedApps(true).contains("org.example.service"));
        assertTrue(installedApps(true).contains("org.example.system"));
        assertFalse(installedApps(false).contains("org.example.system"));
        assertTrue(installedApps(false).contains(app.getPackageName()));
    }
}
