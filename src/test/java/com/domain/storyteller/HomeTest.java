/*
 * Robolectric tests of the home feed against the live Parse Server. One test records a video
 * through a faked camera result and media provider, posts it through SubmitVideo, and checks the
 * saved row and its files. The other seeds rows and checks feed order, hidden reported rows, the
 * category filter, row cells, navigation and the push installation. Users sign up through Backend,
 * so each Activity runs as a new current user. The static helpers item, ids and text are reused by
 * other test classes, and recycledCellKeepsItsNewRow checks that a reused list cell ends on its
 * newest row.
 */
package com.domain.storyteller;

import static com.domain.storyteller.Backend.alertMessage;
import static com.domain.storyteller.Backend.latestAlert;
import static com.domain.storyteller.Backend.started;
import static com.domain.storyteller.Backend.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The home feed and recording and posting a video. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** The media store's part: a content URI whose _data column is the recorded file's path. */
    public static class MediaStore extends ContentProvider {
        /**
         * Set by recorded before each result, so the provider answers every query with the file
         * recorded last.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Always one row with a single data column, whatever projection was asked for; this is
            // how the content URI resolves to a file path.
            MatrixCursor cursor = new MatrixCursor(new String[]{android.provider.MediaStore.Video.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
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

    /** Plays the video recorder: a file of that length, as the camera app hands it back. */
    private static Intent recorded(String name, int durationMs, byte[] content) throws Exception {
        // The file goes in the app's cache dir so that the app can open it by path.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".mp4");
        Files.write(file.toPath(), content);
        MediaStore.path = file.getPath();
        // Registers the provider under the authority used in the URI below, so queries on that URI
        // reach MediaStore.
        Robolectric.setupContentProvider(MediaStore.class, "media.test");
        Uri uri = Uri.parse("content://media.test/video/" + name);
        // Gives the media player durationMs as the length of this URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // Registers metadata for the file's path as well, so reading it by path finds the same
        // length.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), 18, "320");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), 19, "240");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), 9, String.valueOf(durationMs));
        // The frame sits at half the length in microseconds: 9000 ms gives 4,500,000.
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), durationMs * 500L,
                Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // Only the data URI is set, as a camera app returns it.
        return new Intent().setData(uri);
    }

    @Test
    public void recordingAVideoAndPostingItSavesTheRowThenItsFiles() throws Exception {
        ParseUser poster = Backend.signUp("poster");
        // Granted up front, so clicking the buttons does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Home home = Robolectric.buildActivity(Home.class).setup().get();

        home.findViewById(R.id.hTakeVideoButt).performClick();
        Intent camera = shadowOf(home).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        // The duration limit sent to the camera is Configs.MAXIMUM_DURATION_VIDEO, 10.
        assertEquals(10, camera.getIntExtra(android.provider.MediaStore.EXTRA_DURATION_LIMIT, 0));

        // 12000 ms is past the 10 second limit, so an alert must appear and SubmitVideo must not
        // start.
        home.onActivityResult(0, Activity.RESULT_OK, recorded("long", 12000, new byte[]{1}));
        assertEquals("الفيديو الخاص بك أطول من10 ثواني. يرجى اختيار فيديو قصير أو التقاطه", alertMessage());
        assertNull(shadowOf(home).getNextStartedActivity());
        // Dismissed so that the next alertMessage reads only the new alert.
        latestAlert().dismiss();

        byte[] content = "a short story".getBytes(StandardCharsets.UTF_8);
        home.onActivityResult(0, Activity.RESULT_OK, recorded("short", 9000, content));
        Intent submit = started(home, SubmitVideo.class);
        // The content URI, not the file path, is passed as the string extra videoURL.
        assertEquals("content://media.test/video/short", submit.getStringExtra("videoURL"));

        SubmitVideo form = Robolectric.buildActivity(SubmitVideo.class, submit).setup().get();
        ListView categories = form.findViewById(R.id.subvidCatListView);
        // One list row per category.
        assertEquals(Configs.categoriesArray.length, categories.getAdapter().getCount());
        // With no title and no category chosen, submitting must be refused with the validation
        // alert.
        form.findViewById(R.id.subvidSubmitButt).performClick();
        assertEquals("الرجاء كتابه عنوان لهذا الفديو واختيار الخانه المناسبه له", alertMessage());
        latestAlert().dismiss();

        // A unique title lets the query below find exactly this row.
        String title = Backend.unique("Trip ");
        ((EditText) form.findViewById(R.id.subvidTitleTxt)).setText(title);
        // Position 1 picks Travel, which is checked below as category "Travel" and color 1.
        categories.performItemClick(categories.getAdapter().getView(1, null, categories), 1, 1);
        form.findViewById(R.id.subvidSubmitButt).performClick();
        // Saving runs in the background; only the start of the alert's message is compared.
        waitFor("the posted alert", () -> alertMessage() != null && alertMessage().startsWith("Your video has been posted!"));

        ParseObject saved = ParseQuery.getQuery(Configs.VIDEOS_CLASS_NAME).whereEqualTo(Configs.VIDEOS_TITLE, title).getFirst();
        assertEquals(poster.getObjectId(), saved.getParseObject(Configs.VIDEOS_USER_POINTER).getObjectId());
        assertEquals("Travel", saved.getString(Configs.VIDEOS_CATEGORY));
        assertEquals(1, saved.getInt(Configs.VIDEOS_COLOR));
        assertEquals(0, saved.getInt(Configs.VIDEOS_VIEWS));
        assertEquals(0, saved.getInt(Configs.VIDEOS_LIKES));
        assertFalse(saved.getBoolean(Configs.VIDEOS_IS_REPORTED));
        assertTrue(saved.getParseFile(Configs.VIDEOS_THUMBNAIL).getData().length > 0);
        // The uploaded video must equal the recorded file's bytes exactly.
        assertArrayEquals(content, saved.getParseFile(Configs.VIDEOS_VIDEO).getData());

        // OK on the posted alert leads back to Home.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(form, Home.class);
    }

    @Test
    public void feedListsUnreportedVideosNewestFirstAndFiltersByCategory() throws Exception {
        final ParseUser poster = Backend.signUp("poster");
        final ParseObject funny = Backend.video(poster, "Joke", 0, 3);
        // Marked reported before Home loads, so the feed query must leave it out.
        ParseObject reported = Backend.video(poster, "Bad", 0, 0);
        reported.put(Configs.VIDEOS_IS_REPORTED, true);
        reported.save();
        // Created last, so it comes first in a feed sorted newest first; its 1500 views show as
        // "1.5K".
        final ParseObject travel = Backend.video(poster, "Trip", 1, 1500);

        final Home home = Robolectric.buildActivity(Home.class).setup().get();
        final ListView list = home.findViewById(R.id.hVideosListView);
        // The adapter is set only once the query answers.
        waitFor("the feed", () -> list.getAdapter() != null);
        assertEquals(travel.getObjectId(), item(list, 0).getObjectId());
        assertEquals(funny.getObjectId(), item(list, 1).getObjectId());
        assertFalse(ids(list).contains(reported.getObjectId()));

        // Builds a fresh cell; its texts fill in later, hence the wait on its title.
        final View cell = list.getAdapter().getView(0, null, list);
        waitFor("the first row", () -> "Trip".equals(text(cell, R.id.cvTitleTxt)));
        assertEquals("Travel", text(cell, R.id.cvCategoryTxt));
        // The info line joins the username, formatted views and likes with bullets; what follows
        // the last bullet is not compared.
        assertTrue(text(cell, R.id.cvInfoTxt), text(cell, R.id.cvInfoTxt).startsWith(poster.getUsername() + " • 1.5K views • 0 likes •"));
        cell.findViewById(R.id.cvVideoImg).performClick();
        assertEquals(travel.getObjectId(), started(home, ShowVideo.class).getStringExtra("objectID"));
        cell.findViewById(R.id.cvAvatarImg).performClick();
        assertEquals(poster.getObjectId(), started(home, OtherUserProfile.class).getStringExtra("userID"));

        // Each load sets a new adapter, so a different adapter instance shows that the filtered
        // list has arrived.
        final ListAdapter all = list.getAdapter();
        ((LinearLayout) home.findViewById(R.id.hCatLayout)).getChildAt(0).performClick();
        waitFor("the Funny feed", () -> list.getAdapter() != all);
        assertEquals(funny.getObjectId(), item(list, 0).getObjectId());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertEquals("Funny", item(list, i).getString(Configs.VIDEOS_CATEGORY));
        }
        final ListAdapter funnyOnly = list.getAdapter();
        // Refresh drops the filter and reloads the whole feed.
        home.findViewById(R.id.hRefreshButt).performClick();
        waitFor("the whole feed", () -> list.getAdapter() != funnyOnly);
        assertEquals(travel.getObjectId(), item(list, 0).getObjectId());

        home.findViewById(R.id.tab_two).performClick();
        started(home, Following.class);
        home.findViewById(R.id.tab_three).performClick();
        started(home, Account.class);

        // The installation is saved in the background with the current user's id and username.
        waitFor("the installation", () -> ParseInstallation.getCurrentInstallation().getObjectId() != null);
        assertEquals(poster.getObjectId(), ParseInstallation.getCurrentInstallation().getString("userID"));
        assertEquals(poster.getUsername(), ParseInstallation.getCurrentInstallation().getString("username"));
    }

    static ParseObject item(ListView list, int position) {
        return (ParseObject) list.getAdapter().getItem(position);
    }

    /**
     * Object ids in list order, used to check both order and absence.
     */
    static java.util.List<String> ids(ListView list) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(item(list, i).getObjectId());
        }
        return ids;
    }

    /**
     * Reuses the cell of a row whose user is still being fetched for the next row, whose user is
     * fetched already: the cell must end on that next row. Both rows are below the screen.
     */
    static void recycledCellKeepsItsNewRow(ListView list, int pending, String pointer, final int textId, String field)
            throws ParseException {
        // The pending row must be below the visible rows, so the list does not build or reuse its
        // cell by itself meanwhile.
        assertTrue(list.getLastVisiblePosition() < pending);
        ParseObject next = item(list, pending + 1);
        // A blocking fetch, so the next row's user is ready while the pending row's is still
        // loading.
        next.getParseObject(pointer).fetch();
        View recycled = list.getAdapter().getView(pending, null, list);
        // Rebinds the same cell to the next row while the pending row's fetch may still be
        // running.
        list.getAdapter().getView(pending + 1, recycled, list);
        // A separate cell for the pending row; once its text appears, the pending fetch is known
        // to have finished.
        final View fresh = list.getAdapter().getView(pending, null, list);
        final String pendingText = item(list, pending).getString(field);
        waitFor("the pending row", () -> pendingText.equals(text(fresh, textId)));
        // When the late result for the pending row arrived, it must not have overwritten the
        // reused cell.
        assertEquals(next.getString(field), text(recycled, textId));
    }

    static String text(View cell, int id) {
        return String.valueOf(((TextView) cell.findViewById(id)).getText());
    }
}
