/*
 * Phone-side editor for the tree of launcher menus. It shows the actions of one menu,
 * mCurrentMenu, as rows, and lets the user rename, re-icon, reorder, delete, launch or open them,
 * and add applications, shortcuts and submenus. Each change is written to storage through
 * GenericAction methods and then shown by updateView, which discards and rebuilds the whole view
 * from mCurrentMenu.mActions. Navigation swaps mCurrentMenu for a child object or for the menu
 * loaded by mParentId. Image and shortcut picks leave through startActivityForResult and return in
 * onActivityResult. mCurrentAction holds the target of an image pick across that round trip.
 */
package it.privevex.android.gearfitlauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.Calendar;

public class MainActivity extends Activity
{
    /**
     * Container from the activity_main layout. updateView empties it each time and refills it with
     * the action table and the bottom button bar.
     */
    protected LinearLayout mMenuTable;
    /**
     * Action whose icon the next REQUEST_PICK_IMAGE result replaces. The icon button sets it, and
     * it survives recreation by id through onSaveInstanceState and onCreate.
     */
    protected GenericAction mCurrentAction;
    /**
     * Menu whose actions are shown. Handlers below index its mActions by view id, and navigation
     * replaces it before calling updateView.
     */
    protected GenericMenu mCurrentMenu;
    /**
     * Side in pixels that each icon here is scaled to. Width and height both get this value, so
     * the aspect ratio is not kept.
     */
    private static final int BUTTON_SIZE = 128;

