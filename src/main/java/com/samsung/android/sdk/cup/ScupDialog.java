/*
 * Mirrors one dialog on a device placed in the cup stand, turning each setter into a command that
 * is packed and sent on one ScupCommunicator shared by every dialog. Each setter caches its value
 * and sends a command only when the value changes or a force flag is set, so onRecovery can replay
 * the whole state. The constructor registers the dialog and queues it until the communicator
 * binds. getCommunicator throws until onCreate has set mIsCreated, so every setter must wait for
 * that callback. Incoming packets enter through mOnCommand, are routed to the dialog or widget
 * whose id they carry, and end in listener callbacks. Bitmaps are encoded, keyed by their CRC32
 * and kept in mBitmapArray until the device asks for them by id.
 */
package com.samsung.android.sdk.cup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * <p>A dialog shown on the device inserted into the cup stand.
 * Applications can add their widgets to this dialog and receive
 * the user's gestures and button events from it.</p>
 */
public class ScupDialog {
    private static final String TAG = ScupDialog.class.getSimpleName();
    /**
     * Every outgoing packCommand carries this class id. An incoming command whose class id, after
     * masking to its low 7 bits, differs from it is passed on to a widget in onCommand.
     */
    private static final int CLASS_ID = 2;  // for Dialog Class

    /**
     * Animation type - none.
     */
    public static final int ANIMATION_NONE = 0x0;

    /**
     * Animation type - translate.
     */
    public static final int ANIMATION_TRANSLATE = 0x1;

    /**
     * Animation type - rotate x.
     */
    public static final int ANIMATION_ROTATE_X = 0x2;

    /**
     * Animation type - alpha.
     */
    public static final int ANIMATION_ALPHA = 0x3;

    /**
     * Animation type - scale.
     */
    public static final int ANIMATION_SCALE = ANIMATION_ALPHA;

    /**
     * Animation type - translate reverse.
     */
    public static final int ANIMATION_TRANSLATE_REVERSE = 0x4;

    /**
     * Animation type - without button.
     */
    public static final int ANIMATION_WITHOUT_BUTTON = 0x100;

    /**
     * Toast duration - Display toast during short time.
     */
    public static final int TOAST_DURATION_SHORT = 0x0;

    /**
     * Toast duration - Display toast during long time.
     */
    public static final int TOAST_DURATION_LONG = 0x1;

    /**
     * The haptic vibration for a short time.
     */
    public static final int VIBRATION_TYPE_SHORT = 5;

    /**
     * The haptic vibration for a middle time.
     */
    public static final int VIBRATION_TYPE_MID = 8;

    /**
     * The haptic vibration for a long time.
     */
    public static final int VIBRATION_TYPE_LONG = 7;

    /**
     * Title text size constant.
     *
     * @see #setTitleTextSize
     */
    public static final float TITLE_TEXT_SIZE_MAX = 12.5f;

    /**
     * No alignment of widgets.
     */
    public static final int WIDGET_ALIGN_NONE = 0x0;
    /**
     * Vertical center alignment of widgets.
     */
    public static final int WIDGET_ALIGN_VERTICAL_CENTER = 0x1;
    /**
     * Horizontal center alignment of widgets.
     */
    public static final int WIDGET_ALIGN_HORIZONTAL_CENTER = 0x2;
    /**
     * The border style of the title is not set.
     */
    public static final int TITLE_BORDER_NONE = 0x0;


    /**
     * The border style of the title is square.
     */
    private static final int TITLE_BORDER_SQUARE = 0x1;


    /**
     * The border style of the title is intaglio.
     */
    private static final int TITLE_BORDER_INTAGLIO = 0x2;


    /**
     * The border style of the title is shadow.
     */
    private static final int TITLE_BORDER_SHADOW = 0x3;

	/**
     * The border style of the title is underline.
     */
    public static final int TITLE_BORDER_UNDERLINE = 0x4;

    /**
     * Upper bound (exclusive) of the title border styles.
     */
    public static final int TITLE_BORDER_MAX = 0x5;


    // Function's hex value
    private static final byte FUNC_ADD_DIALOG = 0x0;
    /**
     * Each FUNC_ code is the function byte of an outgoing command, placed after the dialog id and
     * CLASS_ID by packCommand.
     */
    private static final byte FUNC_REMOVE_DIALOG = 0x1;
    private static final byte FUNC_RECOVERY_COMPLETE = 0x3;

    // SET commands
    private static final byte FUNC_SET_BACKGROUND_COLOR = 0x10;
    private static final byte FUNC_SET_BACKGROUND_IMAGE = 0x11;
    private static final byte FUNC_SET_TITLE_1 = 0x12;
    private static final byte FUNC_SET_TITLE_2 = 0x13;
    private static final byte FUNC_SET_TITLE_COLOR = 0x14;
    private static final byte FUNC_SET_TITLE_BUTTON = 0x15;
    private static final byte FUNC_SET_SUBMIT_BUTTON = 0x16;
    private static final byte FUNC_SET_SUBMIT_BUTTON_BACKGROUND_COLOR = 0x17;
    private static final byte FUNC_SET_SUBMIT_BUTTON_BACKGROUND_IMAGE = 0x18;
    private static final byte FUNC_SET_SUBMIT_BUTTON_LISTENER = 0x19;
    private static final byte FUNC_SET_TITLE_BUTTON_LISTENER = 0x1a;
    private static final byte FUNC_SET_BODY_TEXT = 0x1b;
    private static final byte FUNC_SET_BODY_TEXT_COLOR = 0x1c;
    private static final byte FUNC_SET_BODY_TEXT_SIZE = 0x1d;

    private static final byte FUNC_SHOW_TOAST = 0x1e;
    private static final byte FUNC_SHOW = 0x1f;
    private static final byte FUNC_ADD_WIDGET = 0x20;
    private static final byte FUNC_SET_TITLE_TEXT_SIZE_PERCENT = 0x3d;

    private static final byte FUNC_SET_TITLE_TRANSPARENCY = 0x21;
    private static final byte FUNC_SET_TITLE_TEXT_SIZE = 0x22;

    private static final byte FUNC_SET_TITLE_BACKGROUND_COLOR = 0x23;
    private static final byte FUNC_REMOVE_WIDGET = 0x27;

    private static final byte FUNC_SEND_BITMAP_HEADER = 0x24;
    private static final byte FUNC_SEND_BITMAP_DATA = 0x25;

    private static final byte FUNC_SET_WIDGET_GAP = 0x26;

    private static final byte FUNC_SET_WIDGET_GAP_PERCENT = 0x3e;

    private static final byte FUNC_RESUME = 0x3b;

    private static final byte FUNC_CAPTURE = 0x37;

    private static final byte FUNC_UPDATE = 0x38;
	
	private static final byte FUNC_SET_DEBUG_COMMAND = 0x39;

    private static final byte FUNC_TEST_RECOVERY = 0x2;

    private static final byte FUNC_PLAY_HAPTIC = 0x3a;

    private static final byte FUNC_SET_ANIMATION = 0x28;

    private static final byte FUNC_SET_STATE_LISTENER = 0x29;

    private static final byte FUNC_SET_UPDATE_COMPLETE_LISTENER = 0x3c;
	
    private static final byte FUNC_SET_BACK_ENABLED = 0x31;

    private static final byte FUNC_SET_TITLE_BORDER_COLOR = 0x32;

    private static final byte FUNC_SET_TITLE_BORDER_WIDTH = 0x33;

	private static final byte FUNC_SET_TITLE_BORDER_WIDTH_PERCENT = 0x3f;

    private static final byte FUNC_SET_TITLE_BORDER_STYLE = 0x34;

    private static final byte FUNC_SET_WIDGET_ALIGN = 0x35;

    private static final byte FUNC_SET_SUBMIT_ENABLED = 0x36;

    private static final byte FUNC_SET_GESTURE_LISTENER = 0x30;

    // RECV commands
    private static final byte RECV_STATE_LISTENER = 0x3;

    /**
     * RECV_ codes are compared with the incoming function byte after onCommand masks it to its low
     * 6 bits, so they lie in 0..0x3f.
     */
    private static final byte RECV_SUBMIT_BUTTON_LISTENER = 0x2;

    private static final byte RECV_TITLE_BUTTON_LISTENER = 0xa;

    private static final byte RECV_DEBUG_MESSAGE = 0xf;

    private static final byte RECV_CAPTURE = 0xd;

    private static final byte RECV_UPDATE_IMAGE = 0xb;

    private static final byte RECV_UPDATE_COMPLETE_LISTENER = 0x11;

    private static final byte RECV_GESTURE_LISTENER = 0x4;

    private static final byte RECV_SCREEN_CONFIG_CHANGE = 0x10;

    /**
     * These three are not function ids. They are values of the state byte inside a
     * RECV_GESTURE_LISTENER command, and they select flick, single tap or double tap.
     */
    private static final byte RECV_GESTURE_FLICK_LISTENER = 0;

    private static final byte RECV_GESTURE_TAP_LISTENER = 1;

    private static final byte RECV_GESTURE_DOUBLE_TAP_LISTENER = 2;

    /**
     * The four states index mActionButtonBgColor, mActionButtonBgImage and mActionButtonBgImageId.
     * The array setters insist on exactly BUTTON_STATE_MAX entries, in this order.
     */
    private static final int BUTTON_STATE_NORMAL = 0;
    private static final int BUTTON_STATE_PUSH = 1;
    private static final int BUTTON_STATE_SELECT = 2;
    private static final int BUTTON_STATE_DISABLE = 3;
    private static final int BUTTON_STATE_MAX = 4;

    /**
     * The type stored with each cached buffer in BitmapPair; updateImage sends it as the header's
     * type byte so the device knows how the data was encoded.
     */
    private static final int IMAGE_TYPE_RAW_BITMAP = 1;
    private static final int IMAGE_TYPE_PNG = 2;
    private static final int IMAGE_TYPE_SPI = 3;

    /**
     * Static, so all dialogs share it. The first constructor creates it, and it is set back to
     * null only by the disconnect message posted from onDestroy or onCreateFailed.
     */
    private static ScupCommunicator mCom = null;
    /**
     * Rises by one in every constructor and falls in onDestroy and in onCreateFailed's message.
     * The communicator is disconnected only when it reaches zero or below.
     */
    private static int mComRefCount = 0;
    /**
     * Source of dialog ids, so the first dialog gets 100. Being a short, the post-increment wraps
     * to -32768 after 32767.
     */
    private static short sDialogIdCount = 100;

    private final Handler mHandler;
    private final Context mContext;
    /**
     * Used as both id arguments of every packCommand and matched against the id field of incoming
     * packets. It is reset to 0 when the dialog is destroyed or fails to be created.
     */
    private short mId = 0;
    /**
     * Read from the device's VERSIONCODE feature in initialize. Below 2, sizes and gaps go out
     * with the older commands and converted values. At 2 or above, the _PERCENT commands carry the
     * values unchanged.
     */
    private int mDeviceVersionCode = 0;
    private int mAnimationType;
    /**
     * initialize sets these to the device's WIDTH and HEIGHT features times 2.54/72, so a feature
     * of 72 yields 2.54. RECV_SCREEN_CONFIG_CHANGE later overwrites them with the device's floats
     * as received, without that scaling.
     */
    private float mWidth;
    private float mHeight;
    /**
     * They fall back to 432 and 128 when the device reports an empty feature string.
     */
    private int mWidthPixel;
    private int mHeightPixel;
    private float mDensity;

