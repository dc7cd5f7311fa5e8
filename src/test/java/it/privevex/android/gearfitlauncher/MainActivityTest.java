package it.privevex.android.gearfitlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void newDatabase() {
        DBHelper.instance = null;
    }

    @Test
    public void startOpensTopMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        GenericMenu top = activity.mCurrentMenu;
        assertEquals("Top Menu", top.mDescription);
        assertEquals(0, top.mParentId);
        assertNotNull(top.mIcon);
        assertEquals(top.mId, GenericMenu.loadTopMenu(activity).mId);
        TableLayout rows = (TableLayout) activity.mMenuTable.getChildAt(0);
        assertEquals(0, rows.getChildCount());
        LinearLayout bottom = (LinearLayout) activity.mMenuTable.getChildAt(1);
        assertEquals(2, bottom.getChildCount());
        assertTrue(bottom.getChildAt(0) instanceof ImageButton);
    }
}
