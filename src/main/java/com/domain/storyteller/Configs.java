/*
 * Sets up the Parse client when the process starts, and gives every screen one shared set of Parse
 * class and column names, a category list with a colour per index, recording limits and static
 * helpers. The helpers cover alerts, a single progress dialog, interstitials and Parse image
 * files. The column-name strings must match the server's schema, and the tests build rows with the
 * same constants. showPD and hidePD share the static pd, so at most one progress dialog opened
 * here is on screen, and each showPD needs a later hidePD, usually in a Parse callback.
 * categoriesArray and colorsArray are read by the same index: a video's category column holds
 * categoriesArray[i] and its color column holds i.
 */
package com.domain.storyteller;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.parse.GetDataCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import ads.Interstitial;

/**
 * The Application: initialises Parse, and holds the Parse class and field names, the categories
 * and the helpers that every screen uses.
 */
public class Configs extends Application {

    // USER CLASS
    public static String USER_CLASS_NAME = "_User";
    public static String USER_USERNAME = "username";
    public static String USER_EMAIL = "email";
    public static String USER_AVATAR = "avatar";
    public static String USER_IS_REPORTED = "isReported";

    // VIDEOS CLASS
    public static String VIDEOS_CLASS_NAME = "Videos";
    /**
     * Holds the owning user as a pointer; the tests compare its object id with the poster's.
     */
    public static String VIDEOS_USER_POINTER = "userPointer";
    public static String VIDEOS_TITLE = "title";
    public static String VIDEOS_CATEGORY = "category";
    public static String VIDEOS_COLOR = "color";
    public static String VIDEOS_VIDEO = "video";
    public static String VIDEOS_THUMBNAIL = "thumbnail";
    /**
     * Stored as an int; screens format it with roundThousandsIntoK.
     */
    public static String VIDEOS_VIEWS = "views";
    public static String VIDEOS_LIKES = "likes";
    public static String VIDEOS_LIKED_BY = "likedBy";
    public static String VIDEOS_IS_REPORTED = "isReported";
    public static String VIDEOS_REPORTED_MESSAGE = "reportMessage";
    public static String VIDEOS_CREATED_AT = "createdAt";

    // FOLLOW CLASS
    public static String FOLLOW_CLASS_NAME = "Follow";
    public static String FOLLOW_FOLLOWER = "follower";
    public static String FOLLOW_FOLLOWED = "followed";

    // ACTIVITY CLASS
    public static String ACTIVITY_CLASS_NAME = "Activity";
    public static String ACTIVITY_CURRENT_USER = "currentUser";
    public static String ACTIVITY_OTHER_USER = "otherUser";
    public static String ACTIVITY_TEXT = "text";
    public static String ACTIVITY_CREATED_AT = "createdAt";

    // Categories, and their colours at the same index
    public static String[] categoriesArray = {"Funny", "Travel", "Sports", "Music", "Food", "Pets", "News", "Other"};
    /**
     * Must stay as long as categoriesArray (8 entries each), because colour i belongs to category
     * i.
     */
    public static String[] colorsArray = {"#E53935", "#1E88E5", "#43A047", "#8E24AA", "#FB8C00", "#6D4C41", "#00897B", "#546E7A"};

    // Longest video that can be recorded, in seconds
    public static int MAXIMUM_DURATION_VIDEO = 10;
    // MediaStore.EXTRA_VIDEO_QUALITY: 1 is high quality
    public static int VIDEO_RECORDING_QUALITY = 1;

    /**
     * Both fall back to the system fonts; screens read these fields instead of loading fonts, so
     * changing them here restyles every screen that uses them.
     */
    public static Typeface titRegular = Typeface.DEFAULT;
    public static Typeface titSemibold = Typeface.DEFAULT_BOLD;

    /**
     * The progress dialog now on screen, or null. Being static, it holds the Context of the screen
     * that opened it until hidePD runs.
     */
    static ProgressDialog pd;

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before any Activity is created, so Parse is ready when the first screen queries.
        // The id, key and server URL come from string resources.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        // Home asks the current user for its username before anyone has logged in
        ParseUser.enableAutomaticUser();
    }

    /**
     * The OK button has no listener, so it only closes the dialog. ctx must be an Activity with an
     * AppCompat theme, since the support dialog needs a window and that theme.
     */
    public static void simpleAlert(String mess, Context ctx) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setMessage(mess)
                .setTitle(R.string.app_name)
                .setPositiveButton("OK", null)
                .setIcon(R.drawable.logo);
        alert.create().show();
    }

    public static void showPD(String mess, Context ctx) {
        // Closes any earlier dialog first, so calling showPD twice does not leave one open that pd
        // no longer points to and hidePD can never close.
        hidePD();
        pd = new ProgressDialog(ctx);
        pd.setMessage(mess);
        // Not cancellable: only hidePD closes it, so every outcome of the work that follows must
        // call hidePD.
        pd.setCancelable(false);
        pd.show();
    }

    public static void hidePD() {
        // Does nothing when no dialog is open, so callers may hide unconditionally.
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    public static void showInterstitial(Activity act) {
        Interstitial.show(act);
    }

    // Loads the image file stored under key into the ImageView
    public static void getParseImage(final ImageView imgView, ParseObject parseObj, String key) {
        ParseFile fileObject = parseObj.getParseFile(key);
        if (fileObject != null) {
            // The download runs in the background and the bitmap is set in the callback. On an
            // error or null data the view keeps what it already showed, and a missing file leaves
            // it untouched.
            fileObject.getDataInBackground(new GetDataCallback() {
                public void done(byte[] data, ParseException error) {
                    if (error == null && data != null) {
                        imgView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                    }
                }
            });
        }
    }

    // Puts the image that the ImageView shows under key, as a JPEG file
    public static void saveParseImage(ImageView imgView, ParseObject parseObj, String key) {
        // Precondition: the view must show a BitmapDrawable, otherwise this cast throws
        // ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) imgView.getDrawable()).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        // Only puts the file on the object; the caller still has to save parseObj, and that save
        // uploads the file.
        parseObj.put(key, new ParseFile("image.jpg", stream.toByteArray()));
    }

    // Scales the bitmap so that its longer side is maxSize, keeping its proportions
    public static Bitmap scaleBitmapToMaxSize(int maxSize, Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        if (width >= height) {
            // Example: 1000x500 with maxSize 300 gives height 500*300/1000 = 150 and width 300.
            // Math.max keeps a very thin image at least 1 pixel, and images smaller than maxSize
            // are scaled up.
            height = Math.max(1, height * maxSize / width);
            width = maxSize;
        } else {
            width = Math.max(1, width * maxSize / height);
            height = maxSize;
        }
        return Bitmap.createScaledBitmap(bm, width, height, true);
    }

    // 999 stays "999"; 1500 becomes "1.5K"
    public static String roundThousandsIntoK(int number) {
        if (number < 1000) {
            return String.valueOf(number);
        }
        // Locale.US keeps a dot as the decimal separator on any device. "0.#" keeps at most one
        // decimal and drops a trailing zero: 2000 gives "2K", 2500 gives "2.5K" and 1234 gives
        // "1.2K".
        return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(number / 1000.0) + "K";
    }
}