    /**
     * Defaults that are sent to the device only when a setter changes them or onRecovery forces
     * them.
     */
    private boolean mBackEnabled = true;
    private int mTitleStyle = TITLE_BORDER_UNDERLINE;
    private float mTitleBorderWidth = 0.24f;
    private int mTitleBorderColor = 0xff48413c;

    private int mAlign = WIDGET_ALIGN_NONE;

    /**
     * Created lazily by the first constructor and holds dialogs in the order addDialog added them.
     * resume() treats the last element as the top dialog.
     */
    private static ArrayList<ScupDialog> mDialogArray;
    // Dialogs made while the shared communicator is not bound, added when it binds.
    private static final ArrayList<ScupDialog> mWaitingDialogs = new ArrayList<>();

    /**
     * Widgets attached to this dialog. findWidget searches it for incoming widget events,
     * onRecovery replays it, and onDestroy detaches and empties it.
     */
    private final LinkedList<ScupWidgetBase> mWidgetList = new LinkedList<>();
    private ScupDialog.GestureListener mGestureListener = null;

    private int mTitleColor = Color.WHITE;
    /**
     * CRC32 id of the current title icon, or 0 when there is no icon.
     */
    private long mTitleIcon = 0;
    private int mTitleBgColor = 0x00ffffff;
    private String mTitleStr = "";
    private float mTitleTextSize = 4.63f;


    private Bitmap mBgImage;
    /**
     * Content id of mBgImage. It starts at 0, the same id a null image gets, so clearing an image
     * that was never set sends nothing unless forced.
     */
    private long mBgImageId = 0;
    private int mBgColor = Color.BLACK;

    /**
     * All three arrays are indexed by BUTTON_STATE_*. The constructor fills the colors of the
     * first three states and leaves DISABLE at 0.
     */
    private final int[] mActionButtonBgColor = new int[BUTTON_STATE_MAX];
    private final Bitmap[] mActionButtonBgImage = new Bitmap[BUTTON_STATE_MAX];
    private final long[] mActionButtonBgImageId = new long[BUTTON_STATE_MAX];
    private ActionButtonClickListener mActionButtonClickListener = null;
    private ScupDialog.BackPressedListener mBackPressedListener = null;
    private ScupDialog.TitleButtonClickListener mTitleButtonClickListener = null;
    /**
     * The images themselves are kept next to their ids so onRecovery can resend them.
     */
    private long mActionButtonImageId = 0;
    private long mTitleButtonImageId = 0;
    private Bitmap mTitleButtonImage;
    private Bitmap mTitleIconImage;
    private Bitmap mActionButtonImage;
    private boolean mTitleTransparency = false;
    private float mWidgetGap = 0;
    /**
     * Set by requestCapture and cleared after it has received one complete frame, so each request
     * yields at most one callback.
     */
    private CaptureListener mCaptureListener;
    // Shared by all dialogs: a widget's event goes to each open dialog in turn, found by its id.
    private static short mWidgetIdCount = 10001;

    /**
     * Set by finish and onDestroy. After that, getCommunicator throws for any further setter call.
     */
    private boolean mIsDestroyed = false;
    /**
     * Set from outside through setPausing; while it is true, resume() refuses to run.
     */
    private boolean mIsPausing = false;
    /**
     * Collects the capture chunks. It holds 432 * 128 * 2 = 110592 bytes, one 432x128 RGB_565
     * frame at two bytes per pixel.
     */
    private final ByteBuffer mImageByte = ByteBuffer.allocate(432 * 128 * 2);
    /**
     * Set by onCreate before anything else. getCommunicator throws while it is false, and
     * getDialogArray(true) filters on it.
     */
    private boolean mIsCreated = false;
    /**
     * Encoded images waiting for the device to ask for them, keyed by their CRC32 as an unsigned
     * value. updateImage removes an entry once it has been sent, and onDestroy clears the map.
     */
    private final LongSparseArray<BitmapPair> mBitmapArray = new LongSparseArray<>();

    private ScupDialog.UpdateCompleteListener mUpdateCompleteListener = null;

    /**
     * Holds what updateImage needs for one image: the encoding type for the header, the source
     * bitmap for its width and height, and the encoded bytes that are sent in chunks.
     */
    static class BitmapPair {
        private final int mType;
        private final Bitmap mBitmap;
        private final byte[] mBuffer;

        BitmapPair(int type, Bitmap bitmap, byte[] data) {
            mType = type;
            mBitmap = bitmap;
            mBuffer = data;
        }

        Bitmap getBitmap() {
            return mBitmap;
        }

        byte[] getBuffer() {
            return mBuffer;
        }

        int getType() {
            return mType;
        }
    }

    /**
     * Installed on the communicator only by the first constructor. It is an instance field, but it
     * works on the static lists, so it serves every dialog.
     */
    private final ScupCommunicator.OnCommandListener mOnCommand = new ScupCommunicator.OnCommandListener() {
        @Override
        public int onBind() {
            // Adds every dialog made while the communicator was not bound. addDialog skips a
            // dialog already in the list, so a repeated bind does not send a second add command.
            for (ScupDialog dialog : mWaitingDialogs.toArray(new ScupDialog[0]))
                dialog.addDialog();
            // The list is cleared after the loop has run over a copy, so a later bind does not add
            // these dialogs again.
            mWaitingDialogs.clear();
            return 0;
        }

        @Override
        public int onDisconnect() {
            return 0;
        }

        @Override
        public int onConnect() {
            return 0;
        }

        @Override
        public int onCommand(byte[] packet, int cursor) {
            ByteBuffer command = ByteBuffer.wrap(packet);
            command.order(ByteOrder.LITTLE_ENDIAN);

            int dlgId;
            dlgId = command.getInt(cursor);
            cursor += 4;
            int classId = command.get(cursor);
            classId &= 0x7f;
            cursor += 1;
            int funcId = command.get(cursor);
            funcId &= 0x3f;
            cursor += 1;

            Log.i(TAG, "Insst = " + dlgId + ", classId = " + classId + ", funcId = " + funcId);

            // direct dispatching
            for (ScupDialog dlg : mDialogArray) {
                if (dlg.getId() == dlgId) {
                    cursor = dlg.onCommand(dlgId, classId, funcId, command, cursor);
                    return cursor;
                }
            }

            // Indirect dispatching, over a copy: a widget's event may open a dialog.
            for (ScupDialog dlg : mDialogArray.toArray(new ScupDialog[0])) {
                // Each dialog passes the command to a widget with that id, or returns the cursor
                // unchanged. The cursor is handed from dialog to dialog, so once a widget has
                // consumed the parameters, the dialogs after it see the advanced position.
                cursor = dlg.onCommand(dlgId, classId, funcId, command, cursor);
            }

            return cursor;
        }

        @Override
        public int onControlCommand(int controlCommand, byte[] packet, int cursor) {
            return 0;
        }
    };

    /**
     * @param context the application context
     * @see   android.app.Service
     * @see   android.content.Context
     */
    public ScupDialog(Context context) {
        // Scup must be initialized and context must be non-null, or the constructor throws before
        // any static state is touched.
        if (!Scup.isInitialized()) {
            throw new IllegalStateException("Scup is not initialized");
        }

        if (context == null) {
            throw new IllegalArgumentException("context can not be null.");
        }

        mContext = context;
        mHandler = new Handler();
        mAnimationType = ANIMATION_NONE;

        // The shared list is created on first use, so it stays null until the first dialog is
        // constructed.
        if (mDialogArray == null)
            mDialogArray = new ArrayList<>();
        mId = getNewId();
        Log.i(TAG, "New Dialog (" + mId + ")");

        // If a communicator already exists and is bound, the add command goes out at once. If it
        // is not bound, the dialog waits in mWaitingDialogs and connect is called again so that
        // onBind adds it.
        if (mCom != null) {
            if (mCom.isBinded()) {
                addDialog();
            } else {
                mWaitingDialogs.add(this);
                mCom.connect("");
            }

            // The count rises once per construction in both branches, and onDestroy lowers it once
            // per dialog.
            mComRefCount++;
            // Default colors for the normal, pushed and selected states of the action button. The
            // disabled state stays 0.
            mActionButtonBgColor[BUTTON_STATE_NORMAL] = 0xff48413c;
            mActionButtonBgColor[BUTTON_STATE_PUSH] = 0xff635d59;
            mActionButtonBgColor[BUTTON_STATE_SELECT] = 0xffff0000;
        } else {
            // The first dialog creates the communicator, installs mOnCommand, queues itself and
            // connects. If connect leaves it bound at once, addDialog runs here. The later onBind
            // then finds the dialog already in mDialogArray and skips it.
            mCom = ScupCommunicatorFactory.getCommunicator(mContext);
            mCom.setOnCommandListener(mOnCommand);
            mWaitingDialogs.add(this);
            mCom.connect("");

            if (mCom.isBinded()) {
                addDialog();
            }

            mComRefCount++;
            mActionButtonBgColor[BUTTON_STATE_NORMAL] = 0xff48413c;
            mActionButtonBgColor[BUTTON_STATE_PUSH] = 0xff635d59;
            mActionButtonBgColor[BUTTON_STATE_SELECT] = 0xffff0000;
        }
    }

    /**
     * @param context the application context
     * @param type    the animation type used when the dialog is shown.
     * @see   android.app.Service
     * @see   android.content.Context
     */
    public ScupDialog(Context context, int type) {
        // The type is only stored here. onCreate sends it through setAnimationType.
        this(context);
        mAnimationType = type;
    }

    private int[] getActionButtonBackgroundColor() {
        // Returns a copy, so a caller cannot change the cached colors behind the change check in
        // setActionButtonBackgroundColor.
        return mActionButtonBgColor.clone();
    }

    /**
     * Compresses the bitmap to PNG, takes the CRC32 of the PNG bytes as its id and caches the
     * bytes under it. The same pixels give the same id, which is what the setters' change checks
     * compare.
     */
    private long getBitmapId_PNG(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

        byte[] buffer = out.toByteArray();

        Checksum checksum = new CRC32();
        checksum.update(buffer, 0, buffer.length);

        long id = checksum.getValue();

        mBitmapArray.put(id, new BitmapPair(IMAGE_TYPE_PNG, bitmap, buffer));

        return id;
    }

