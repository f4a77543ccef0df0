/*
 * Robolectric tests that open ShowVideo for a video owned by one user while a second user is
 * current, and check what the screen shows, writes to the Parse backend and starts. Each test
 * builds the activity through open() and uses Backend.waitFor to poll, because the screen's
 * queries and saves finish after setup returns. Only then does it tap buttons and re-read the
 * server objects, or the text standInLog returns for push.log. The fields are refilled before
 * every test, so each test starts from a new video with no likes, follows or reports.
 */
package com.domain.storyteller;

import static com.domain.storyteller.Backend.alertMessage;
import static com.domain.storyteller.Backend.latestAlert;
import static com.domain.storyteller.Backend.standInLog;
import static com.domain.storyteller.Backend.started;
import static com.domain.storyteller.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Watching a video posted by another user: views, like, follow, share, report. */
@RunWith(RobolectricTestRunner.class)
public class ShowVideoTest {

    /**
     * Poster of the video; follow and activity rows are checked with this user as the followed or
     * receiving side.
     */
    ParseUser owner;
    ParseObject video;
    /**
     * Signed up after the owner; the assertions treat this user as the current one, whose objectId
     * must land in the video's likes list.
     */
    ParseUser viewer;

    /**
     * Runs before every test, so no test sees users, likes or follow rows left by another.
     */
    @Before
    public void postAndLogInAsAnotherUser() throws Exception {
        owner = Backend.signUp("owner");
        // Seeds the video with 41 views; the first test expects 42 once the screen counts this
        // visit.
        video = Backend.video(owner, "Sunset", 2, 41);
        Backend.deviceOf(owner);
        viewer = Backend.signUp("viewer");
    }