    /**
     * Rebuilds the screen from scratch rather than patching it, so a change to mCurrentMenu or its
     * list appears only after this runs. Each action gets one TableRow whose child views all carry
     * the row index i as their id. Click handlers read that id back and look the action up in the
     * current list, so the ids stay correct only because the view is rebuilt after each reorder,
     * add or delete.
     */
    protected void updateView()
    {
        mMenuTable.removeAllViews();
        TableLayout table = new TableLayout(this);
        mMenuTable.addView(table);

        for (int i = 0; i< mCurrentMenu.mActions.size(); i++)
        {
            final GenericAction action = mCurrentMenu.mActions.get(i);

            TableRow row = new TableRow(this);
            table.addView(row);
            row.setId(i);
            // The row itself has an empty click handler; only its child views act.
            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                }
            });

            //Image
            ImageButton iconBttn = new ImageButton(this);
            row.addView(iconBttn);
            iconBttn.setId(i);
            iconBttn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Remember which action gets the picked image. The request code sends the
                    // result to the REQUEST_PICK_IMAGE branch of onActivityResult.
                    mCurrentAction = mCurrentMenu.mActions.get(v.getId());

                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.pick_image_title)), GenericAction.REQUEST_PICK_IMAGE);

                }
            });
            iconBttn.setImageBitmap(Bitmap.createScaledBitmap(action.mIcon, BUTTON_SIZE, BUTTON_SIZE, false));

            //Description
            EditText descrTxt = new EditText(this);
            descrTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            descrTxt.setPadding(15,45,15,45);
            descrTxt.setTextColor(Color.rgb(25, 75, 255));
            row.addView(descrTxt);
            // The text is set before the watcher is attached, so filling in the stored description
            // does not trigger a save.
            descrTxt.setText(action.mDescription);
            descrTxt.setId(i);
            descrTxt.addTextChangedListener(new TextWatcher()
                                            {
                                                @Override
                                                public void onTextChanged(CharSequence s, int start, int before, int count)
                                                {
                                                }

                                                @Override
                                                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                                                {
                                                }

                                                @Override
                                                public void afterTextChanged(Editable s)
                                                {
                                                    // Saves on every keystroke; each edit stores the
                                                    // whole current text.
                                                    action.mDescription = s.toString();
                                                    action.saveDescription(getApplicationContext());
                                                }
                                            }
            );
            // Not focusable until touched, so the field takes focus only after the user touches
            // it. The touch listener below turns focus on, and the focus listener turns it off
            // again when focus leaves.
            descrTxt.setFocusableInTouchMode(false);
            descrTxt.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    v.setFocusableInTouchMode(true);
                    // Returning false lets the EditText still handle the touch, which can now give
                    // it focus.
                    return false;
                }
            });
            descrTxt.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if (!hasFocus)
                    {
                        v.setFocusableInTouchMode(false);
                    }
                }
            });

            //Button1 (Launch for shortcuts, edit for menus)
            if (action instanceof GenericShortcut)
            {
                // Shortcuts get a launch button and menus an open button. An action of any other
                // type gets neither, which moves the delete and up buttons one column left.
                ImageButton launchBttn = new ImageButton(this);
                row.addView(launchBttn);
                launchBttn.setId(i);
                launchBttn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        GenericShortcut shortcut = (GenericShortcut) mCurrentMenu.mActions.get(v.getId());
                        shortcut.launch(getApplicationContext());
                    }
                });
                launchBttn.setImageBitmap(Bitmap.createScaledBitmap(Common.getIconFromAsset(this, "launch"), BUTTON_SIZE, BUTTON_SIZE, false));
            } else if (action instanceof GenericMenu)
            {
                ImageButton menuBttn = new ImageButton(this);
                row.addView(menuBttn);
                menuBttn.setId(i);
                menuBttn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Opening a submenu only swaps mCurrentMenu for the child object already
                        // in the list and redraws; nothing is reloaded from storage.
                        GenericMenu menu = (GenericMenu) mCurrentMenu.mActions.get(v.getId());
                        mCurrentMenu = menu;
                        updateView();
                    }
                });
                menuBttn.setImageBitmap(Bitmap.createScaledBitmap(Common.getIconFromAsset(this, "edit_menu"), BUTTON_SIZE, BUTTON_SIZE, false));
            }

            //Button2 (Delete)
            ImageButton deleteBttn = new ImageButton(this);
            row.addView(deleteBttn);
            deleteBttn.setId(i);
            deleteBttn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    GenericAction action = mCurrentMenu.mActions.get(v.getId());
                    action.delete(getApplicationContext());
                    // After deleting from storage, the menu is reloaded by its id instead of
                    // having the entry removed from the list, so the rows show whatever
                    // GenericAction.Load returns for it.
                    long id = mCurrentMenu.mId;
                    mCurrentMenu = (GenericMenu) GenericAction.Load(getApplicationContext(), id);
                    updateView();
                }
            });
            deleteBttn.setImageBitmap(Bitmap.createScaledBitmap(Common.getIconFromAsset(this, "delete"), BUTTON_SIZE, BUTTON_SIZE, false));

            //Button3 (Up)
            if (i > 0)
            {
                // The first row has no up button, so v.getId() - 1 below is never negative.
                ImageButton upBttn = new ImageButton(this);
                row.addView(upBttn);
                upBttn.setId(i);
                upBttn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        GenericAction previousAction = mCurrentMenu.mActions.get(v.getId() - 1);
                        GenericAction currentAction = mCurrentMenu.mActions.get(v.getId());

                        // Swaps the stored order values of the two actions and saves both, then
                        // swaps their list positions to match. Example: rows 2 and 3 have mProg 5
                        // and 7. Tapping up on row 3 puts the former row 3, now mProg 5, at index
                        // 2, and the former row 2, now mProg 7, at index 3.
                        long tempProg = previousAction.mProg;
                        previousAction.mProg = currentAction.mProg;
                        currentAction.mProg = tempProg;
                        previousAction.saveProg(getApplicationContext());
                        currentAction.saveProg(getApplicationContext());

                        mCurrentMenu.mActions.set(v.getId()-1, currentAction);
                        mCurrentMenu.mActions.set(v.getId(), previousAction);
                        updateView();
                    }
                });
                upBttn.setImageBitmap(Bitmap.createScaledBitmap(Common.getIconFromAsset(this, "up"), BUTTON_SIZE, BUTTON_SIZE, false));
            }
        }

        // Bottom bar below the table. It always holds the add and reload buttons, and the parent
        // button only inside a submenu.
        LinearLayout bottomBttns = new LinearLayout(this);
        bottomBttns.setGravity(Gravity.CENTER);
        mMenuTable.addView(bottomBttns);

        //Plus button
        ImageButton plusBttn = new ImageButton(this);
        plusBttn.setImageBitmap(Bitmap.createScaledBitmap(Common.getIconFromAsset(this, "plus"), BUTTON_SIZE, BUTTON_SIZE, false));
        bottomBttns.addView(plusBttn);
        // Kept so the dialog code below can reach the activity, because inside the listeners this
        // refers to the listener object.
        final MainActivity activity = this;
        plusBttn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final CharSequence[] items = {getString(R.string.application), getString(R.string.shortcut), getString(R.string.menu)};

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getString(R.string.add_new));
                builder.setItems(items, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int item)
                    {
                        // The tapped item is identified by comparing its label with the same
                        // string resources, so the three labels must differ for only one branch to
                        // run.
                        if (items[item].equals(getString(R.string.application)))
                        {
                            AppInfo.startLoadInstalledApps(MainActivity.this, true);
                        }
                        if (items[item].equals(getString(R.string.shortcut)))
                        {
                            GenericShortcut.pickShortcut(MainActivity.this);
                        }
                        if (items[item].equals(getString(R.string.menu)))
                        {
                            // The new menu gets the current menu's id and is appended and drawn at
                            // once. The other two choices only start a selection.
                            GenericMenu menu = GenericMenu.CreateNew(activity, mCurrentMenu.mId, getString(R.string.new_menu));
                            mCurrentMenu.mActions.add(menu);
                            updateView();
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        //Parent button
        if (mCurrentMenu.mParentId != 0)
        {
            // A parent id of 0 marks the top menu, which gets no parent button. The same test
            // guards loadParentMenu and onBackPressed.
            ImageButton parentBttn = new ImageButton(this);
            bottomBttns.addView(parentBttn);
            parentBttn.setImageBitmap(Bitmap.createScaledBitmap(Common.getIconFromAsset(this, "parent"), BUTTON_SIZE, BUTTON_SIZE, false));
            parentBttn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    loadParentMenu();
                }
            });
        }

        ImageButton reloadBttn = new ImageButton(this);
        bottomBttns.addView(reloadBttn);
        reloadBttn.setImageBitmap(Bitmap.createScaledBitmap(Common.getIconFromAsset(this, "reload"), BUTTON_SIZE, BUTTON_SIZE, false));
        reloadBttn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Calls Common.LaunchFitApp; this screen is not rebuilt.
                Common.LaunchFitApp(getApplicationContext());
            }
        });
    }

    /**
     * Replaces the shown menu with a fresh load of its parent by id, so the parent's list comes
     * from storage. Does nothing on the top menu.
     */
    protected void loadParentMenu()
    {
        if (mCurrentMenu.mParentId != 0)
        {
            mCurrentMenu = (GenericMenu) GenericAction.Load(this, mCurrentMenu.mParentId);
            updateView();
        }
    }

    /**
     * Adds a shortcut for the chosen app to the shown menu and redraws; CreateNew receives the
     * shown menu's id.
     */
    public void OnAppSelected(AppInfo app)
    {
        GenericShortcut shortcut = GenericShortcut.CreateNew(this, app, mCurrentMenu.mId);

        mCurrentMenu.mActions.add(shortcut);
        updateView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that are not RESULT_OK are ignored for every request code.
        if (resultCode == RESULT_OK)
        {
            Bitmap bitmap = null;
            switch (requestCode)
            {
                case GenericAction.REQUEST_PICK_IMAGE:
                    bitmap = GenericAction.getBitmapFromIntent(this, data);
                    // A null bitmap leaves the icon and the view unchanged.
                    if (bitmap != null)
                    {
                        mCurrentAction.mIcon = bitmap;
                        mCurrentAction.saveIcon(this);
                        updateView();
                    }
                    break;

                // The data of a REQUEST_PICK_SHORTCUT result is itself an Intent. It is started
                // again under REQUEST_CREATE_SHORTCUT, and that result is what
                // GenericShortcut.CreateNew receives.
                case GenericShortcut.REQUEST_PICK_SHORTCUT:
                    startActivityForResult(data, GenericShortcut.REQUEST_CREATE_SHORTCUT);
                    break;

                case GenericShortcut.REQUEST_CREATE_SHORTCUT:
                    // The shortcut goes into whichever menu is shown when the result arrives.
                    GenericShortcut shortcut = GenericShortcut.CreateNew(this, data, mCurrentMenu.mId);
                    mCurrentMenu.mActions.add(shortcut);
                    updateView();
                    break;

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Loading and then saving at once writes each setting back with its default filled in. For
        // example, on first run mFirstLaunchMillis defaults to now and is stored, which fixes the
        // time the charity check compares against.
        Settings.load(this);
        Settings.save(this);
        mMenuTable = (LinearLayout) findViewById(R.id.linearLayoutTable);
        // The top menu is loaded on each creation, so after recreation the screen starts from the
        // top menu, not from the submenu shown before.
        mCurrentMenu = GenericMenu.loadTopMenu(this);
        // An image picked while the activity was recreated goes to the action it was picked for,
        // the shown one when the shown menu holds it.
        if (savedInstanceState != null && savedInstanceState.containsKey("currentAction"))
        {
            mCurrentAction = GenericAction.Load(this, savedInstanceState.getLong("currentAction"));
            // The loaded copy is replaced by the same-id object from the shown list, so a later
            // icon change updates the object the rows draw from.
            for (GenericAction action : mCurrentMenu.mActions)
                if (action.mId == mCurrentAction.mId)
                    mCurrentAction = action;
        }
        updateView();

        //Alert dialog for charity
        if (!Settings.mCharityDone)
        {

            // Current time in milliseconds, compared against the first-launch time kept by
            // Settings.
            long current = Calendar.getInstance().getTimeInMillis();
            // After one day the dialog appears on every onCreate until mCharityDone is true.
            if ((current - Settings.mFirstLaunchMillis) > Common.SHOW_CHARITY_DIALOG_AFTER_FIRST_LAUNCH_MS)
            {
                Common.showCharityDialog(this);
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the id is saved; onCreate loads the action again from it.
        if (mCurrentAction != null)
            outState.putLong("currentAction", mCurrentAction.mId);
    }

    @Override
    protected void onResume()
    {
        // Reloads settings that SettingsActivity can change while this activity is paused, then
        // writes them back.
        Settings.load(this);
        Settings.save(this);
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id)
        {
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;

            case R.id.action_context_help:
                Common.showHelp(this, "MainScreen");
                break;
        }

        // Returns true for every item, whether it is handled or not.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back climbs one menu level and leaves the activity only from the top menu.
        if (mCurrentMenu.mParentId != 0)
        {
            loadParentMenu();
        }
        else
            super.onBackPressed();
    }
}
