/*
 * Drives MainActivity under Robolectric the way a user would. It starts the activity, adds
 * applications, Android shortcuts and submenus through the add dialog, and renames entries. It
 * also picks icons, launches, navigates, deletes, reorders, and opens settings, help and the
 * reminder. Results are read back through GenericAction.Load, the icon files on disk and the row
 * views. The helpers find views by child index inside mMenuTable, so they depend on its layout:
 * the entry table first, the bottom bar second.
 */
package it.privevex.android.gearfitlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone jobs, each run from MainActivity the way a user runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    /**
     * Drops the cached helper so GetDB builds a new one for this test's application instead of
     * reusing one an earlier test cached.
     */
    @Before
    public void newDatabase() {
        DBHelper.instance = null;
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * setup runs create, start and resume, so the current menu is loaded and drawn before the test
     * touches any view.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static TableLayout rows(MainActivity activity) {
        // This table holds one row per entry of the current menu, so its child count is the entry
        // count.
        return (TableLayout) activity.mMenuTable.getChildAt(0);
    }

    /** A row's views: icon, name, launch or open, delete, then up after the first row. */
    private static TableRow row(MainActivity activity, int i) {
        return (TableRow) rows(activity).getChildAt(i);
    }

    private static LinearLayout bottom(MainActivity activity) {
        // The bottom bar has two children at the top level and three inside a submenu, where child
        // 1 goes back to the parent.
        return (LinearLayout) activity.mMenuTable.getChildAt(1);
    }

    /** The add button, then the item: 0 Application, 1 Shortcut, 2 Menu. */
    private static void add(MainActivity activity, int item) {
        // Child 0 opens the add dialog. clickOnItem acts on the latest alert dialog, so no other
        // alert may open in between.
        bottom(activity).getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static String name(MainActivity activity, int i) {
        // Child 1 of a row is the editable name, also used to rename.
        return ((EditText) row(activity, i).getChildAt(1)).getText().toString();
    }

    private static File iconFile(long id) {
        // Icons are stored as <id>.png in the app's private icons directory. Whether the file
        // exists shows if an entry's icon was saved or deleted.
        return new File(RuntimeEnvironment.getApplication().getDir("icons", 0), id + ".png");
    }

    private GenericShortcut shortcut(long parentId, String name) {
        // Shaped like a shortcut-making activity's result: a name, an explicit component
        // org.example.<name> and a 40x40 icon. Later tests can then check which class was
        // launched.
        Intent result = new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, name)
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent().setClassName("org.example", "org.example." + name))
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        return GenericShortcut.CreateNew(app, result, parentId);
    }

    /** Every cursor that the app's database makes from now on. */
    private List<Cursor> cursors() {
        // Must be called before the code under test queries. GetDB also opens the database here,
        // and the swapped factory records every cursor made later, so each can be checked as
        // closed.
        List<Cursor> made = new ArrayList<>();
        ReflectionHelpers.setField(DBHelper.GetDB(app), "mCursorFactory",
                (SQLiteDatabase.CursorFactory) (db, driver, table, query) -> {
                    Cursor cursor = new SQLiteCursor(driver, table, query);
                    made.add(cursor);
                    return cursor;
                });
        return made;
    }

    @Test
    public void startOpensTopMenu() {
        List<Cursor> cursors = cursors();
        MainActivity activity = start();

        // mCurrentMenu is the menu the activity shows. After start it is the top menu, with parent
        // 0.
        GenericMenu top = activity.mCurrentMenu;
        assertEquals("Top Menu", top.mDescription);
        assertEquals(0, top.mParentId);
        assertNotNull(top.mIcon);
        // A second loadTopMenu returns the same id, so the top menu is made once and then found
        // again.
        assertEquals(top.mId, GenericMenu.loadTopMenu(activity).mId);
        assertEquals(0, rows(activity).getChildCount());
        assertEquals(2, bottom(activity).getChildCount());
        // Every cursor used while opening must have been closed.
        for (Cursor cursor : cursors)
            assertTrue(cursor.isClosed());
    }

    /** Installs a package with a launcher activity in Robolectric's package manager. */
    static void install(Application app, String packageName, String label, String versionName) {
        // Registers the package and also an activity <package>.Main with a MAIN/LAUNCHER filter,
        // so launcher queries find it. versionName may be null; RulesTest uses that for a package
        // left out when system packages are not wanted.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void addInstalledApplication() throws Exception {
        install(app, "org.example.maps", "Maps", "1.0");
        install(app, "org.example.alarm", "alarm clock", "2.1");
        MainActivity activity = start();

        add(activity, 0);
        // A progress dialog shows at once, so the app list is loaded off the click.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Waits for that load by sleeping and draining the main looper: up to 500 rounds of 10 ms,
        // until another dialog replaces the progress dialog.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog list = ShadowDialog.getLatestDialog();
        ListView apps = list.findViewById(R.id.appslist);
        assertEquals("alarm clock", ((AppInfo) apps.getItemAtPosition(0)).mAppName);
        assertEquals("Maps", ((AppInfo) apps.getItemAtPosition(1)).mAppName);
        // A null convertView makes the adapter inflate a new row. Its icon must be the very
        // drawable held by the AppInfo.
        View maps = apps.getAdapter().getView(1, null, apps);
        assertEquals("Maps", ((TextView) maps.findViewById(R.id.apptitle)).getText().toString());
        assertSame(((AppInfo) apps.getItemAtPosition(1)).mIcon,
                ((ImageView) maps.findViewById(R.id.appicon)).getDrawable());
        // Clicking position 1 must close the list. It then adds a shortcut named after the app as
        // row 0, storing the app's package in its intent and an icon file.
        apps.performItemClick(null, 1, 1);

        assertFalse(list.isShowing());
        assertEquals("Maps", name(activity, 0));
        // Reloaded by id from the database, so what is checked is what was stored, not the
        // in-memory entry.
        GenericShortcut stored = (GenericShortcut) GenericAction.Load(app, activity.mCurrentMenu.mActions.get(0).mId);
        assertEquals("Maps", stored.mDescription);
        assertEquals("org.example.maps", Intent.parseUri(stored.mUri, 0).getPackage());
        assertTrue(iconFile(stored.mId).exists());
    }

    @Test
    public void addAndroidShortcut() {
        MainActivity activity = start();

        add(activity, 1);
        // Choosing Shortcut first starts an activity picker for a result with request code 256.
        // The picked intent is then started unchanged, with request code 512, to make the
        // shortcut.
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(256, pick.requestCode);
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.intent.getAction());
        Intent chosen = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName("org.example", "org.example.Make");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, chosen);
        IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(512, create.requestCode);
        assertSame(chosen, create.intent);
        Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org"));
        // The result carries a name, the target intent and a 64x32 icon. The target is stored as
        // its toUri(0) string, and 64 is under the 256 limit, so the width is kept.
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Site")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888)));

        assertEquals("Site", name(activity, 0));
        GenericShortcut stored = (GenericShortcut) GenericAction.Load(app, activity.mCurrentMenu.mActions.get(0).mId);
        assertEquals(target.toUri(0), stored.mUri);
        assertEquals(64, stored.mIcon.getWidth());
    }

    @Test
    public void addSubmenu() {
        MainActivity activity = start();

        // Adding a menu needs no dialog. It gets the default name, the asset "menu" icon, and the
        // current menu as parent.
        add(activity, 2);

        assertEquals("New menu", name(activity, 0));
        GenericAction stored = GenericAction.Load(app, activity.mCurrentMenu.mActions.get(0).mId);
        assertTrue(stored instanceof GenericMenu);
        assertEquals(activity.mCurrentMenu.mId, stored.mParentId);
        assertEquals(Common.getIconFromAsset(app, "menu").getWidth(), stored.mIcon.getWidth());
    }

    @Test
    public void renameStoresTheTypedName() {
        MainActivity activity = start();
        add(activity, 2);

        ((EditText) row(activity, 0).getChildAt(1)).setText("Games");

        // No focus change or confirm follows setText, so the store must happen from the text
        // change itself.
        assertEquals("Games", GenericAction.Load(app, activity.mCurrentMenu.mActions.get(0).mId).mDescription);
    }

    @Test
    public void pickedImageBecomesTheScaledIcon() throws Exception {
        // Kept as a controller so the activity can be recreated halfway through a pick below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        add(activity, 2);
        long id = activity.mCurrentMenu.mActions.get(0).mId;

        // Child 0 of a row is its icon. Clicking it starts an image chooser with request code 80.
        row(activity, 0).getChildAt(0).performClick();
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(80, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(RulesTest.image("wide.png", 600, 300, Bitmap.CompressFormat.PNG))));

        // A 600x300 pick is scaled so its longer side is 256, keeping the aspect ratio: 256x128.
        Bitmap stored = BitmapFactory.decodeFile(iconFile(id).getPath());
        assertEquals(256, stored.getWidth());
        assertEquals(128, stored.getHeight());

        // Turned while the chooser is open: the new activity gets the pick.
        row(activity, 0).getChildAt(0).performClick();
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The result names only the picked file, so the entry being edited must survive
        // recreation. The 300x600 image becomes 128x256 for the same id, both on disk and in the
        // reloaded row.
        activity = controller.recreate().get();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(RulesTest.image("tall.png", 300, 600, Bitmap.CompressFormat.PNG))));

        assertEquals(128, BitmapFactory.decodeFile(iconFile(id).getPath()).getWidth());
        assertEquals(128, activity.mCurrentMenu.mActions.get(0).mIcon.getWidth());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy decoder makes an image of anything
    public void unreadablePickToastsAndKeepsTheIcon() throws Exception {
        MainActivity activity = start();
        add(activity, 2);
        GenericAction menu = activity.mCurrentMenu.mActions.get(0);
        // A text file given as the picked image cannot be decoded. The activity must toast
        // error_while_loading_image and leave the saved menu icon file as it was.
        File picked = new File(app.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write("not an image".getBytes());
        }

        row(activity, 0).getChildAt(0).performClick();
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        assertEquals(app.getString(R.string.error_while_loading_image), ShadowToast.getTextOfLatestToast());
        assertEquals(Common.getIconFromAsset(app, "menu").getWidth(),
                BitmapFactory.decodeFile(iconFile(menu.mId).getPath()).getWidth());
    }

    @Test
    public void launchButtonStartsTheShortcutAndToastsItsName() {
        // Stored before start, so the activity loads it as row 0.
        shortcut(GenericMenu.loadTopMenu(app).mId, "Maps");
        MainActivity activity = start();

        // Child 2 launches a shortcut entry.
        row(activity, 0).getChildAt(2).performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("org.example.Maps", started.getComponent().getClassName());
        // Compared for equality, so the launch intent carries FLAG_ACTIVITY_NEW_TASK and no other
        // flag. The description is also toasted.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertEquals("Maps", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openSubmenuThenComeBackWithParentAndBack() {
        GenericMenu top = GenericMenu.loadTopMenu(app);
        GenericMenu games = GenericMenu.CreateNew(app, top.mId, "Games");
        shortcut(games.mId, "Chess");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // For a menu entry the same child 2 opens that menu. Its rows then show its children, and
        // the bar gains the parent button.
        row(activity, 0).getChildAt(2).performClick();
        assertEquals(games.mId, activity.mCurrentMenu.mId);
        assertEquals("Chess", name(activity, 0));
        assertEquals(3, bottom(activity).getChildCount());
        bottom(activity).getChildAt(1).performClick();
        assertEquals(top.mId, activity.mCurrentMenu.mId);

        // Back climbs one level while in a submenu. Only at the top menu does it finish the
        // activity.
        row(activity, 0).getChildAt(2).performClick();
        activity.onBackPressed();
        assertEquals(top.mId, activity.mCurrentMenu.mId);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteMenuRemovesItsSubtreeAndIcons() {
        GenericMenu top = GenericMenu.loadTopMenu(app);
        GenericMenu games = GenericMenu.CreateNew(app, top.mId, "Games");
        GenericShortcut chess = shortcut(games.mId, "Chess");
        GenericMenu cards = GenericMenu.CreateNew(app, games.mId, "Cards");
        GenericShortcut poker = shortcut(cards.mId, "Poker");
        GenericShortcut maps = shortcut(top.mId, "Maps");
        MainActivity activity = start();

        // Child 3 deletes. Deleting Games removes its whole subtree with the icon files: Chess,
        // Cards, and Poker two levels down. The sibling Maps stays.
        row(activity, 0).getChildAt(3).performClick();

        assertEquals(1, rows(activity).getChildCount());
        assertEquals("Maps", name(activity, 0));
        for (GenericAction gone : new GenericAction[] {games, chess, cards, poker}) {
            assertNull(GenericAction.Load(app, gone.mId));
            assertFalse(iconFile(gone.mId).exists());
        }
        assertTrue(iconFile(maps.mId).exists());
    }

    @Test
    public void upSwapsTwoEntriesAlsoAfterReload() {
        long top = GenericMenu.loadTopMenu(app).mId;
        shortcut(top, "Maps");
        shortcut(top, "Mail");
        shortcut(top, "Chess");
        MainActivity activity = start();
        // The first row has four children because it has no up button. Later rows have a fifth, at
        // index 4.
        assertEquals(4, row(activity, 0).getChildCount());

        // Up on row 2 swaps Chess with the entry above it, Mail. A second activity loaded from the
        // database shows the same order, so the swap is stored, not only shown.
        row(activity, 2).getChildAt(4).performClick();

        assertEquals("Chess", name(activity, 1));
        assertEquals("Mail", name(activity, 2));
        MainActivity reloaded = start();
        assertEquals("Maps", name(reloaded, 0));
        assertEquals("Chess", name(reloaded, 1));
        assertEquals("Mail", name(reloaded, 2));
    }

    @Test
    public void settingsShowLabelsAndReachTheWatchOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The settings menu item starts SettingsActivity. Building that activity from the intent
        // puts the preference fragment in android.R.id.content.
        shadowOf(controller.get()).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference rotation = (ListPreference) fragment.findPreference("FIT_ICONS_ROTARTION");
        ListPreference scroll = (ListPreference) fragment.findPreference("FIT_SCROLL_DIRECTION");
        // Each list's summary is the label of its stored value: the defaults 0 and 90 show as "0°"
        // and "Horizontal".
        assertEquals("0°", rotation.getSummary());
        assertEquals("Horizontal", scroll.getSummary());
        // Calling the listener only updates the summary. Nothing is persisted until setValue
        // stores the value.
        assertTrue(rotation.getOnPreferenceChangeListener().onPreferenceChange(rotation, "180"));
        rotation.setValue("180");
        assertEquals("180°", rotation.getSummary());

        // Pausing and resuming MainActivity reads the preferences again into the static Settings,
        // which is how the new rotation takes effect.
        controller.pause().resume();
        assertEquals(180, Settings.mIconRotation);
    }

    @Test
    public void helpLoadsTheMainScreenPage() throws Exception {
        MainActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.action_context_help);

        // The help item opens a dialog whose WebView loads the main-screen page. The asset must
        // really exist, not just the URL.
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.wvContent);
        assertEquals("file:///android_asset/help/MainScreen.html", shadowOf(page).getLastLoadedUrl());
        assertNotNull(app.getAssets().open("help/MainScreen.html"));
    }

    @Test
    public void charityReminderShowsADayAfterFirstLaunchUntilTicked() {
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Backdates the stored first launch by twice the delay, which makes the reminder due at
        // the next start. The start above had recorded a current time, so nothing showed then.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("ANDROID_FIRST_LAUNCH_MILLIS", System.currentTimeMillis() - 2 * Common.SHOW_CHARITY_DIALOG_AFTER_FIRST_LAUNCH_MS)
                .commit();
        start();
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(reminder.isShowing());
        ((CheckBox) reminder.findViewById(R.id.chkDialog)).setChecked(true);

        // Ticking the box alone must stop the reminder, because a later start shows no new alert
        // and the latest is still the old one.
        start();
        assertSame(reminder, ShadowAlertDialog.getLatestAlertDialog());
    }
}
