/*
 * Robolectric tests for the following feed, the Follow lists, other users' profiles and the
 * activity list. Static helpers save Follow and Activity rows directly on the server, open screens
 * with extras, tap list rows and wait for lists to load; the file also reuses ids and text from
 * HomeTest. Each test seeds users, videos and rows, opens a screen, waits for its adapter or
 * labels, then checks row order, started intents and rows saved or deleted on the server. The
 * tests rely on the user signed up or logged in last being current when a screen is built.
 */
package com.domain.storyteller;

import static com.domain.storyteller.Backend.alertMessage;
import static com.domain.storyteller.Backend.latestAlert;
import static com.domain.storyteller.Backend.standInLog;
import static com.domain.storyteller.Backend.started;
import static com.domain.storyteller.Backend.waitFor;
import static com.domain.storyteller.HomeTest.ids;
import static com.domain.storyteller.HomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Following feed, follow lists, other users' profiles and my activity. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    /**
     * save blocks, so the row exists on the server before any screen that reads it is opened.
     */
    static ParseObject follow(ParseUser follower, ParseUser followed) throws ParseException {
        ParseObject row = new ParseObject(Configs.FOLLOW_CLASS_NAME);
        row.put(Configs.FOLLOW_FOLLOWER, follower);
        row.put(Configs.FOLLOW_FOLLOWED, followed);
        row.save();
        return row;
    }

    /** The follower and following count buttons open Follow for that user, one list each. */
    static void countsOpenFollowLists(Activity screen, int followersButt, int followingButt, ParseUser user) {
        // Shared by profile tests: each count button must start Follow for the shown user.
        screen.findViewById(followersButt).performClick();
        Intent followers = started(screen, Follow.class);
        // The followers list is requested with checkFollowers true and that user's objectId.
        assertTrue(followers.getBooleanExtra("checkFollowers", false));
        assertEquals(user.getObjectId(), followers.getStringExtra("userID"));
        screen.findViewById(followingButt).performClick();
        // The following list passes checkFollowers false; the default of true makes a missing
        // extra fail the check.
        assertFalse(started(screen, Follow.class).getBooleanExtra("checkFollowers", true));
    }

    /**
     * Saves an Activity row addressed to to with from as the other user; rows saved later are
     * newer, which the ordering test relies on.
     */
    static ParseObject activity(ParseUser to, ParseUser from, String text) throws ParseException {
        ParseObject row = new ParseObject(Configs.ACTIVITY_CLASS_NAME);
        row.put(Configs.ACTIVITY_CURRENT_USER, to);
        row.put(Configs.ACTIVITY_OTHER_USER, from);
        row.put(Configs.ACTIVITY_TEXT, text);
        row.save();
        return row;
    }

    /**
     * Builds the activity with an intent carrying the given extras and runs setup(), so its
     * queries start at once.
     */
    static <T extends Activity> T open(Class<T> screen, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(extras);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void tap(ListView list, int position) {
        // Builds the row's view from the adapter and passes position as both position and id, so a
        // listener reading either sees the same index.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void followingFeedListsOnlyTheUnreportedVideosOfFollowedUsers() throws Exception {
        ParseUser followed = Backend.signUp("followed");
        ParseObject shown = Backend.video(followed, "Kept", 0, 0);
        ParseObject reported = Backend.video(followed, "Hidden", 0, 0);
        // Marked reported after creation; the feed must leave it out.
        reported.put(Configs.VIDEOS_IS_REPORTED, true);
        reported.save();
        ParseUser stranger = Backend.signUp("stranger");
        // A video from a user nobody follows, which must not appear either.
        Backend.video(stranger, "Other", 0, 0);

        // Built while stranger is current, who follows nobody.
        Following lonely = Robolectric.buildActivity(Following.class).setup().get();
        // Configs.pd turning null marks the end of the follow query, so the null-adapter check
        // that follows is not made too early.
        waitFor("the follow query", () -> Configs.pd == null);
        assertNull(((ListView) lonely.findViewById(R.id.follVideosListView)).getAdapter());

        ParseUser me = Backend.signUp("me");
        // me follows only followed, so the feed should hold just Kept.
        follow(me, followed);
        final Following feed = Robolectric.buildActivity(Following.class).setup().get();
        final ListView list = feed.findViewById(R.id.follVideosListView);
        waitFor("the feed", () -> list.getAdapter() != null);
        // Only the unreported video of the followed user remains: Hidden is reported and Other
        // belongs to a stranger.
        assertEquals(List.of(shown.getObjectId()), ids(list));

        final View cell = list.getAdapter().getView(0, null, list);
        // Cell contents fill in later, so the title is polled.
        waitFor("the row", () -> "Kept".equals(text(cell, R.id.cvTitleTxt)));
        cell.findViewById(R.id.cvVideoImg).performClick();
        assertEquals(shown.getObjectId(), started(feed, ShowVideo.class).getStringExtra("objectID"));
        cell.findViewById(R.id.cvAvatarImg).performClick();
        assertEquals(followed.getObjectId(), started(feed, OtherUserProfile.class).getStringExtra("userID"));
        // Tabs one and three lead to Home and Account.
        feed.findViewById(R.id.tab_one).performClick();
        started(feed, Home.class);
        feed.findViewById(R.id.tab_three).performClick();
        started(feed, Account.class);
    }

    /**
     * Returns the list only after its adapter is set, which these screens do once their first
     * query has finished.
     */
    static ListView loaded(Activity screen, int id) {
        final ListView list = screen.findViewById(id);
        waitFor("the list", () -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void reusedCellsKeepTheirNewRowAndTheFeedStillScrollsWhenShownAgain() throws Exception {
        ParseUser poster = Backend.signUp("prolific");
        ParseUser me = Backend.signUp("me");
        // Twelve activity rows so that position 10 exists in the activity list; five videos so
        // that position 3 exists in each video list.
        for (int i = 0; i < 12; i++) {
            activity(me, poster, "row " + i);
        }
        for (int i = 0; i < 5; i++) {
            Backend.video(poster, "Story " + i, i, 0);
        }
        follow(me, poster);

        ListView home = loaded(Robolectric.buildActivity(Home.class).setup().get(), R.id.hVideosListView);
        // The same HomeTest check runs on four lists, each time with the position, the user
        // pointer key, the cell view and the column it should show.
        HomeTest.recycledCellKeepsItsNewRow(home, 3, Configs.VIDEOS_USER_POINTER, R.id.cvTitleTxt, Configs.VIDEOS_TITLE);
        // Keeps the controller so the Following screen can be taken through a lifecycle cycle
        // later.
        ActivityController<Following> following = Robolectric.buildActivity(Following.class).setup();
        final ListView feed = loaded(following.get(), R.id.follVideosListView);
        HomeTest.recycledCellKeepsItsNewRow(feed, 3, Configs.VIDEOS_USER_POINTER, R.id.cvTitleTxt, Configs.VIDEOS_TITLE);
        OtherUserProfile profile = open(OtherUserProfile.class, new Intent().putExtra("userID", poster.getObjectId()));
        HomeTest.recycledCellKeepsItsNewRow(loaded(profile, R.id.oupVideosListView), 3, Configs.VIDEOS_USER_POINTER, R.id.cvTitleTxt, Configs.VIDEOS_TITLE);
        ListView activity = loaded(Robolectric.buildActivity(ActivityScreen.class).setup().get(), R.id.actActivityListView);
        HomeTest.recycledCellKeepsItsNewRow(activity, 10, Configs.ACTIVITY_OTHER_USER, R.id.caTextTxt, Configs.ACTIVITY_TEXT);

        // Pause, stop, restart and resume mimic leaving and returning; the list must still scroll
        // and still hold all five videos.
        following.pause().stop().restart().resume();
        feed.scrollListBy(500);
        waitFor("the feed again", () -> feed.getAdapter().getCount() == 5);
    }

    /** Runs the step and waits for the one alert it brings: the user can't be found. */
    static void userNotFound(Runnable step) {
        // Counts dialogs already shown, so an earlier Object not found alert cannot satisfy this
        // wait.
        final int before = ShadowDialog.getShownDialogs().size();
        step.run();
        waitFor("the error", () -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // The sublist from before to the end covers exactly the dialogs shown since the step
            // ran.
            for (Dialog dialog : shown.subList(before, shown.size())) {
                TextView message = dialog.findViewById(android.R.id.message);
                // Dialogs without the standard message view are skipped; contentEquals compares
                // the CharSequence text directly.
                if (message != null && "Object not found.".contentEquals(message.getText())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void screensTellTheErrorWhenTheUserOfARowWasDeleted() throws Exception {
        final ParseUser star = Backend.signUp("star");
        ParseUser me = Backend.signUp("me");
        final ParseUser gone = Backend.signUp("gone");
        // gone is referenced by a Follow row, an Activity row and a video, then deleted, leaving
        // rows that point to a user that no longer exists.
        follow(gone, star);
        activity(me, gone, "gone liked your video");
        final ParseObject orphan = Backend.video(gone, "Orphan", 0, 0);
        gone.delete();
        // Logs me in again after the delete so the screens run as me.
        ParseUser.logIn(me.getUsername(), "secret");
        try {
            // Each screen that loads a row pointing at gone must show the server's Object not
            // found alert.
            userNotFound(() -> Robolectric.buildActivity(Home.class).setup());
            userNotFound(() -> open(ShowVideo.class, new Intent().putExtra("objectID", orphan.getObjectId())));
            userNotFound(() -> open(Follow.class, new Intent().putExtra("checkFollowers", true).putExtra("userID", star.getObjectId())));
            // A one-element array lets the lambda hand back the built screen, since a lambda can
            // only capture effectively final locals.
            final ActivityScreen[] screen = new ActivityScreen[1];
            userNotFound(() -> screen[0] = Robolectric.buildActivity(ActivityScreen.class).setup().get());
            final ListView activity = screen[0].findViewById(R.id.actActivityListView);
            // Tapping the first activity row tries to reach gone and must also hit the error; no
            // view is passed because only the position is used.
            userNotFound(() -> activity.performItemClick(null, 0, 0));
            // Configs.pd must clear before the last step, and after it the final assertion checks
            // it is not left set.
            waitFor("the lists", () -> Configs.pd == null);
            userNotFound(() -> open(Follow.class, new Intent().putExtra("userID", gone.getObjectId())));
            assertNull(Configs.pd);
        } finally {
            // Deletes the orphan video even when an assertion fails, so a video whose poster is
            // gone does not stay on the server.
            orphan.delete();
        }
    }

    @Test
    public void followListsShowFollowersOrFollowedUsersAndOpenTheirProfiles() throws Exception {
        ParseUser star = Backend.signUp("star");
        ParseUser fan = Backend.signUp("fan");
        follow(fan, star);

        // checkFollowers true with star's id asks for the users who follow star.
        Intent extras = new Intent().putExtra("checkFollowers", true).putExtra("userID", star.getObjectId());
        final Follow followers = open(Follow.class, extras);
        final ListView list = followers.findViewById(R.id.fFollowListView);
        waitFor("the followers", () -> list.getAdapter() != null);
        // The title is read from the decor view because HomeTest.text takes a View.
        assertEquals("Followers", text(followers.getWindow().getDecorView(), R.id.fTitleTxt));
        // fan is star's only follower.
        assertEquals(1, list.getAdapter().getCount());
        final View cell = list.getAdapter().getView(0, null, list);
        waitFor("the row", () -> fan.getUsername().equals(text(cell, R.id.cfUsernameTxt)));
        // Tapping a follower opens that follower's profile.
        tap(list, 0);
        assertEquals(fan.getObjectId(), started(followers, OtherUserProfile.class).getStringExtra("userID"));

        // checkFollowers false with fan's id lists the users fan follows: just star.
        extras = new Intent().putExtra("checkFollowers", false).putExtra("userID", fan.getObjectId());
        final Follow following = open(Follow.class, extras);
        final ListView list2 = following.findViewById(R.id.fFollowListView);
        waitFor("the followed users", () -> list2.getAdapter() != null);
        assertEquals("Following", text(following.getWindow().getDecorView(), R.id.fTitleTxt));
        assertEquals(1, list2.getAdapter().getCount());
        tap(list2, 0);
        assertEquals(star.getObjectId(), started(following, OtherUserProfile.class).getStringExtra("userID"));
    }

    @Test
    public void profileShowsTheUserAndFollowAndUnfollowChangeTheRow() throws Exception {
        final ParseUser user = Backend.signUp("user");
        ParseObject older = Backend.video(user, "First", 0, 0);
        // Created after older and expected first in the list.
        final ParseObject newer = Backend.video(user, "Second", 1, 0);
        // One fan gives 1 Followers; user follows nobody, hence 0 Following.
        follow(Backend.signUp("fan"), user);
        // Signed up last, so the profile is viewed as me.
        final ParseUser me = Backend.signUp("me");

        final OtherUserProfile profile = open(OtherUserProfile.class, new Intent().putExtra("userID", user.getObjectId()));
        final View root = profile.getWindow().getDecorView();
        final ListView videos = profile.findViewById(R.id.oupVideosListView);
        final Button follow = profile.findViewById(R.id.oupFollowButt);
        // The video list, both counts and the follow-button background are filled separately, so
        // the test waits until all have arrived before asserting.
        waitFor("the profile", () -> videos.getAdapter() != null && text(root, R.id.oupFollowingButt).endsWith(" Following")
                && text(root, R.id.oupFollowersButt).endsWith(" Followers")
                && shadowOf(follow.getBackground()).getCreatedFromResId() == R.drawable.follow_butt_circle);
        assertEquals(user.getUsername(), text(root, R.id.oupUsernameTxt));
        assertEquals(List.of(newer.getObjectId(), older.getObjectId()), ids(videos));
        assertEquals("1 Followers", text(root, R.id.oupFollowersButt));
        assertEquals("0 Following", text(root, R.id.oupFollowingButt));
        assertEquals("Follow", follow.getText().toString());

        // Following saves one follow row and an activity row addressed to user with me as the
        // other user.
        follow.performClick();
        waitFor("the Unfollow label", () -> "Unfollow".equals(follow.getText().toString()));
        final ParseQuery<ParseObject> rows = ParseQuery.getQuery(Configs.FOLLOW_CLASS_NAME)
                .whereEqualTo(Configs.FOLLOW_FOLLOWER, me).whereEqualTo(Configs.FOLLOW_FOLLOWED, user);
        assertEquals(1, rows.count());
        final String text = me.getUsername() + " started following you!";
        final ParseQuery<ParseObject> activity = ParseQuery.getQuery(Configs.ACTIVITY_CLASS_NAME)
                .whereEqualTo(Configs.ACTIVITY_CURRENT_USER, user).whereEqualTo(Configs.ACTIVITY_TEXT, text);
        waitFor("the activity row", () -> activity.count() == 1);
        assertEquals(me.getObjectId(), activity.getFirst().getParseObject(Configs.ACTIVITY_OTHER_USER).getObjectId());
        // The push is only looked for after this call and the follow that comes after it.
        Backend.deviceOf(user);
        // Unfollow deletes the row; the next tap follows again and must send the push with the
        // same text.
        follow.performClick();
        waitFor("the Follow label", () -> "Follow".equals(follow.getText().toString()));
        assertEquals(0, rows.count());
        follow.performClick();
        waitFor("the push", () -> standInLog("push.log").contains(text));

        countsOpenFollowLists(profile, R.id.oupFollowersButt, R.id.oupFollowingButt, user);
        // Row 0 is the newer video.
        tap(videos, 0);
        assertEquals(newer.getObjectId(), started(profile, ShowVideo.class).getStringExtra("objectID"));
    }

    @Test
    public void reportingAUserFlagsThemAndAllTheirVideos() throws Exception {
        final ParseUser user = Backend.signUp("troll");
        final ParseObject first = Backend.video(user, "Rude", 0, 0);
        final ParseObject second = Backend.video(user, "Ruder", 0, 0);
        // Signed up last, so this user files the report.
        Backend.signUp("me");

        final OtherUserProfile profile = open(OtherUserProfile.class, new Intent().putExtra("userID", user.getObjectId()));
        final ListView videos = profile.findViewById(R.id.oupVideosListView);
        waitFor("the videos", () -> videos.getAdapter() != null);
        profile.findViewById(R.id.oupReportButt).performClick();
        // Confirms the report in the dialog.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the thanks", () -> "Thanks for reporting this User. We'll check it out within 24h.".equals(alertMessage()));
        ParseUser reported = ParseUser.getQuery().get(user.getObjectId());
        assertTrue(reported.getBoolean(Configs.USER_IS_REPORTED));
        // The user row keeps the flag and the reason, read here by the literal key reportMessage.
        assertEquals("Inappropriate/Offensive user", reported.getString("reportMessage"));
        // The videos are flagged after the user, so the test polls both until they carry the flag.
        waitFor("the flagged videos", () -> first.fetch().getBoolean(Configs.VIDEOS_IS_REPORTED)
                && second.fetch().getBoolean(Configs.VIDEOS_IS_REPORTED));
        assertEquals("Automatically reported after User report", first.getString(Configs.VIDEOS_REPORTED_MESSAGE));
        // Closing the thanks alert sends the reporter to Home.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(profile, Home.class);
    }

    @Test
    public void activityListsMyRowsNewestFirstAndLongPressDeletes() throws Exception {
        ParseUser liker = Backend.signUp("liker");
        ParseUser me = Backend.signUp("me");
        // Saved after older, so it is newer and must be listed first.
        ParseObject older = activity(me, liker, "older");
        ParseObject newer = activity(me, liker, "newer");

        final ActivityScreen screen = Robolectric.buildActivity(ActivityScreen.class).setup().get();
        final ListView list = screen.findViewById(R.id.actActivityListView);
        waitFor("the activity", () -> list.getAdapter() != null);
        assertEquals(List.of(newer.getObjectId(), older.getObjectId()), ids(list));
        final View cell = list.getAdapter().getView(0, null, list);
        waitFor("the row", () -> "newer".equals(text(cell, R.id.caTextTxt)));
        // Each row gets a non-empty date label.
        assertFalse(text(cell, R.id.caDateTxt).isEmpty());
        tap(list, 0);
        assertEquals(liker.getObjectId(), started(screen, OtherUserProfile.class).getStringExtra("userID"));

        // Keeps the adapter so the reload after deletion shows up as a new adapter.
        final android.widget.ListAdapter before = list.getAdapter();
        // Calls the long-press listener directly for row 0, the newer row, which must delete it
        // and reload the list.
        list.getOnItemLongClickListener().onItemLongClick(list, cell, 0, 0);
        waitFor("the reloaded list", () -> list.getAdapter() != before);
        // Only older remains.
        assertEquals(List.of(older.getObjectId()), ids(list));
    }
}
