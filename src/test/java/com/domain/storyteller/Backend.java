/*
 * Test helpers shared by the Robolectric tests. They create users and video rows on the local
 * Parse Server with blocking calls, then drive the app's background work by idling the paused main
 * looper until a condition holds. They also read back what the app did: the newest alert's
 * message, the next started Activity of a given class and the first view of a type in a tree. One
 * helper registers a device over HTTP with the master key, and another reads log files the server
 * writes.
 */
package com.domain.storyteller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/** Test helpers: the backend that server/start.sh runs, and waiting on the app's callbacks. */
final class Backend {

    private Backend() {
    }

    /** Idles the paused main looper, where Parse delivers its callbacks, until the condition holds. */
    static void waitFor(String what, Callable<Boolean> condition) {
        // A 20 second limit overall. The condition is checked after every idle, so a condition
        // that already holds returns without sleeping.
        long deadline = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                // Robolectric's paused looper runs nothing that is queued until it is idled;
                // without this, Parse callbacks would never run and the condition would never
                // change.
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > deadline) {
                    // fail throws AssertionError, which is an Error and not an Exception, so it
                    // escapes the catch below unwrapped.
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(25);
            }
        } catch (Exception e) {
            // Wraps checked exceptions from the condition or the sleep, so callers need no throws
            // clause; an interrupt also ends the wait here.
            throw new AssertionError(e);
        }
    }

    static String unique(String prefix) {
        // The nanoTime suffix keeps usernames and titles unique across runs against the same
        // server, where usernames must be unique.
        return prefix + System.nanoTime();
    }

    /** Signs up a new user with password "secret" and leaves it logged in. */
    static ParseUser signUp(String prefix) throws ParseException {
        ParseUser user = new ParseUser();
        String name = unique(prefix);
        user.setUsername(name);
        user.setPassword("secret");
        user.setEmail(name + "@example.com");
        user.put(Configs.USER_IS_REPORTED, false);
        // The blocking signUp also makes this user ParseUser.getCurrentUser(), so activities built
        // afterwards run as the user who signed up last.
        user.signUp();
        return user;
    }

    /** Saves a video row as SubmitVideo does, with a small thumbnail and video file. */
    static ParseObject video(ParseUser owner, String title, int category, int views) throws ParseException {
        ParseObject video = new ParseObject(Configs.VIDEOS_CLASS_NAME);
        video.put(Configs.VIDEOS_USER_POINTER, owner);
        video.put(Configs.VIDEOS_TITLE, title);
        video.put(Configs.VIDEOS_CATEGORY, Configs.categoriesArray[category]);
        // The color column holds the category index, not a colour string: category 1 gives
        // "Travel" and color 1.
        video.put(Configs.VIDEOS_COLOR, category);
        video.put(Configs.VIDEOS_VIEWS, views);
        video.put(Configs.VIDEOS_LIKES, 0);
        video.put(Configs.VIDEOS_IS_REPORTED, false);
        ByteArrayOutputStream thumb = new ByteArrayOutputStream();
        // A blank 8x6 JPEG is enough for a thumbnail file that is not empty.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 50, thumb);
        video.put(Configs.VIDEOS_THUMBNAIL, new ParseFile("thumb.jpg", thumb.toByteArray()));
        // The video file's bytes are just the title, so a test can compare the downloaded content
        // byte for byte.
        video.put(Configs.VIDEOS_VIDEO, new ParseFile("video.mp4", title.getBytes(StandardCharsets.UTF_8)));
        video.save();
        return video;
    }

    /** The message of the newest support AlertDialog that is showing, or null. */
    static String alertMessage() {
        AlertDialog alert = latestAlert();
        // The message view is android.R.id.message inside the support dialog; the result is null
        // when no alert is showing.
        TextView message = alert == null ? null : alert.findViewById(android.R.id.message);
        return message == null ? null : String.valueOf(message.getText());
    }

    static AlertDialog latestAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the end to find the newest dialog; the isShowing check skips dialogs that are
        // already dismissed.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /** Waits until the activity starts another one, and returns its Intent. */
    static Intent started(final Activity activity, final Class<?> target) {
        final Intent[] found = new Intent[1];
        waitFor("start of " + target.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                Intent next;
                // Takes started intents one by one. Intents for other targets are dropped on the
                // way, so a later call cannot find them.
                while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                    if (next.getComponent() != null && next.getComponent().getClassName().equals(target.getName())) {
                        found[0] = next;
                        return true;
                    }
                }
                return false;
            }
        });
        // Never null here, because waitFor fails the test if no matching intent arrives.
        return found[0];
    }

    /**
     * Depth-first with the root checked first; it returns the first match in child order, or null.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Registers a device of the user's for pushes, as the push service would (master key). */
    static void deviceOf(ParseUser user) throws IOException {
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/installations").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("X-Parse-Application-Id", "storyteller");
        post.setRequestProperty("X-Parse-Master-Key", "storyteller-master-key");
        post.setRequestProperty("Content-Type", "application/json");
        // installationId is random, so each call adds a new device. deviceToken and userID both
        // come from the user's objectId.
        String body = "{\"deviceType\":\"android\",\"pushType\":\"gcm\",\"installationId\":\"" + UUID.randomUUID()
                + "\",\"deviceToken\":\"token-" + user.getObjectId() + "\",\"userID\":\"" + user.getObjectId() + "\"}";
        post.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // 201 means the server created the installation; any other code fails the test.
        assertEquals(201, post.getResponseCode());
    }

    /** What the mail or push stand-in wrote (server/.run/mail.log or push.log). */
    static String standInLog(String name) throws IOException {
        Path path = Paths.get("server/.run", name);
        // A file that is absent reads as an empty string, so a test can check for "nothing written
        // yet" without handling a missing file.
        return Files.exists(path) ? new String(Files.readAllBytes(path), StandardCharsets.UTF_8) : "";
    }
}
