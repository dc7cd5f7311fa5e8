/*
 * Shows one menu in a CUP dialog, either as a thumbnail list box or as a set of icon buttons, and
 * runs the tapped action. Each icon is scaled to ICON_SIZE square and rotated by
 * Settings.mIconRotation before it is added. Tapping a shortcut launches it with a vibration and a
 * toast; tapping a submenu opens another MenuDialog on it. Each instance adds itself to
 * Common.mFitDialogs when constructed and removes itself when back is pressed.
 */
package it.privevex.android.gearfitlauncher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.samsung.android.sdk.cup.ScupButton;
import com.samsung.android.sdk.cup.ScupDialog;
import com.samsung.android.sdk.cup.ScupThumbnailListBox;

import java.util.ArrayList;

public class MenuDialog extends ScupDialog
{
    /**
     * Side in pixels that each icon is scaled to before rotation.
     */
    static protected final int ICON_SIZE = 87;
    protected static final int LISTBOX_HEIGHT = 35;
    protected static final float ICON_MARGIN_WIDTH = 4.5f;
    protected static final float ICON_MARGIN_HEIGHT = 0.5f;
    protected ScupThumbnailListBox mListBox;
    protected GenericMenu mCurrentMenu;
    /**
     * Buttons created in button mode. A button's position here equals its action's index in
     * mCurrentMenu.mActions, and the click handler relies on this.
     */
    protected  ArrayList<ScupButton> mButtons = new ArrayList<>();

    public MenuDialog(Context context, GenericMenu menu)
    {
        super(context);
        mCurrentMenu = menu;
        Common.mFitDialogs.add(this);
    }

    /**
     * Only shortcuts and menus act; any other action type is ignored.
     */
    protected void performAction(GenericAction action)
    {
        if (action instanceof GenericShortcut)
        {
            ((GenericShortcut) action).launch(getContext());
            vibrate(VIBRATION_TYPE_SHORT);
            // The toast shows in both cases, with an empty string when the action has no
            // description.
            if (action.mDescription != null)
                showToast(action.mDescription, TOAST_DURATION_SHORT);
            else
                showToast("", TOAST_DURATION_SHORT);
        }
        else if (action instanceof GenericMenu)
        {
            // Only the constructor is called and no reference is kept here; the new dialog
            // registers itself in Common.mFitDialogs.
            new MenuDialog(getContext(), (GenericMenu) action);
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        setBackEnabled(true);


        // The list box is created once and reused if onCreate runs again.
        if (mListBox == null)
        {
            mListBox = new ScupThumbnailListBox(this);
        }

        if (Settings.mCenterIcons)
        {
            setWidgetAlignment(WIDGET_ALIGN_HORIZONTAL_CENTER);
        }
        else
        {
            setWidgetAlignment(WIDGET_ALIGN_NONE);
        }

        //Removing previous buttons
        for (int i=0; i<mButtons.size(); i++)
        {
            // Destroys the buttons from an earlier onCreate, so a rerun does not duplicate them
            // and button positions restart at 0.
            mButtons.get(i).destroy();
        }
        mButtons.clear();

        for (int i=0; i<mCurrentMenu.mActions.size(); i++)
        {
            final GenericAction action = mCurrentMenu.mActions.get(i);

            //Rotating the bitmap
            Matrix matrix = new Matrix();
            matrix.postRotate(Settings.mIconRotation);

            //Resizing the bitmap to ICON_SIZE*ICON_SIZE pixels
            Bitmap intermediateBitmap = Bitmap.createScaledBitmap(action.mIcon, ICON_SIZE, ICON_SIZE, false);
            // The rotation uses filtering (true), while the scaling above does not.
            Bitmap bm = Bitmap.createBitmap(intermediateBitmap, 0, 0, intermediateBitmap.getWidth(), intermediateBitmap.getHeight(), matrix, true);


            // Scroll direction 0 selects the list box. Any other value selects buttons, including
            // the default 90 from Settings.load.
            if (Settings.mScrollDirection == 0)
            {
                mListBox.addItem(i, bm);
            }
            else
            {
                ScupButton button = new ScupButton(this);
                mButtons.add(button);
                button.setIcon(bm);

                button.setMargin(ICON_MARGIN_HEIGHT, ICON_MARGIN_WIDTH, ICON_MARGIN_HEIGHT, ICON_MARGIN_WIDTH);
                button.setClickListener(new ScupButton.ClickListener()
                {
                    @Override
                    public void onClick(ScupButton button)
                    {
                        // Maps the button back to its action through its position in mButtons.
                        GenericAction action = mCurrentMenu.mActions.get(mButtons.indexOf(button));

                        performAction(action);
                    }
                });
                button.show();
            }

        }

        if (Settings.mScrollDirection == 0)
        {
            mListBox.setClickListener(new ScupThumbnailListBox.ClickListener() {
                @Override
                public void onClick(ScupThumbnailListBox listBox, int index) {
                    GenericAction action = mCurrentMenu.mActions.get(index);

                    performAction(action);
                }
            });

            mListBox.setHeight(LISTBOX_HEIGHT);
            mListBox.show();
        }

        setBackPressedListener(new BackPressedListener()
        {
            @Override
            public void onBackPressed(ScupDialog arg0)
            {
                // Leaves the shared registry before finishing.
                Common.mFitDialogs.remove(MenuDialog.this);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // Any exception while destroying widgets is printed and swallowed, so super.onDestroy
        // still runs.
        try
        {
            if (mListBox!=null)
            {
                mListBox.destroy();
            }
            mListBox = null;

            for (int i=0; i<mButtons.size(); i++)
            {
                mButtons.get(i).destroy();
            }
            mButtons.clear();
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }

        super.onDestroy();
    }
}