    /**
     * Builds an RGB_565 copy unless the bitmap already uses that config. The buffer holds its
     * pixels followed by the alpha plane of the original bitmap when it has alpha. The CRC32 of
     * the whole buffer is the id.
     */
    private long getBitmapId_RAW(Bitmap bitmap) {
        Bitmap b;
        if (bitmap.getConfig() != Bitmap.Config.RGB_565)
            b = bitmap.copy(Bitmap.Config.RGB_565, bitmap.isMutable());
        else
            b = bitmap;

        Bitmap alpha = null;
        if (bitmap.hasAlpha()) {
            alpha = bitmap.extractAlpha();
        }

        int size = b.getByteCount();
        if (alpha != null) {
            size += alpha.getByteCount();
        }

        // The size counts alpha.getByteCount(), which includes row padding. Only width bytes per
        // row are written below, so when rowBytes is larger than width the tail of the buffer
        // stays zero, yet it is still hashed and cached.
        ByteBuffer buffer = ByteBuffer.allocate(size);

        b.copyPixelsToBuffer(buffer);

        long id;

        if (alpha != null) {
            ByteBuffer ab = ByteBuffer.allocate(alpha.getByteCount());
            alpha.copyPixelsToBuffer(ab);
            int width = alpha.getWidth();
            int height = alpha.getHeight();
            int stride = alpha.getRowBytes();

            // Copies each alpha row without its stride padding. With width 30 and rowBytes 32, the
            // 2 trailing bytes of every row are skipped.
            for (int row = 0; row < height; row++) {
                buffer.put(ab.array(), row * stride, width);
            }

            Checksum checksum = new CRC32();
            checksum.update(buffer.array(), 0, size);

            id = checksum.getValue();

            mBitmapArray.put(id, new BitmapPair(IMAGE_TYPE_RAW_BITMAP, bitmap, buffer.array()));
        } else {
            Checksum checksum = new CRC32();
            checksum.update(buffer.array(), 0, size);

            id = checksum.getValue();

            mBitmapArray.put(id, new BitmapPair(IMAGE_TYPE_RAW_BITMAP, bitmap, buffer.array()));
        }


        return id;
    }


    /**
     * Encodes the bitmap with ScupSpiCodec, takes the CRC32 of the result as its id and caches it
     * as IMAGE_TYPE_SPI. If encoding returns null, the error is logged, nothing is cached and the
     * id is 0, the same as for no image.
     */
    private long getBitmapId_SPI(Bitmap bitmap) {
        byte[] buffer = ScupSpiCodec.encode(bitmap, 28);
        long id = 0;

        if (buffer == null) {
            Log.e(TAG, "Fail to convert Bitmap to internal format");
        } else {
            Checksum checksum = new CRC32();
            checksum.update(buffer, 0, buffer.length);

            id = checksum.getValue();

            mBitmapArray.put(id, new BitmapPair(IMAGE_TYPE_SPI, bitmap, buffer));
        }

        return id;
    }

    /**
     * With false it returns the live static list itself, which is null before any dialog exists.
     * With true it returns a new list holding only the dialogs whose onCreate has run.
     */
    static ArrayList<ScupDialog> getDialogArray(boolean isCreated) {
        ArrayList<ScupDialog> arrayList = new ArrayList<>();

        if (!isCreated) {
            return mDialogArray;
        } else {
            for (int i = 0; i < mDialogArray.size(); i++) {
                ScupDialog dialog = mDialogArray.get(i);
                if (dialog.isCreated()) {
                    arrayList.add(dialog);
                }
            }
        }
        return arrayList;
    }


    private float getScreenDensity() {
        return mDensity;
    }

