/*
 * Robolectric tests of the user's own account screen and of the profile editor, against the live
 * Parse Server. The account test seeds follows and three videos, then checks their order, the
 * summed views, the follow counts, deletion by long press and the screen each button opens. The
 * editor test feeds camera and gallery images into EditProfile, checks how they are rotated and
 * scaled, and saves the username, email and avatar. Follows and taps come from SocialTest; jpeg,
 * shown and pick build images, read the shown bitmap and choose from the source dialog.
 */
package com.domain.storyteller;

import static com.domain.storyteller.Backend.alertMessage;
import static com.domain.storyteller.Backend.latestAlert;
import static com.domain.storyteller.Backend.started;
import static com.domain.storyteller.Backend.waitFor;
import static com.domain.storyteller.HomeTest.ids;
import static com.domain.storyteller.HomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/** My account and editing my profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void accountShowsMyVideosViewsAndCountsAndDeletesAVideo() throws Exception {
        ParseUser star = Backend.signUp("star");
        ParseUser fan = Backend.signUp("fan");
        final ParseUser me = Backend.signUp("me");
        // fan follows me, and me follows star and fan, which gives 1 follower and 2 following as
        // asserted below.
        SocialTest.follow(fan, me);
        SocialTest.follow(me, star);
        SocialTest.follow(me, fan);
        final ParseObject oldest = Backend.video(me, "One", 0, 120);
        final ParseObject middle = Backend.video(me, "Two", 1, 0);
        final ParseObject newest = Backend.video(me, "Three", 2, 35);

        final Account account = Robolectric.buildActivity(Account.class).setup().get();
        final View root = account.getWindow().getDecorView();
        final ListView list = account.findViewById(R.id.accVideosListView);
        // The counts load apart from the list, so the wait covers the list and both count texts.
        waitFor("the account", () -> list.getAdapter() != null && text(root, R.id.accFollowersButt).endsWith(" Followers")
                && text(root, R.id.accFollowingButt).endsWith(" Following"));
        assertEquals(me.getUsername(), text(root, R.id.accUsernameTxt));
        assertEquals(List.of(newest.getObjectId(), middle.getObjectId(), oldest.getObjectId()), ids(list));
        // Views summed over my videos: 120 + 0 + 35 = 155.
        assertEquals("155 Views", text(root, R.id.accInfoTxt));
        assertEquals("1 Followers", text(root, R.id.accFollowersButt));
        assertEquals("2 Following", text(root, R.id.accFollowingButt));

        SocialTest.tap(list, 0);
        assertEquals(newest.getObjectId(), started(account, ShowVideo.class).getStringExtra("objectID"));
        SocialTest.countsOpenFollowLists(account, R.id.accFollowersButt, R.id.accFollowingButt, me);

        final ListAdapter before = list.getAdapter();
        // A long press on row 0, the newest video, then OK confirms the deletion.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the reloaded list", () -> list.getAdapter() != before);
        assertEquals("تم حذف الفيديو الخاص بك!", alertMessage());
        assertEquals(List.of(middle.getObjectId(), oldest.getObjectId()), ids(list));
        // After the deletion only 120 + 0 remain.
        assertEquals("120 Views", text(root, R.id.accInfoTxt));
        // A count of zero shows that the row is gone on the server, not only from the list.
        assertEquals(0, ParseQuery.getQuery(Configs.VIDEOS_CLASS_NAME).whereEqualTo("objectId", newest.getObjectId()).count());

        // buttons[i] must open screens[i], so the two arrays stay in step.
        int[] buttons = {R.id.accSettingsButt, R.id.accActivityButt, R.id.accEditProfileButt, R.id.tab_one, R.id.tab_two};
        Class<?>[] screens = {Settings.class, ActivityScreen.class, EditProfile.class, Home.class, Following.class};
        for (int i = 0; i < screens.length; i++) {
            account.findViewById(buttons[i]).performClick();
            started(account, screens[i]);
        }
        account.findViewById(R.id.accLogoutButt).performClick();
        started(account, Login.class);
        // After logout the current user is an automatic user without a username, because Configs
        // enables automatic users.
        assertNull(ParseUser.getCurrentUser().getUsername());
    }

    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static Bitmap shown(ImageView avatar) {
        return ((BitmapDrawable) avatar.getDrawable()).getBitmap();
    }

    /**
     * Clicks item source in the newest alert's list; the checks after each pick show 0 opens the
     * camera and 1 the gallery.
     */
    static void pick(int source) {
        latestAlert().getListView().performItemClick(null, source, source);
    }

    @Test
    public void editProfileTakesTheAvatarFromCameraOrGalleryAndSaves() throws Exception {
        final ParseUser me = Backend.signUp("editor");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        EditProfile screen = Robolectric.buildActivity(EditProfile.class).setup().get();
        EditText username = screen.findViewById(R.id.epUsernameTxt);
        EditText email = screen.findViewById(R.id.epEmailTxt);
        ImageView avatar = screen.findViewById(R.id.epAvatarImg);
        assertEquals(me.getUsername(), username.getText().toString());
        assertEquals(me.getEmail(), email.getText().toString());

        avatar.performClick();
        pick(0);
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(Uri.parse("content://com.domain.storyteller.provider/external_files/image.jpg"),
                camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The test writes the photo into screen.file itself, where the camera would save it.
        try (FileOutputStream photo = new FileOutputStream(screen.file)) {
            photo.write(jpeg(400, 200));
        }
        ExifInterface exif = new ExifInterface(screen.file.getPath());
        // Sets the EXIF orientation tag, so the screen has to turn the photo.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        screen.onActivityResult(0, Activity.RESULT_OK, null);
        // The 400x200 photo comes back 150 wide and 300 high: turned a quarter, then scaled so its
        // longer side is 300.
        assertEquals(150, shown(avatar).getWidth());
        assertEquals(300, shown(avatar).getHeight());
        Files.delete(screen.file.toPath());
        // With the file deleted, this result leaves the avatar on the previous image.
        screen.onActivityResult(0, Activity.RESULT_OK, null);
        assertEquals(150, shown(avatar).getWidth());

        avatar.performClick();
        pick(1);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File gallery = new File(screen.getCacheDir(), "picked.jpg");
        Files.write(gallery.toPath(), jpeg(600, 400));
        Uri picked = Uri.fromFile(gallery);
        // Request code 1 marks the gallery result; the picked file arrives as the Intent's data.
        screen.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
        // Robolectric's ImageDecoder decodes every picked image at 100x100: scaled, it fills 300
        assertEquals(300, shown(avatar).getWidth());
        assertEquals(300, shown(avatar).getHeight());

        // An empty username must be refused with an alert.
        username.setText("");
        screen.findViewById(R.id.epUpdateProfileButt).performClick();
        assertEquals("يجب عليك تقديم اسم مستخدم وعنوان بريد إلكتروني!", alertMessage());
        latestAlert().dismiss();

        String name = Backend.unique("renamed");
        username.setText(name);
        email.setText(name + "@example.org");
        screen.findViewById(R.id.epUpdateProfileButt).performClick();
        waitFor("the updated alert", () -> "تم تحديث ملفك الشخصي!".equals(alertMessage()));
        // Read back from the server, not from the cached user.
        ParseUser saved = ParseUser.getQuery().get(me.getObjectId());
        assertEquals(name, saved.getUsername());
        byte[] image = saved.getParseFile(Configs.USER_AVATAR).getData();
        // The stored avatar keeps the 300-pixel width that was shown on screen.
        assertEquals(300, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
        // fetch refreshes the cached current user, so the email checked is the one the server
        // holds.
        assertEquals(name + "@example.org", ParseUser.getCurrentUser().fetch().getEmail());
    }
}