    /**
     * Starts ShowVideo with the video's objectId in the objectID extra and runs setup(), so the
     * screen's load begins as on a real launch. Each call gives a separate activity over the same
     * server data.
     */
    ShowVideo open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowVideo.class).putExtra("objectID", video.getObjectId());
        return Robolectric.buildActivity(ShowVideo.class, intent).setup().get();
    }

    /**
     * Reads a TextView by id as a plain String so it can be compared with equals inside waitFor.
     */
    static String text(ShowVideo screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    @Test
    public void showsTheVideoCountsAViewAndPlaysTheFile() throws Exception {
        final ShowVideo screen = open();
        // The poster's name arrives after an asynchronous load, so the test polls for it before
        // asserting the other labels.
        waitFor("the poster's name", () -> owner.getUsername().equals(text(screen, R.id.svUsernameTxt)));
        assertEquals("Sports", text(screen, R.id.svCategoryTxt));
        assertEquals("Sunset", text(screen, R.id.svVideoTitleTxt));
        // 41 seeded views plus the one this visit counts gives 42 on screen.
        assertEquals("42 views", text(screen, R.id.svViewsTxt));
        // The incremented count must also reach the server: fetch re-reads the row on each poll
        // until it reads 42.
        waitFor("the saved view", () -> video.fetch().getInt(Configs.VIDEOS_VIEWS) == 42);
        VideoView player = screen.findViewById(R.id.videoView);
        // The player must be pointed at the URL of the stored video file, read through
        // Robolectric's VideoView shadow.
        assertEquals(video.getParseFile(Configs.VIDEOS_VIDEO).getUrl(), shadowOf(player).getVideoURIString());

        // Tapping the avatar must open the owner's profile, with the owner's objectId passed as
        // userID.
        screen.findViewById(R.id.svAvatarImg).performClick();
        assertEquals(owner.getObjectId(), started(screen, OtherUserProfile.class).getStringExtra("userID"));
    }

    @Test
    public void likeSavesAnActivityAndPushesAndLikeAgainTakesItBack() throws Exception {
        final ShowVideo screen = open();
        final Button like = screen.findViewById(R.id.svLikeButt);
        // A tap before the listener is attached would do nothing, so the test waits for it first.
        waitFor("the like button", like::hasOnClickListeners);
        like.performClick();
        waitFor("the saved like", () -> video.fetch().getInt(Configs.VIDEOS_LIKES) == 1);
        // One like stores the liker's objectId in the likes list and raises the count from 0 to 1.
        assertEquals(List.of(viewer.getObjectId()), video.getList(Configs.VIDEOS_LIKED_BY));
        // The button background switches to liked_butt; the drawable shadow reports which resource
        // it was created from.
        assertEquals(R.drawable.liked_butt, shadowOf(like.getBackground()).getCreatedFromResId());
        final String text = viewer.getUsername() + " liked your video: Sunset";
        // Activity rows are addressed to the owner as current user and record the viewer as the
        // other user; exactly one must exist after a single like.
        final ParseQuery<ParseObject> activity = ParseQuery.getQuery(Configs.ACTIVITY_CLASS_NAME)
                .whereEqualTo(Configs.ACTIVITY_CURRENT_USER, owner).whereEqualTo(Configs.ACTIVITY_OTHER_USER, viewer);
        waitFor("the activity row", () -> activity.count() == 1);
        assertEquals(text, activity.getFirst().getString(Configs.ACTIVITY_TEXT));
        // The push arrives later, so the log is polled for the same text stored in the activity
        // row, then checked for the owner's userID.
        waitFor("the push", () -> standInLog("push.log").contains(text));
        assertTrue(standInLog("push.log").contains("\"userID\":\"" + owner.getObjectId() + "\""));

        // A second tap undoes the like: count back to 0, list empty, background back to like_butt.
        like.performClick();
        waitFor("the taken back like", () -> video.fetch().getInt(Configs.VIDEOS_LIKES) == 0);
        assertTrue(video.getList(Configs.VIDEOS_LIKED_BY).isEmpty());
        assertEquals(R.drawable.like_butt, shadowOf(like.getBackground()).getCreatedFromResId());
    }

    @Test
    public void followSavesTheRowAndPushesAndUnfollowDeletesIt() throws Exception {
        final ShowVideo screen = open();
        final Button follow = screen.findViewById(R.id.svFollowButt);
        // The label is only meaningful once the screen has checked for a follow row, so the test
        // waits for the listener before reading Follow.
        waitFor("the follow state", () -> follow.hasOnClickListeners());
        assertEquals("Follow", follow.getText().toString());
        follow.performClick();
        // Matches the one row linking viewer as follower to owner as followed; it is counted again
        // after unfollow.
        final ParseQuery<ParseObject> rows = ParseQuery.getQuery(Configs.FOLLOW_CLASS_NAME)
                .whereEqualTo(Configs.FOLLOW_FOLLOWER, viewer).whereEqualTo(Configs.FOLLOW_FOLLOWED, owner);
        waitFor("the Unfollow label", () -> "Unfollow".equals(follow.getText().toString()));
        assertEquals(1, rows.count());
        waitFor("the push", () -> standInLog("push.log").contains(viewer.getUsername() + " started following you!"));

        // A fresh ShowVideo must read the saved row and start in the Unfollow state, so the label
        // comes from the server and not from the first screen's fields.
        final ShowVideo again = open();
        final Button unfollow = again.findViewById(R.id.svFollowButt);
        waitFor("the follow state", () -> unfollow.hasOnClickListeners());
        assertEquals("Unfollow", unfollow.getText().toString());
        unfollow.performClick();
        waitFor("the Follow label", () -> "Follow".equals(unfollow.getText().toString()));
        // Unfollow deletes the row, so the count drops to zero.
        assertEquals(0, rows.count());
    }

    @Test
    public void shareAsksForStorageThenSendsTheLogoAndTheVideoUrl() throws Exception {
        final ShowVideo screen = open();
        waitFor("the screen", () -> screen.findViewById(R.id.svShareButt).hasOnClickListeners());
        screen.findViewById(R.id.svShareButt).performClick();
        // Without the storage permission the first tap only requests WRITE_EXTERNAL_STORAGE and
        // shares nothing.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        // Granting it through the application shadow lets the second tap go on to the share.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.svShareButt).performClick();
        Intent chooser;
        // Pops started intents in order until the share chooser; a null here would throw on
        // getAction.
        do {
            chooser = shadowOf(screen).getNextStartedActivity();
        } while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared image must be stored in the MediaStore images collection and decode as a
        // bitmap, not just exist as a URI.
        assertTrue(image.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        assertNotNull(BitmapFactory.decodeStream(screen.getContentResolver().openInputStream(image)));
        // The shared text must end with a colon, a space and the video file's URL.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(": " + video.getParseFile(Configs.VIDEOS_VIDEO).getUrl()));
    }

    @Test
    public void reportFlagsTheVideoAndCloseFinishes() throws Exception {
        final ShowVideo screen = open();
        waitFor("the screen", () -> screen.findViewById(R.id.svOptionsButt).hasOnClickListeners());
        // In the options dialog the negative button reports; the positive one only closes the
        // screen.
        screen.findViewById(R.id.svOptionsButt).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Only the start of the thanks message is checked.
        waitFor("the thanks", () -> alertMessage() != null && alertMessage().startsWith("Thanks for reporting this video!"));
        // Re-reads the video so the flag and reason saved by the report are seen.
        video.fetch();
        assertTrue(video.getBoolean(Configs.VIDEOS_IS_REPORTED));
        assertEquals("Inappropriate/Offensive", video.getString(Configs.VIDEOS_REPORTED_MESSAGE));
        // Confirming the thanks alert finishes the screen.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the screen to close", screen::isFinishing);

        // On a second screen the positive button closes it straight away, with no report.
        final ShowVideo other = open();
        waitFor("the screen", () -> other.findViewById(R.id.svOptionsButt).hasOnClickListeners());
        other.findViewById(R.id.svOptionsButt).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the screen to close", other::isFinishing);
    }
}