    /**
     * Must run after mIsCreated is set, because getCommunicator throws otherwise. It reads the
     * device features into the size fields.
     */
    private void initialize() {
        ScupCommunicator com = getCommunicator();
        if (com == null)
            throw new IllegalStateException("not binded");

        try {
            // The features are parsed in order. A NumberFormatException stops at the first bad
            // one, leaving that field and every later field at its old value; a non-numeric DPI,
            // for example, leaves both pixel sizes at 0.
            mDeviceVersionCode = Integer.parseInt(mCom.getRemoteDeviceFeature("VERSIONCODE"));
            mWidth = Float.parseFloat(com.getRemoteDeviceFeature("WIDTH")) * 2.54f / 72.0f;
            mHeight = Float.parseFloat(com.getRemoteDeviceFeature("HEIGHT")) * 2.54f / 72.0f;
            mDensity = Float.parseFloat(com.getRemoteDeviceFeature("DPI"));
            String widthPixel = com.getRemoteDeviceFeature("WIDTHPIXEL");
            if (widthPixel.length() > 0) {
                mWidthPixel = Integer.parseInt(widthPixel);
            } else {
                mWidthPixel = 432;
            }
            String heightPixel = com.getRemoteDeviceFeature("HEIGHTPIXEL");
            if (heightPixel.length() > 0) {
                mHeightPixel = Integer.parseInt(heightPixel);
            } else {
                mHeightPixel = 128;
            }

            // Older devices need the widget gap in converted form, and the factor depends on the
            // current buttons, so the gap is sent again here.
            if (mDeviceVersionCode < 2) {
                updatePercentValue();
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses mCom directly rather than getCommunicator, so it does not check the created or
     * destroyed flags.
     */
    private void requestRecovery() {
        Log.i(TAG, "Dialog recovery is requested");
        if (mCom != null) {
            mCom.packCommand(mId, mId, CLASS_ID, FUNC_TEST_RECOVERY);
            // The dialog id goes into both 16-bit halves; id 101 gives (101 << 16) | 101 =
            // 6619237.
            mCom.packIntParam((getId() << 16) | getId(), false);
            mCom.send();
        }
    }

    /**
     * Because the id comes from the image content, setting an identical image sends nothing unless
     * force is set. getBitmapId still encodes and caches the bitmap on every call, and null gives
     * id 0.
     */
    private void setActionButton(Bitmap b, boolean force) {
        long id = getBitmapId(b);
        if (mActionButtonImageId != id || force) {
            mActionButtonImage = b;
            mActionButtonImageId = id;

            ScupCommunicator com = getCommunicator();
            if (com != null) {
                com.packCommand(mId, mId, CLASS_ID, FUNC_SET_SUBMIT_BUTTON);
                com.packBitmapParam(mActionButtonImageId, b, false);
                com.send();
            }
        }
    }

    private void setActionButtonBackgroundColor(int[] colors) {
        setActionButtonBackgroundColor(colors, false);
    }

    /**
     * The array must hold exactly BUTTON_STATE_MAX colors. All four are compared with the cache
     * and copied into it before the caller's array is sent.
     */
    private void setActionButtonBackgroundColor(int[] colors, boolean bForce) {
        if (colors == null)
            throw new IllegalArgumentException("Array size of color must be " + BUTTON_STATE_MAX);

        if (colors != null && colors.length != BUTTON_STATE_MAX)
            throw new IllegalArgumentException("Array size of color must be " + BUTTON_STATE_MAX);

        if (mActionButtonBgColor[BUTTON_STATE_NORMAL] != colors[BUTTON_STATE_NORMAL]
            || mActionButtonBgColor[BUTTON_STATE_PUSH] != colors[BUTTON_STATE_PUSH]
            || mActionButtonBgColor[BUTTON_STATE_SELECT] != colors[BUTTON_STATE_SELECT]
            || mActionButtonBgColor[BUTTON_STATE_DISABLE] != colors[BUTTON_STATE_DISABLE]
            || bForce) {
            System.arraycopy(colors, 0, mActionButtonBgColor, 0, BUTTON_STATE_MAX);
            ScupCommunicator com = getCommunicator();
            if (com != null) {
                com.packCommand(mId, mId, CLASS_ID, FUNC_SET_SUBMIT_BUTTON_BACKGROUND_COLOR);
                com.packIntArrayParam(colors, false);
                com.send();
            }
        }
    }

    /**
     * Each resource id is decoded through getBitmap, which throws Resources.NotFoundException for
     * one that cannot be decoded, before any image is compared or sent.
     */
    private void setActionButtonBackgroundImage(int[] imgResIds) {
        if (imgResIds == null || (imgResIds != null && imgResIds.length != BUTTON_STATE_MAX))
            throw new IllegalArgumentException("Array size of imageResId must be " + BUTTON_STATE_MAX);

        Bitmap[] bitmaps = new Bitmap[imgResIds.length];
        for (int i = 0; i < imgResIds.length; i++) {
            bitmaps[i] = getBitmap(imgResIds[i]);
        }
        setActionButtonBackgroundImage(bitmaps);
    }

    private void setActionButtonBackgroundImage(Bitmap[] image) {
        setActionButtonBackgroundImage(image, false);
    }

    /**
     * Every image, null included, is turned into an id first. The command is sent only if any
     * state's id differs from the cache or bForce is set.
     */
    private void setActionButtonBackgroundImage(Bitmap[] image, boolean bForce) {
        if (image == null || (image != null && image.length != BUTTON_STATE_MAX))
            throw new IllegalArgumentException("Array size of image must be " + BUTTON_STATE_MAX);


        ScupCommunicator com = getCommunicator();

        boolean bUnchanged = true;
        int[] ids = new int[image.length];
        int[] widths = new int[image.length];
        int[] heights = new int[image.length];
        int[] transparancies = new int[image.length];
        for (int i = 0; i < image.length; i++) {
            // The CRC32 is cast to int, which keeps its 32 bits but may make it negative. A null
            // image gets id 0 and zero dimensions.
            ids[i] = (int) getBitmapId(image[i]);
            if (image[i] != null) {
                widths[i] = image[i].getWidth();
                heights[i] = image[i].getHeight();
                transparancies[i] = (image[i].hasAlpha() ? 1 : 0);
            } else {
                widths[i] = 0;
                heights[i] = 0;
                transparancies[i] = 0;
            }

            if (mActionButtonBgImageId[i] != ids[i])
                bUnchanged = false;
        }

        if (!bForce && bUnchanged) return;

        for (int i = 0; i < image.length; i++) {
            mActionButtonBgImageId[i] = ids[i];
            mActionButtonBgImage[i] = image[i];
        }

        // The arrays were just copied, so every comparison holds here. Under force, each image is
        // encoded again and its id stored anew.
        if (bForce) {
            for (int i = 0; i < image.length; i++) {
                if (ids[i] == mActionButtonBgImageId[i]) {
                    ids[i] = (int) getBitmapId(image[i]);
                    mActionButtonBgImageId[i] = ids[i];
                }
            }
        }

        if (com != null) {
            com.packCommand(mId, mId, CLASS_ID, FUNC_SET_SUBMIT_BUTTON_BACKGROUND_IMAGE);
            com.packBitmapArrayParam(ids, image, false);
            com.send();
        }
    }

    private void setAnimationType(int aniType) {
        // The low byte must be a type from 0 to 4, and the upper bits may be at most
        // ANIMATION_WITHOUT_BUTTON. 0x101 (translate without button) passes, 0x200 is rejected and
        // 5 is rejected.
        if ((aniType & ~0xFF) > ANIMATION_WITHOUT_BUTTON || (aniType & 0xFF) < ANIMATION_NONE || (aniType & 0xFF) > ANIMATION_TRANSLATE_REVERSE) {
            throw new IllegalArgumentException("type is invalid.");
        }

        ScupCommunicator com = getCommunicator();
        if (com != null) {
            com.packCommand(mId, mId, CLASS_ID, FUNC_SET_ANIMATION);
            com.packIntParam(aniType, false);
            com.send();
        }
    }

    private void setBackEnabled(boolean enabled, boolean bForce) {
        if (bForce || mBackEnabled != enabled) {
            mBackEnabled = enabled;
            ScupCommunicator com = getCommunicator();
            if (com != null) {
                com.packCommand(mId, mId, CLASS_ID, FUNC_SET_BACK_ENABLED);
                com.packByteParam((byte) (enabled ? 1 : 0), false);
                com.send();
            }
            // percent2Point counts the back key, so on older devices a change here means every
            // widget and the dialog gap must be sent again.
            if (mDeviceVersionCode < 2) {
                for (ScupWidgetBase widget : mWidgetList) {
                    widget.updatePercentValue();
                }
                updatePercentValue();
            }
        }
    }

    private void setBackgroundColor(int color, boolean bForce) {
        if (bForce || mBgColor != color) {
            mBgColor = color;
            ScupCommunicator com = getCommunicator();
            if (com != null) {
                com.packCommand(mId, mId, CLASS_ID, FUNC_SET_BACKGROUND_COLOR);
                com.packIntParam(color, false);
                com.send();
            }
        }
    }

    /**
     * Nothing is encoded or sent while the communicator is null. A null image gets id 0, which
     * matches the initial mBgImageId, so clearing an unset image sends nothing unless forced.
     */
    private void setBackgroundImage(Bitmap bg, boolean bForce) {
        ScupCommunicator com = getCommunicator();

        if (com != null) {
            long id = getBitmapId(bg);
            if (bForce || mBgImageId != id) {
                mBgImage = bg;
                mBgImageId = id;
                com.packCommand(mId, mId, CLASS_ID, FUNC_SET_BACKGROUND_IMAGE);
                com.packBitmapParam(mBgImageId, bg, false);
                com.send();
            }
        }
    }

    private void setTitleBackgroundColor(int color, boolean bForce) {
        if (mTitleBgColor != color || bForce) {
            mTitleBgColor = color;
            ScupCommunicator com = getCommunicator();
            if (com != null) {
                com.packCommand(mId, mId, CLASS_ID, FUNC_SET_TITLE_BACKGROUND_COLOR);
                com.packIntParam(color, false);
                com.send();
            }
        }
    }

    private void setTitleBorderColor(int color, boolean bForce) {
        if (bForce || mTitleBorderColor != color) {
            mTitleBorderColor = color;
            ScupCommunicator com = getCommunicator();
            if (com != null) {
                com.packCommand(mId, mId, CLASS_ID, FUNC_SET_TITLE_BORDER_COLOR);
                com.packIntParam(color, false);
                com.send();
            }
        }
    }

    private void setTitleBorderStyle(int style, boolean bForce) {
        // Any style from 0 to TITLE_BORDER_MAX - 1 is accepted, including the ones whose constants
        // are private.
        if (style < 0 || style >= TITLE_BORDER_MAX) {
            throw new IllegalArgumentException("Not support style type - " + style);
        }
        if (bForce || mTitleStyle != style) {
            mTitleStyle = style;
            ScupCommunicator com = getCommunicator();
            if (com != null) {
                com.packCommand(mId, mId, CLASS_ID, FUNC_SET_TITLE_BORDER_STYLE);
                com.packIntParam(style, false);
                com.send();
            }
        }
    }

    private void setTitleBorderWidth(float width, boolean bForce) {
        // The tests are negated so that NaN fails both of them and is rejected along with values
        // outside 0..50.
        if (!(width >= 0.0f) || !(width <= 50.0f))
            throw new IllegalArgumentException("width can not be negative or greater than 50.");
        if (bForce || mTitleBorderWidth != width) {
            mTitleBorderWidth = width;

            ScupCommunicator com = getCommunicator();
            if (com != null) {
                // Older devices get the value times 1.26662 on the non-percent command, so the
                // default 0.24 goes out as about 0.304. Newer devices get the value unchanged.
                if (mDeviceVersionCode < 2) {
                    com.packCommand(mId, mId, CLASS_ID, FUNC_SET_TITLE_BORDER_WIDTH);
                    com.packFloatParam(mTitleBorderWidth * 1.26662f, false);
                } else {
                    com.packCommand(mId, mId, CLASS_ID, FUNC_SET_TITLE_BORDER_WIDTH_PERCENT);
                    com.packFloatParam(mTitleBorderWidth, false);
                }
                com.send();
            }
        }
    }

    /**
     * A new image is sent when its content id differs from the cached one, or always under force.
     * The forced path encodes the bitmap a second time.
     */
    private void setTitleButton(Bitmap b, boolean bForce) {
        long id = getBitmapId(b);
        if (mTitleButtonImageId != id || bForce) {
            if (id == mTitleButtonImageId)
                id = getBitmapId(b);
            mTitleButtonImageId = id;
            mTitleButtonImage = b;
            ScupCommunicator com = getCommunicator();
            if (com != null) {
                com.packCommand(mId, mId, CLASS_ID, FUNC_SET_TITLE_BUTTON);
                com.packBitmapParam(mTitleButtonImageId, b, false);
                com.send();
            }
        }
    }

    private void setTitleTextColor(int color, boolean bForce) {
        if (bForce || mTitleColor != color) {
            mTitleColor = color;
            ScupCommunicator com = getCommunicator();
            if (com != null) {
                com.packCommand(mId, mId, CLASS_ID, FUNC_SET_TITLE_COLOR);
                com.packIntParam(color, false);
                com.send();
            }
        }
    }

    private void setTitleTextSize(float size, boolean bForce) {
        // Accepts sizes in (0, TITLE_TEXT_SIZE_MAX]. The negated tests reject NaN as well.
        if (!(size > 0.0f) || !(size <= TITLE_TEXT_SIZE_MAX)) {
            throw new IllegalArgumentException("size should be 0.1 ~ ScupDialog.TITLE_TEXT_SIZE_MAX value.");
        }

        if (bForce || mTitleTextSize != size) {
            mTitleTextSize = size;
            ScupCommunicator com = getCommunicator();
            if (com != null) {
                // On older devices the size is scaled by 1.26662, so the default 4.63 goes out as
                // about 5.864. Newer devices receive it unchanged on the percent command.
                if (mDeviceVersionCode < 2) {
                    com.packCommand(mId, mId, CLASS_ID, FUNC_SET_TITLE_TEXT_SIZE);
                    com.packFloatParam(mTitleTextSize * 1.26662f, false);
                } else {
                    com.packCommand(mId, mId, CLASS_ID, FUNC_SET_TITLE_TEXT_SIZE_PERCENT);
                    com.packFloatParam(mTitleTextSize, false);
                }
                com.send();
            }
        }
    }

    private void setTitleTransparencyEnabled(boolean enabled, boolean bForce) {
        if (bForce || mTitleTransparency != enabled) {
            mTitleTransparency = enabled;
            byte flag = (byte) (enabled ? 1 : 0);
            ScupCommunicator com = getCommunicator();
            if (com != null) {
                com.packCommand(mId, mId, CLASS_ID, FUNC_SET_TITLE_TRANSPARENCY);
                com.packByteParam(flag, false);
                com.send();
            }
        }
    }

    private void setWidgetAlignment(int align, boolean bForce) {
        // 3 is accepted as well: both center flags ORed together (1 | 2).
        if (align != WIDGET_ALIGN_NONE && align != WIDGET_ALIGN_HORIZONTAL_CENTER
            && align != WIDGET_ALIGN_VERTICAL_CENTER && align != 3)
            throw new IllegalArgumentException("align is invalid.");

        ScupCommunicator com = getCommunicator();
        if (mAlign != align || bForce) {
            mAlign = align;
            if (com != null) {
                com.packCommand(mId, mId, CLASS_ID, FUNC_SET_WIDGET_ALIGN);
                com.packIntParam(align, false);
                com.send();
            }
        }
    }


    /**
     * Answers a device request by sending one cached image as a header command followed by data
     * commands. The boolean on each pack call is true for every parameter but the last.
     */
    private void updateImage(long id) {
        ScupCommunicator com = getCommunicator();
        if (com != null) {
            // The id arrives as a signed int. The mask restores the unsigned CRC key, so -1
            // becomes 4294967295.
            id = id & 0xffffffffL;
            if (mBitmapArray.indexOfKey(id) == -1) return;

            BitmapPair data = mBitmapArray.get(id);

            if (data != null) {
                int type = data.getType();

                Bitmap bitmap = data.getBitmap();

                byte[] buffer = data.getBuffer();

                Log.d(TAG, String.format("SSM Send bitmap %8x", id));

                com.packCommand(mId, mId, CLASS_ID, FUNC_SEND_BITMAP_HEADER);
                com.packIntParam((int) id, true);
                com.packByteParam((byte) type, true);
                com.packIntParam(bitmap.getWidth(), true);
                com.packIntParam(bitmap.getHeight(), true);
                // The fourth header value is width times 2, the row size of a 2-byte-per-pixel
                // image.
                com.packIntParam(bitmap.getWidth() * 2, true);
                com.packIntParam(buffer.length, true);
                com.packByteParam((byte) 0, false);
                com.send();

                int transfer_size = buffer.length;

                // The data goes in chunks of at most 255 * 128 = 32640 bytes. A 70000-byte buffer
                // is sent as 32640, 32640 and 4720 bytes, each with its offset implied by the
                // running total.
                while (transfer_size > 0) {
                    com.packCommand(mId, mId, CLASS_ID, FUNC_SEND_BITMAP_DATA);
                    com.packIntParam((int) id, true);

                    int offset = buffer.length - transfer_size;
                    int data_size;
                    if (transfer_size > 255 * 128) {
                        data_size = 255 * 128;
                    } else {
                        data_size = transfer_size;
                    }

                    com.packIntParam(data_size, true);
                    com.packByteArrayParam(buffer, offset, data_size);
                    com.send();

                    transfer_size -= data_size;
                }

                // The entry is dropped once sent, so the device can request this id only once
                // until a setter caches the image again.
                mBitmapArray.remove(id);
            }

        }
    }

    /**
     * The contains check makes repeated calls, such as from both the constructor and onBind, send
     * the add command only once. mCom is used directly because the dialog is not created yet.
     */
    void addDialog() {
        if (!mDialogArray.contains(this)) {
            Log.i(TAG, "Add dialog (" + mId + ")");
            mDialogArray.add(this);
            mCom.packCommand(mId, mId, CLASS_ID, FUNC_ADD_DIALOG);
            mCom.packVoidParam();

            // If sending fails, onCreateFailed is posted to the handler of the constructing thread
            // rather than called inside this call.
            if (mCom.send() < 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onCreateFailed("FAILED_TO_SEND_THE_COMMANND");
                    }
                });
            }
        }
    }

    /**
     * The widget is added to the list only once, but the add command is sent on every call.
     */
    void addWidget(ScupWidgetBase widget) {
        ScupCommunicator com = getCommunicator();
        if (com != null) {
            int wid = mWidgetList.indexOf(widget);
            if (wid == -1) {
                mWidgetList.add(widget);
            }
            com.packCommand(mId, mId, CLASS_ID, FUNC_ADD_WIDGET);
            com.packIntParam(widget.getClassId(), true);
            com.packShortParam((short) widget.getId(), false);
            com.send();
        }
    }

    /**
     * Unchecks every other checked radio button in this dialog that has the same group id as the
     * given one. Other widget types are ignored.
     */
    void deselectRadioButton(ScupWidgetBase widget) {
        if ((widget instanceof ScupRadioButton)) {
            int groupId = ((ScupRadioButton) widget).getGroupId();
            for (ScupWidgetBase o : mWidgetList) {
                if ((o instanceof ScupRadioButton)) {
                    if (o == widget) continue;
                    if (((ScupRadioButton) o).getGroupId() == groupId && ((ScupRadioButton) o).isChecked()) {
                        ((ScupRadioButton) o).setUnchecked();
                    }
                }
            }
        }
    }

    /**
     * Uses the display metrics of the Android context, not the remote device's. At density 2.0, 10
     * dp gives 20 px.
     */
    int dp2px(int dp) {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Linear search that returns the first widget with this id, or null.
     */
    ScupWidgetBase findWidget(int id) {
        for (ScupWidgetBase widget : mWidgetList) {
            if (widget.getId() == id) return widget;
        }
        return null;
    }

    /**
     * Finishes the dialog.
     */
    public void finish() {

        Log.i(TAG, "Finish dialog (" + mId + ")");

        // Repeated calls do nothing. The remove command is sent before the dialog is marked
        // destroyed, because getCommunicator refuses to work after that.
        if (!mIsDestroyed) {
            removeDialog();
            mIsDestroyed = true;
            onDestroy();
        }
    }

    /**
     * Gets the background color of dialog
     *
     * @see #setBackgroundColor
     */
    public int getBackgroundColor() {
        return mBgColor;
    }

    Bitmap getBitmap(int imgResId) {
        Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), imgResId);
        if (b == null) {
            throw new Resources.NotFoundException("Can't find Bitmap. imgResId - " + imgResId);
        }
        return b;
    }

    /**
     * Every non-null bitmap takes the SPI encoding. Both a null bitmap and a failed encoding yield
     * id 0.
     */
    long getBitmapId(Bitmap b) {
        if (b == null) return 0;

        return getBitmapId_SPI(b);
    }

    /**
     * Throws before onCreate and after destruction. Even when it passes, it can return null once
     * the communicator has been disconnected, which is why callers check for null.
     */
    ScupCommunicator getCommunicator() {
        if (!mIsCreated)
            throw new IllegalStateException("OnCreate is not called");
        if (mIsDestroyed)
            throw new IllegalStateException("Dialog is already destroyed");
        return mCom;
    }

    /**
     * Gets the Context.
     */
    public Context getContext() {
        return mContext;
    }

    int getDeviceVersionCode() {
        return mDeviceVersionCode;
    }

    /**
     * Gets the ID number of the dialog.
     */
    public short getId() {
        return mId;
    }

    short getNewId() {
        // Post-increment, so the first dialog gets 100.
        return sDialogIdCount++;
    }

    short getNewWidgetId() {
        // Static and shared by all dialogs, so widget ids are unique across them; the first is
        // 10001.
        return mWidgetIdCount++;
    }

    /**
     * Gets the height of screen.
     */
    public float getScreenHeight() {
        return mHeight;
    }

    /**
     * Gets the height(pixel) of screen.
     */
    public int getScreenHeightPixel() {
        return mHeightPixel;
    }

    /**
     * Gets the width of screen.
     */
    public float getScreenWidth() {
        return mWidth;
    }

    /**
     * Gets the width(pixel) of screen.
     */
    public int getScreenWidthPixel() {
        return mWidthPixel;
    }

    String getString(int id) {
        return mContext.getResources().getString(id);
    }

    /**
     * Gets the title of dialog
     *
     * @see #setTitle
     */
    public String getTitle() {
        return mTitleStr;
    }

    /**
     * Gets the title background color of dialog
     *
     * @see #setTitleBackgroundColor
     */
    public int getTitleBackgroundColor() {
        return mTitleBgColor;
    }

    /**
     * Gets the title border color of dialog
     *
     * @see #setTitleBorderColor
     */
    public int getTitleBorderColor() {
        return mTitleBorderColor;
    }

    /**
     * Gets the title border style of dialog
     *
     * @see #setTitleBorderStyle
     */
    public int getTitleBorderStyle() {
        return mTitleStyle;
    }

    /**
     * Gets the title border width of dialog
     *
     * @see #setTitleBorderWidth
     */
    public float getTitleBorderWidth() {
        return mTitleBorderWidth;
    }

    /**
     * Gets the title text color of dialog
     *
     * @see #setTitleTextColor
     */
    public int getTitleTextColor() {
        return mTitleColor;
    }

    /**
     * Gets the title text size of dialog
     *
     * @see #setTitleTextSize
     */
    public float getTitleTextSize() {
        return mTitleTextSize;
    }

    /**
     * Gets the widget alignment of dialog
     *
     * @see #setWidgetAlignment
     */
    public int getWidgetAlignment() {
        return mAlign;
    }

    /**
     * Gets the widget gap(%) of dialog
     *
     * @see #setWidgetGap
     */
    public float getWidgetGap() {
        return mWidgetGap;
    }

    /**
     * Checks whether the Back Key is enabled or not
     *
     * @see #setBackEnabled
     */
    public boolean isBackEnabled() {
        return mBackEnabled;
    }

    boolean isCreated() {
        return mIsCreated;
    }

    boolean isDestroyed() {
        return mIsDestroyed;
    }

    /**
     * Checks whether the transparency of title is enabled or not
     *
     * @see #isTitleTransparencyEnabled
     */
    public boolean isTitleTransparencyEnabled() {
        return mTitleTransparency;
    }

    // Parameter data type codes: 1 byte, 3 int, 5 float, 7 string
    int onCommand(int dialogId, int classId, int funcId, ByteBuffer command, int cursor) {
        // A command not aimed at this dialog's id and class is treated as a widget event, with the
        // id field used as the widget id. Parameters are a type byte followed by a value: 1 byte,
        // 3 int (4 bytes), 5 float (4 bytes), 7 string (two bytes per character plus two). On a
        // type mismatch the cursor moves past the type byte only and parsing stops.
        if (dialogId != getId() || classId != CLASS_ID) {
            ScupWidgetBase widget = findWidget(dialogId);
            if (widget != null) return widget.onCommand(dialogId, classId, funcId, command, cursor);
            return cursor;
        }

        switch (funcId) {
            case RECV_SUBMIT_BUTTON_LISTENER: {
                if (mActionButtonClickListener == null) {
                    Log.e(TAG, "Invalid command. Dialog button listener is not set.");
                    break;
                }

                {
                    if (ScupCommunicator.unpackDataType(command, cursor) != 3) {
                        Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                        ++cursor;
                        break;
                    }
                    ++cursor;
                    int wid = ScupCommunicator.unpackIntParam(command, cursor);
                    cursor += 4;

                    if (ScupCommunicator.unpackDataType(command, cursor) != 1) {
                        Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                        ++cursor;
                        break;
                    }
                    ++cursor;
                    byte state = ScupCommunicator.unpackByteParam(command, cursor);
                    ++cursor;

                    // The device echoes the hashCode registered by setActionButtonClickListener.
                    // An event for an earlier listener, or with a non-zero state, is ignored.
                    if (mActionButtonClickListener.hashCode() != wid || state != 0) {
                        Log.i(TAG, "ScupDialog : Button Click Listener : Id isn't equal. " + mActionButtonClickListener.hashCode() + "/" + wid);
                        break;
                    }

                    mActionButtonClickListener.onClick(this);
                }
                break;
            }
            case RECV_TITLE_BUTTON_LISTENER: {
                if (mTitleButtonClickListener == null) {
                    Log.e(TAG, "Invalid command. Dialog button listener is not set.");
                    break;
                }

                {
                    if (ScupCommunicator.unpackDataType(command, cursor) != 3) {
                        Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                        ++cursor;
                        break;
                    }
                    ++cursor;
                    int wid = ScupCommunicator.unpackIntParam(command, cursor);
                    cursor += 4;

                    if (ScupCommunicator.unpackDataType(command, cursor) != 1) {
                        Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                        ++cursor;
                        break;
                    }
                    ++cursor;
                    byte state = ScupCommunicator.unpackByteParam(command, cursor);
                    ++cursor;
                    if (mTitleButtonClickListener.hashCode() != wid || state != 0) {
                        Log.i(TAG, "ScupDialog : Button Click Listener : Id isn't equal. " + mTitleButtonClickListener.hashCode() + "/" + wid);
                        break;
                    }
                    mTitleButtonClickListener.onClick(this);
                }
                break;
            }

            case RECV_UPDATE_IMAGE: {
                {
                    if (ScupCommunicator.unpackDataType(command, cursor) != 3) {
                        Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                        ++cursor;
                        break;
                    }
                    ++cursor;
                    // The device asks for a cached image by its id, and updateImage sends it if it
                    // is still in mBitmapArray.
                    int id = ScupCommunicator.unpackIntParam(command, cursor);
                    cursor += 4;

                    updateImage(id);
                }
                break;
            }

            case RECV_DEBUG_MESSAGE:
                try {
                    if (ScupCommunicator.unpackDataType(command, cursor) != 1) {
                        Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                        ++cursor;
                        break;
                    }
                    ++cursor;
                    byte level = ScupCommunicator.unpackByteParam(command, cursor);
                    ++cursor;
                    if (ScupCommunicator.unpackDataType(command, cursor) != 7) {
                        Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                        ++cursor;
                        break;
                    }
                    ++cursor;
                    String tag = ScupCommunicator.unpackStringParam(command, cursor);
                    cursor += 2 * tag.length() + 2;

                    if (ScupCommunicator.unpackDataType(command, cursor) != 7) {
                        Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                        ++cursor;
                        break;
                    }
                    ++cursor;
                    String str = ScupCommunicator.unpackStringParam(command, cursor);
                    cursor += 2 * str.length() + 2;
                    // Level 0 is logged as an error, 1 as a warning and anything else as debug,
                    // under the tag sent by the device.
                    switch (level) {
                        case 0:
                            Log.e(tag, str);
                            break;
                        case 1:
                            Log.w(tag, str);
                            break;
                        default:
                            Log.d(tag, str);
                            break;
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Error while printing received log");
                    e.printStackTrace();
                }
                break;
            case RECV_SCREEN_CONFIG_CHANGE:
                try {
                    // A type mismatch breaks out of the whole switch and skips onScreenChanged. An
                    // exception is caught instead, and the callback then runs with whichever
                    // fields were already updated.
                    if (ScupCommunicator.unpackDataType(command, cursor) != 5) {
                        Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                        ++cursor;
                        break;
                    }
                    cursor++;

                    mWidth = ScupCommunicator.unpackFloatParam(command, cursor);
                    cursor += 4;

                    if (ScupCommunicator.unpackDataType(command, cursor) != 5) {
                        Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                        ++cursor;
                        break;
                    }
                    cursor++;

                    mHeight = (ScupCommunicator.unpackFloatParam(command, cursor));
                    cursor += 4;

                    if (ScupCommunicator.unpackDataType(command, cursor) != 5) {
                        Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                        ++cursor;
                        break;
                    }
                    cursor++;
                    mDensity = (ScupCommunicator.unpackFloatParam(command, cursor));
                    cursor += 4;

                    if (ScupCommunicator.unpackDataType(command, cursor) != 3) {
                        Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                        ++cursor;
                        break;
                    }
                    cursor++;
                    mWidthPixel = (ScupCommunicator.unpackIntParam(command, cursor));
                    cursor += 4;

                    if (ScupCommunicator.unpackDataType(command, cursor) != 3) {
                        Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                        ++cursor;
                        break;
                    }
                    cursor++;
                    mHeightPixel = (ScupCommunicator.unpackIntParam(command, cursor));
                    cursor += 4;

                } catch (Exception e) {
                    Log.d(TAG, "Error while printing received log");
                    e.printStackTrace();
                }

                // Width and height here are the raw floats sent by the device, not the scaled
                // values that initialize computes.
                onScreenChanged(mWidth, mHeight, mWidthPixel, mHeightPixel);

                break;

            case RECV_UPDATE_COMPLETE_LISTENER: {
                if (mUpdateCompleteListener == null) {
                    Log.e(TAG, "Invalid command. Dialog state listener is not set.");
                    break;
                }
                {
                    if (ScupCommunicator.unpackDataType(command, cursor) != 3) {
                        Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                        ++cursor;
                        break;
                    }
                    ++cursor;
                    int wid = ScupCommunicator.unpackIntParam(command, cursor);
                    cursor += 4;

                    if (ScupCommunicator.unpackDataType(command, cursor) != 1) {
                        Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                        ++cursor;
                        break;
                    }
                    ++cursor;
                    byte state = ScupCommunicator.unpackByteParam(command, cursor);
                    ++cursor;

                    // The uri is read only after the listener id matches. On a mismatch the cursor
                    // stays in front of the string.
                    if (mUpdateCompleteListener.hashCode() != wid || state != 0) {
                        Log.i(TAG, "ScupDialog : Update Complete Listener : Id isn't equal. " + mUpdateCompleteListener.hashCode() + "/" + wid);
                        break;
                    }
                    if (ScupCommunicator.unpackDataType(command, cursor) != 7) {
                        Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                        ++cursor;
                        break;
                    }
                    ++cursor;
                    String uri = ScupCommunicator.unpackStringParam(command, cursor);
                    cursor += 2 * uri.length() + 2;
                    mUpdateCompleteListener.onUpdateComplete(this, uri);
                }
                break;
            }

            case RECV_CAPTURE: {
                if (ScupCommunicator.unpackDataType(command, cursor) != 3) {
                    Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                    ++cursor;
                    break;
                }
                ++cursor;
                int flag = ScupCommunicator.unpackIntParam(command, cursor);
                cursor += 4;

                if (ScupCommunicator.unpackDataType(command, cursor) != 3) {
                    Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                    ++cursor;
                    break;
                }
                ++cursor;
                int size = ScupCommunicator.unpackIntParam(command, cursor);
                cursor += 4;

                // flag is the number of bytes still to come after this chunk, so a chunk fits only
                // when the remaining space equals flag + size. A first chunk of 32640 bytes with
                // flag 77952 fits the empty 110592-byte buffer. Any mismatch resets the position
                // to 0 and discards what was collected.
                if (mImageByte.remaining() != (flag + size)) {
                    mImageByte.rewind();
                    break;
                }

                mImageByte.put(command.array(), cursor, size);
                cursor += size;

                // flag 0 marks the final chunk. The buffer is flipped and copied into a fixed
                // 432x128 RGB_565 bitmap whatever the reported pixel size, then rewound for the
                // next capture.
                if (flag == 0) {
                    mImageByte.flip();
                    Bitmap bitmap = Bitmap.createBitmap(432, 128, Bitmap.Config.RGB_565);
                    bitmap.copyPixelsFromBuffer(mImageByte);
                    mImageByte.rewind();

                    if (mCaptureListener != null) {
                        mCaptureListener.onCapture(this, bitmap);
                        mCaptureListener = null;
                    }
                }

                break;
            }

            case RECV_STATE_LISTENER: {
                {
                    if (ScupCommunicator.unpackDataType(command, cursor) != 3) {
                        Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                        ++cursor;
                        break;
                    }
                    ++cursor;
                    int wid = ScupCommunicator.unpackIntParam(command, cursor);
                    cursor += 4;

                    if (ScupCommunicator.unpackDataType(command, cursor) != 1) {
                        Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                        ++cursor;
                        break;
                    }
                    ++cursor;

                    byte state = ScupCommunicator.unpackByteParam(command, cursor);
                    ++cursor;
                    // With a registered listener, only a matching id and state 0 call it. With no
                    // listener, the back event finishes the dialog.
                    if (mBackPressedListener != null) {
                        if (mBackPressedListener.hashCode() != wid || state != 0) {
                            Log.i(TAG, "ScupDialog : State Back Listener : Id isn't equal. " + mBackPressedListener.hashCode() + "/" + wid);
                            break;
                        }
                        mBackPressedListener.onBackPressed(this);
                    } else {
                        finish();
                    }
                }
                break;
            }


            case RECV_GESTURE_LISTENER: {
                if (mGestureListener == null) {
                    Log.e(TAG, "Invalid command. Dialog state listener is not set.");
                    break;
                }

                {
                    if (ScupCommunicator.unpackDataType(command, cursor) != 3) {
                        Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                        ++cursor;
                        break;
                    }
                    ++cursor;
                    int wid = ScupCommunicator.unpackIntParam(command, cursor);
                    cursor += 4;

                    if (ScupCommunicator.unpackDataType(command, cursor) != 1) {
                        Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                        ++cursor;
                        break;
                    }
                    ++cursor;

                    byte state = ScupCommunicator.unpackByteParam(command, cursor);
                    ++cursor;

                    // The state byte picks the gesture. A flick carries two ints, and a tap or
                    // double tap carries two floats. A listener id that does not match only logs.
                    if (mGestureListener.hashCode() == wid && state == RECV_GESTURE_FLICK_LISTENER) {

                        if (ScupCommunicator.unpackDataType(command, cursor) != 3) {
                            Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                            ++cursor;
                            break;
                        }
                        cursor++;

                        int x = ScupCommunicator.unpackIntParam(command, cursor);
                        cursor += 4;

                        if (ScupCommunicator.unpackDataType(command, cursor) != 3) {
                            Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                            ++cursor;
                            break;
                        }
                        cursor++;

                        int y = ScupCommunicator.unpackIntParam(command, cursor);
                        cursor += 4;

                        mGestureListener.onFlick(this, x, y);
                    } else if (mGestureListener.hashCode() == wid && state == RECV_GESTURE_TAP_LISTENER) {

                        if (ScupCommunicator.unpackDataType(command, cursor) != 5) {
                            Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                            ++cursor;
                            break;
                        }
                        cursor++;

                        float x = ScupCommunicator.unpackFloatParam(command, cursor);
                        cursor += 4;

                        if (ScupCommunicator.unpackDataType(command, cursor) != 5) {
                            Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                            ++cursor;
                            break;
                        }
                        cursor++;

                        float y = ScupCommunicator.unpackFloatParam(command, cursor);
                        cursor += 4;

                        mGestureListener.onSingleTap(this, x, y);
                    } else if (mGestureListener.hashCode() == wid && state == RECV_GESTURE_DOUBLE_TAP_LISTENER) {

                        if (ScupCommunicator.unpackDataType(command, cursor) != 5) {
                            Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                            ++cursor;
                            break;
                        }
                        cursor++;

                        float x = ScupCommunicator.unpackFloatParam(command, cursor);
                        cursor += 4;

                        if (ScupCommunicator.unpackDataType(command, cursor) != 5) {
                            Log.e(TAG, "Command interpreter error. " + classId + ", " + funcId);
                            ++cursor;
                            break;
                        }
                        cursor++;

                        float y = ScupCommunicator.unpackFloatParam(command, cursor);
                        cursor += 4;

                        mGestureListener.onDoubleTap(this, x, y);
                    } else {
                        Log.i(TAG, "ScupDialog : Gesture Listener : Id isn't equal. " + mGestureListener.hashCode() + "/" + wid);
                    }
                }

                break;
            }
        }

        return cursor;
    }

    /**
     * This callback is invoked when the client device inserted into the
     * cup stand gets the state of creation properly.
     *
     * @see #onDestroy
     */
    protected void onCreate() {
        Log.i(TAG, "Dialog is created (" + mId + ")");
        // The flag must be set before initialize, because initialize and setAnimationType both go
        // through getCommunicator. An override that skips this method leaves every setter
        // throwing.
        mIsCreated = true;
        initialize();
        setAnimationType(mAnimationType);
    }

    /**
     * This callback is invoked when creating ScupDialog is not compeleted.
     */
    protected void onCreateFailed(String message) {
        Log.i(TAG, "Dialog is not created (" + mId + ") : cause : " + message);
        // Only a dialog still in the list is removed. When none remain, a message on the current
        // thread's looper lowers the reference count and disconnects and clears the communicator
        // if the count has dropped to zero.
        if (mDialogArray.contains(this)) {
            mDialogArray.remove(this);
            if (mDialogArray.size() == 0) {
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        Log.i(TAG, "Disconnect communicator");
                        mComRefCount--;
                        if (mComRefCount > 0) {
                            super.handleMessage(msg);
                            return;
                        }
                        Log.i(TAG, "Really dsconnect");
                        if (mCom == null) {
                            super.handleMessage(msg);
                            return;
                        }
                        mCom.disconnect();
                        mCom = null;

                        super.handleMessage(msg);
                    }
                }.sendEmptyMessage(0);
            }
        }
        mId = 0;
    }

    /**
     * This callback is invoked when the dialog is destroyed.
     * In this callback, you have to release every resource you already
     * allocated from the system if possible.
     *
     * @see #onCreate
     */
    protected void onDestroy() {
        Log.i(TAG, "Dialog is destroyed (" + mId + ")");
        // Detaches every widget, forgets cached images and removes the dialog from both static
        // lists before the reference count falls.
        for (int i = 0; i < mWidgetList.size(); i++) {
            ScupWidgetBase widget = mWidgetList.get(i);
            widget.detachFromDialog();
        }
        mWidgetList.clear();
        mBitmapArray.clear();
        mDialogArray.remove(this);
        mWaitingDialogs.remove(this);

        // Each dialog drops the reference count. When the last dialog leaves, a handler message
        // disconnects the communicator if no dialog has been made since.
        mComRefCount--;
        // With two dialogs, the first destroyed leaves the count at 1 and the list non-empty. The
        // second brings it to 0, and the posted message disconnects and nulls mCom, so the next
        // constructor builds a new communicator.
        if (mDialogArray.size() == 0) {
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Log.i(TAG, "Disconnect communicator");
                    if (mComRefCount > 0) {
                        super.handleMessage(msg);
                        return;
                    }
                    Log.i(TAG, "Really dsconnect");
                    if (mCom == null) {
                        super.handleMessage(msg);
                        return;
                    }
                    mCom.disconnect();
                    mCom = null;

                    super.handleMessage(msg);
                }
            }.sendEmptyMessage(0);
            mIsDestroyed = true;
            mId = 0;
        } else {
            mIsDestroyed = true;
            mId = 0;
        }
    }

    /**
     * This callback is invoked when the device is temporarily separated.
     * in this callback, you have to stop time-consuming process,
     * suspend or stop some resource centric job.
     *
     * @see #onResume
     */
    protected void onPause() {
        Log.i(TAG, "Dialog is paused (" + mId + ")");
    }

    void onRecovery() {
        // Replays every cached setting with force so the device rebuilds the dialog, re-registers
        // the listeners with the same objects, recovers each widget and ends with
        // FUNC_RECOVERY_COMPLETE. It does nothing before onCreate.
        if (mIsCreated) {
            setTitleTransparencyEnabled(mTitleTransparency, true);
            setTitleTextSize(mTitleTextSize, true);
            setBackgroundColor(mBgColor, true);
            setBackgroundImage(mBgImage, true);
            setTitle(mTitleStr, mTitleIconImage);
            setTitleTextColor(mTitleColor, true);
            setWidgetGap(mWidgetGap, true);
            setActionButton(mActionButtonImage, true);
            setTitleButton(mTitleButtonImage, true);
            setActionButtonBackgroundColor(mActionButtonBgColor, true);
            setActionButtonBackgroundImage(mActionButtonBgImage, true);
            setActionButtonClickListener(mActionButtonClickListener);
            setTitleButtonClickListener(mTitleButtonClickListener);
            setBackPressedListener(mBackPressedListener);
            setGestureListener(mGestureListener);
            setUpdateCompleteListener(mUpdateCompleteListener);
            setBackEnabled(mBackEnabled, true);
            setTitleBorderColor(mTitleBorderColor, true);
            setTitleBorderWidth(mTitleBorderWidth, true);
            setTitleBorderStyle(mTitleStyle, true);
            setWidgetAlignment(mAlign, true);
            setTitleBackgroundColor(mTitleBgColor, true);

            for (ScupWidgetBase widget : mWidgetList) {
                widget.onRecovery();
            }
            Log.i(TAG, "Dialog recovery is completed");
            mCom.packCommand(mId, mId, CLASS_ID, FUNC_RECOVERY_COMPLETE);
            mCom.send();
        }
    }

    /**
     * This callback is invoked when the device is returned by user.
     * In this callback, you have to execute or restart the job which
     * you suspended or stopped in the callback onPause().
     *
     * @see #onPause
     */
    protected void onResume() {
        Log.i(TAG, "Dialog is resumed (" + mId + ")");
    }

    /**
     * This callback is invoked when a screen configuration is changed.
     *
     * @see #onCreate
     */
    protected void onScreenChanged(float width, float height, int widthPixel, int heightPixel) {

    }

    /**
     * The factor depends on how many of the back key and the action button listener are present.
     * With both, a gap of 10 becomes 8.76665. With neither, it becomes 12.40232.
     */
    float percent2Point(float gap) {
        int widgetCount = 0;
        if (mBackEnabled) widgetCount++;
        if (mActionButtonClickListener != null) widgetCount++;

        float value;
        switch (widgetCount) {
            default:
            case 1:
                value = gap * 1.058448f;
                break;
            case 0:
                value = gap * 1.240232f;
                break;
            case 2:
                value = gap * 0.876665f;
                break;
        }
        return value;
    }

    /**
     * Sends the remove command through mCom directly, so it still works while the dialog is being
     * finished.
     */
    void removeDialog() {
        Log.i(TAG, "Remove dialog (" + mId + ")");
        if (mCom != null) {
            mCom.packCommand(mId, mId, CLASS_ID, FUNC_REMOVE_DIALOG);
            mCom.packVoidParam();
            mCom.send();
        }
    }

    void removeWidget(ScupWidgetBase widget) {
        // The widget leaves the list before getCommunicator is checked, so it is removed even when
        // that call throws.
        mWidgetList.remove(widget);
        ScupCommunicator com = getCommunicator();
        if (com != null) {
            com.packCommand(mId, mId, CLASS_ID, FUNC_REMOVE_WIDGET);
            com.packShortParam((short) widget.getId(), false);
            com.send();
        }
    }

    /**
     * Requests to capture the dialog.
     * The captured image is passed to the given listener.
     */
    public void requestCapture(CaptureListener callback) {
        Log.i(TAG, "Capture dialog is requested");
        if (callback == null) {
            throw new IllegalArgumentException("listener can not be null.");
        }
        // The listener is stored before the request is sent, and a later request replaces it.
        mCaptureListener = callback;

        ScupCommunicator com = getCommunicator();
        if (com != null) {
            com.packCommand(mId, mId, CLASS_ID, FUNC_CAPTURE);
            com.packVoidParam();
            com.send();
        }
    }

    /**
     * Resumes the dialog after onPause().
     */
    public void resume() {
        // The top dialog is the last one in mDialogArray. If the list is empty, get(-1) throws
        // IndexOutOfBoundsException.
        if (mDialogArray.get(mDialogArray.size() - 1) != this) {
            throw new IllegalArgumentException("Only top level dialog can be resumed.");
        }

        if (mIsPausing) {
            throw new IllegalStateException("Can not call the resume() method in onPause().");
        }

        ScupCommunicator com = getCommunicator();
        if (com != null) {
            com.packCommand(mId, mId, CLASS_ID, FUNC_RESUME);
            com.packVoidParam();
            com.send();
        }
    }

    /**
     * Sets the action button image of dialog
     *
     * @see #getCommunicator
     * @see #onCommand
     * @see #setActionButtonBackgroundColor
     * @see #setActionButtonBackgroundImage
     */
    public void setActionButton(int imageResId) {
        setActionButton(getBitmap(imageResId));
    }

    /**
     * Sets the action button image of dialog
     *
     * @see #getCommunicator
     * @see #onCommand
     * @see #setActionButtonBackgroundColor
     * @see #setActionButtonBackgroundImage
     */
    public void setActionButton(Bitmap image) {
        setActionButton(image, false);
    }

    /**
     * Starts listening to the click event of the action button.
     *
     * @see #getCommunicator
     * @see #onCommand
     */
    public void setActionButtonClickListener(ActionButtonClickListener listener) {
        mActionButtonClickListener = listener;
        ScupCommunicator com = getCommunicator();
        if (com != null) {
            com.packCommand(mId, mId, CLASS_ID, FUNC_SET_SUBMIT_BUTTON_LISTENER);
            // The listener's hashCode is its registration id, echoed back with each click, and 0
            // means none. On older devices the gap is sent again because percent2Point counts this
            // listener.
            if (mActionButtonClickListener != null)
                com.packIntParam(mActionButtonClickListener.hashCode(), false);
            else
                com.packIntParam(0, false);
            com.send();

            if (mDeviceVersionCode < 2) {
                for (ScupWidgetBase widget : mWidgetList) {
                    widget.updatePercentValue();
                }
                updatePercentValue();
            }
        }
    }

    /**
     * Sets the back key of dialog
     *
     * @see #setBackPressedListener
     */
    public void setBackEnabled(boolean enabled) {
        setBackEnabled(enabled, false);
    }

    /**
     * Sets the listener called when the back key is pressed.
     * Without a listener, the dialog is finished on back.
     *
     * @see #setBackEnabled
     */
    public void setBackPressedListener(ScupDialog.BackPressedListener listener) {
        mBackPressedListener = listener;
        ScupCommunicator com = getCommunicator();
        if (com != null) {
            com.packCommand(mId, mId, CLASS_ID, FUNC_SET_STATE_LISTENER);
            // Registers the listener's hashCode, or 0 for none. With 0, a back event finishes the
            // dialog in onCommand.
            if (mBackPressedListener != null)
                com.packIntParam(mBackPressedListener.hashCode(), false);
            else
                com.packIntParam(0, false);
            com.send();
        }
    }

    /**
     * Sets the background color of dialog
     *
     * @see #getBackgroundColor
     * @see #setBackgroundImage
     */
    public void setBackgroundColor(int color) {
        setBackgroundColor(color, false);
    }

    /**
     * Sets the background image of dialog
     *
     * @see #setBackgroundColor
     * @see #setBackgroundImage
     */
    public void setBackgroundImage(int imgResId) {
        setBackgroundImage(getBitmap(imgResId));
    }

    /**
     * Sets the background image of dialog
     *
     * @see #setBackgroundColor
     * @see #setBackgroundImage
     */
    public void setBackgroundImage(Bitmap bg) {
        setBackgroundImage(bg, false);
    }
	
	/**
     * Sends a debug command to the device.
     *
     * @see #getCommunicator
     */
    public void setDebugCommand(String command, int value) {
		// One fixed command string also triggers requestRecovery before the command itself is
		// sent. command must not be null, because equals is called on it.
		if(command.equals("7bcc81c0-8e43-11e3-baa8-0800200c9a66")) {
				requestRecovery();
			}
		
        ScupCommunicator com = getCommunicator();
        if (com != null) {
            com.packCommand(mId, mId, CLASS_ID, FUNC_SET_DEBUG_COMMAND);
			com.packStringParam(command, true);
			com.packIntParam(value, false);
            com.send();
        }
    }

    /**
     * Starts listening to the gesture events of the dialog.
     *
     * @see #getCommunicator
     * @see #onCommand
     */
    public void setGestureListener(GestureListener listener) {
        mGestureListener = listener;
        ScupCommunicator com = getCommunicator();
        if (com != null) {
            com.packCommand(mId, mId, CLASS_ID, FUNC_SET_GESTURE_LISTENER);
            // Registers the listener's hashCode, or 0 to stop gesture events. onCommand checks the
            // echoed id against it.
            if (mGestureListener == null) {
                com.packIntParam(0, false);
                com.send();
            } else {
                com.packIntParam(mGestureListener.hashCode(), false);
                com.send();
            }
        }
    }

    void setPausing(boolean ispause) {
        // Read by resume(), which throws while it is true.
        mIsPausing = ispause;
    }

    /**
     * Sets the title of dialog
     *
     * @see #getTitle
     * @see #setTitle
     */
    public void setTitle(int strResId) {
        setTitle(getString(strResId));
    }

    /**
     * Sets the title of dialog
     *
     * @see #getTitle
     * @see #setTitle
     */
    public void setTitle(String title) {
        // The change test treats null as a value of its own. A null title is stored as null, so
        // getTitle returns null, but it is sent as an empty string.
        if (mTitleStr != null && title == null
            || mTitleStr == null && title != null
            || mTitleStr != null && title != null
            && mTitleStr.compareTo(title) != 0) {
            mTitleStr = title;
            if (title == null) title = "";

            ScupCommunicator com = getCommunicator();
            if (com != null) {
                com.packCommand(mId, mId, CLASS_ID, FUNC_SET_TITLE_1);
                com.packStringParam(title, false);
                com.send();
            }
        }
    }

    /**
     * Sets the title of dialog with an icon bitmap for title
     *
     * @see #getTitle
     * @see #setTitle
     */
    public void setTitle(String title, int titleIconImgResId) {
        setTitle(title, getBitmap(titleIconImgResId));
    }

    /**
     * Sets the title of dialog with an icon bitmap for title
     *
     * @see #getTitle
     * @see #setTitle
     */
    public void setTitle(String title, Bitmap titleIconImg) {
        // There is no change check, so the title and icon are always sent. This is what lets
        // onRecovery resend them. The title is stored even when getCommunicator then throws.
        mTitleStr = title;
        ScupCommunicator com = getCommunicator();
        if (com != null) {
            long id = getBitmapId(titleIconImg);
            mTitleIcon = id;
            mTitleIconImage = titleIconImg;
            if (title == null) title = "";
            com.packCommand(mId, mId, CLASS_ID, FUNC_SET_TITLE_2);
            com.packStringParam(title, true);
            com.packBitmapParam(id, titleIconImg, false);
            com.send();
        }
    }

    /**
     * Sets the title background color of dialog
     *
     * @see #getTitleBackgroundColor
     */
    public void setTitleBackgroundColor(int color) {
        setTitleBackgroundColor(color, false);
    }

    /**
     * Sets the title border color of dialog
     *
     * @see #getTitleBorderColor
     * @see #setTitleBorderColor
     */
    public void setTitleBorderColor(int color) {
        setTitleBorderColor(color, false);
    }

    /**
     * Sets the title border style of dialog.
     * Title includes the title button, title icon and title text.
     *
     * @see #getTitleBorderStyle
     * @see #setTitleBorderStyle
     */
    public void setTitleBorderStyle(int style) {
        setTitleBorderStyle(style, false);
    }

    /**
     * Sets the title border width of dialog
     *
     * @see #getTitleBorderWidth
     * @see #setTitleBorderWidth
     */
    public void setTitleBorderWidth(float width) {
        setTitleBorderWidth(width, false);
    }

    /**
     * Sets the title button image of dialog
     *
     * @see #getCommunicator
     * @see #onCommand
     * @see #setTitleButton
     */
    public void setTitleButton(int imageResId) {
        setTitleButton(getBitmap(imageResId));
    }

    /**
     * Sets the title button image of dialog
     *
     * @see #getCommunicator
     * @see #onCommand
     * @see #setTitleButton
     */
    public void setTitleButton(Bitmap image) {
        setTitleButton(image, false);
    }

    /**
     * Sets the title button listener of dialog
     *
     * @see #setTitleButton
     * @see #onCommand
     */
    public void setTitleButtonClickListener(TitleButtonClickListener listener) {
        mTitleButtonClickListener = listener;
        ScupCommunicator com = getCommunicator();
        if (com != null) {
            com.packCommand(mId, mId, CLASS_ID, FUNC_SET_TITLE_BUTTON_LISTENER);
            if (mTitleButtonClickListener != null)
                com.packIntParam(mTitleButtonClickListener.hashCode(), false);
            else
                com.packIntParam(0, false);
            com.send();
        }
    }

    /**
     * Sets the title text color of dialog
     *
     * @see #getTitleTextColor
     * @see #setTitleTextColor
     */
    public void setTitleTextColor(int color) {
        setTitleTextColor(color, false);
    }

    /**
     * Sets the title text size of dialog
     *
     * @see #getTitleTextSize
     */
    public void setTitleTextSize(float size) {
        setTitleTextSize(size, false);
    }

    /**
     * Sets title area transparency
     *
     * @see #isTitleTransparencyEnabled
     */
    public void setTitleTransparencyEnabled(boolean enabled) {
        setTitleTransparencyEnabled(enabled, false);
    }

    /**
     * Starts listening to the update complete event.
     *
     * @see #getCommunicator
     * @see #onCommand
     */
    public void setUpdateCompleteListener(UpdateCompleteListener listener) {
        mUpdateCompleteListener = listener;
        ScupCommunicator com = getCommunicator();
        if (com != null) {
            com.packCommand(mId, mId, CLASS_ID, FUNC_SET_UPDATE_COMPLETE_LISTENER);
            if (mUpdateCompleteListener != null)
                com.packIntParam(mUpdateCompleteListener.hashCode(), false);
            else
                com.packIntParam(0, false);
            com.send();
        }
    }

    /**
     * Sets the widget alignment.
     *
     * @see #getWidgetAlignment
     */
    public void setWidgetAlignment(int align) {
        setWidgetAlignment(align, false);
    }

    /**
     * Sets the widget gap(%).
     *
     * @see #getWidgetGap
     */
    public void setWidgetGap(float gap) {
        setWidgetGap(gap, false);
    }

    void setWidgetGap(float gap, boolean bForce) {
        // Rejects gaps outside 0..100 before the change test.
        if (gap < 0) throw new IllegalArgumentException("gap can not be negative.");
        if (gap > 100) throw new IllegalArgumentException("gap can not be over 100%");
        if (mWidgetGap != gap || bForce) {
            mWidgetGap = gap;
            ScupCommunicator com = getCommunicator();
            if (com != null) {
                // Newer devices receive the percentage as it is. Older ones receive it converted
                // by percent2Point, which depends on the back key and action button.
                if (mDeviceVersionCode >= 2) {
                    com.packCommand(mId, mId, CLASS_ID, FUNC_SET_WIDGET_GAP_PERCENT);
                    com.packFloatParam(mWidgetGap, false);
                    com.send();
                } else {
                    com.packCommand(mId, mId, CLASS_ID, FUNC_SET_WIDGET_GAP);
                    com.packFloatParam(percent2Point(mWidgetGap), false);
                    com.send();
                }
            }
        }
    }

    /**
     * Shows toast message.
     *
     * @see #TOAST_DURATION_LONG
     * @see #TOAST_DURATION_SHORT
     */
    public void showToast(String text, int duration) {
        // duration must be one of the two TOAST_DURATION constants and text must be non-null,
        // checked in that order.
        if (duration != TOAST_DURATION_LONG && duration != TOAST_DURATION_SHORT)
            throw new IllegalArgumentException("duration is not either TOAST_DURATION_LONG or TOAST_DURATION_SHOW");

        if (text == null)
            throw new IllegalArgumentException("Toast message can not be null");

        ScupCommunicator com = getCommunicator();
        if (com != null) {
            com.packCommand(mId, mId, CLASS_ID, FUNC_SHOW_TOAST);
            com.packStringParam(text, true);
            com.packByteParam((byte) duration, false);
            com.send();
        }
    }

    /**
     * Renews the screen of SCUP client device
     */
    public void update() {
        // Sends the update with the tag "Unknown".
        update("Unknown");
    }

    /**
     * Renews the screen of SCUP client device
     */
    public void update(String tag) {
        ScupCommunicator com = getCommunicator();
        if (com != null) {
            com.packCommand(mId, mId, CLASS_ID, FUNC_UPDATE);
            com.packStringParam(tag, false);
            com.send();
        }
    }

    /**
     * Always sends the converted gap on the non-percent command. The callers in this class call it
     * only when the device version is below 2.
     */
    void updatePercentValue() {
        ScupCommunicator com = getCommunicator();
        if (com != null) {
            com.packCommand(mId, mId, CLASS_ID, FUNC_SET_WIDGET_GAP);
            com.packFloatParam(percent2Point(mWidgetGap), false);
            com.send();
        }
    }
    
    /**
     * Play haptic vibration.
     */
    public void vibrate(int vibrationType) {
        Log.i(TAG, "Play haptic vibration is requested");
        // Only the values 5, 8 and 7 of the VIBRATION_TYPE constants are accepted.
        if (vibrationType != VIBRATION_TYPE_SHORT
            && vibrationType != VIBRATION_TYPE_MID
            && vibrationType != VIBRATION_TYPE_LONG) {
            throw new IllegalArgumentException("vibrationType is invalid.");
        }

        ScupCommunicator com = getCommunicator();
        if (com != null) {
            com.packCommand(mId, mId, CLASS_ID, FUNC_PLAY_HAPTIC);
            com.packByteParam((byte) vibrationType, false);
            com.send();
        }
    }

    /**
     * This interface definition of pressing a button.
     * To react pressing action on the button of dialog,
     * you have to implement this interface.
     *
     * @see #setActionButtonClickListener
     */
    public interface ActionButtonClickListener {

        /**
         * Called when the action button of the dialog is pressed.
         *
         * @see #setActionButtonClickListener
         */
        public void onClick(ScupDialog v);
    }

    /**
     * Registered through setBackPressedListener; without one, a back event finishes the dialog.
     */
    public interface BackPressedListener {

        /**
         * Called when the back key is pressed on the dialog.
         *
         * @see #setBackPressedListener
         */
        public void onBackPressed(ScupDialog v);
    }

    /**
     * This interface definition of receiving the capture image.
     *
     * @see #requestCapture
     */
    public interface CaptureListener {

        /**
         * Called with the captured image of the dialog.
         *
         * @see #requestCapture
         */
        public void onCapture(ScupDialog v, Bitmap capturedImage);
    }

    /**
     * This interface definition of gesture.
     * To react gesture
     * you have to implement this interface.
     *
     * @see #setGestureListener
     */
    public interface GestureListener {

        /**
         * Called when the user double-taps the dialog.
         */
        public void onDoubleTap(ScupDialog v, float x, float y);

        /**
         * Called when the user flicks on the dialog.
         */
        public void onFlick(ScupDialog v, int evX, int evY);

        /**
         * Called when the user taps the dialog.
         */
        public void onSingleTap(ScupDialog v, float x, float y);
    }

    /**
     * This interface definition of pressing a button.
     * To react pressing action on the button of title,
     * you have to implement this interface.
     *
     * @see #setTitleButtonClickListener
     */
    public interface TitleButtonClickListener {

        /**
         * Called when the title button of the dialog is pressed.
         *
         * @see #setTitleButtonClickListener
         */
        public void onClick(ScupDialog v);
    }

    /**
     * Called with the dialog and the string the device sends, and only when the echoed id matches
     * the registered listener's hashCode.
     */
    public interface UpdateCompleteListener {
        public void onUpdateComplete(ScupDialog v, String uri);
    }
}
