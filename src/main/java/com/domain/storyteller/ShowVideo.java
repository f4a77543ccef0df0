/*
 * Shows one video record, named by the object id in the launching intent, and lets the current
 * user play, share, report and like it, and follow its poster. onCreate loads the video
 * synchronously, then starts queryFollow, which resolves the poster and the matching follow record
 * to set up the follow button. In parallel it resolves the poster again to fill the header, count
 * a view, stream the file and wire the share, options and like buttons. Every callback reads and
 * saves the same videoObj instance, while likedBy and followArray carry the like list and the
 * follow record between clicks. sendPushForLike and getImageUri are helpers for the like and share
 * handlers.
 */
package com.domain.storyteller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShowVideo extends AppCompatActivity {

    /**
     * Assigned only inside the poster callback in onCreate, so it stays null until that fetch
     * completes.
     */
    VideoView mVideoView;
    /**
     * Created from the intent's objectID and fetched in onCreate. The view, like, likes-counter
     * and report handlers all put values into this one instance before saving it.
     */
    ParseObject videoObj;
    /**
     * Result of the follow query: a non-empty list means the user follows the poster. Element 0 is
     * what Unfollow deletes, and a successful follow replaces the list with a one-element list
     * holding the new record.
     */
    List<ParseObject> followArray;
    /**
     * The follow button's text, "Follow" or "Unfollow", is also the state its click handler
     * branches on.
     */
    Button followButt, likeButt;
    /**
     * Ids of users who liked the video. It starts as a new empty list and is replaced by the
     * stored list when the video has one.
     */
    List<String> likedBy;
    /**
     * Built at field initialisation with this activity, before onCreate runs. The share handler
     * uses it to check and request storage permission.
     */
    MarshMallowPermission mmp = new MarshMallowPermission(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_video);
        //this code will lock the orientation so the screen won't rotate
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //Hide the Action Bar
        getSupportActionBar().hide();

        followButt = findViewById(R.id.svFollowButt);
        followButt.setTypeface(Configs.titSemibold);
        likeButt = findViewById(R.id.svLikeButt);

        //Get Data from the Extras
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry the video's object id under "objectID"; everything on
        // this screen is derived from that one row.
        final String objectID = extras.getString("objectID");

        //Query the video we need to show
        videoObj = ParseObject.createWithoutData(Configs.VIDEOS_CLASS_NAME, objectID);
        try {
            // fetchIfNeeded blocks until the video's fields are loaded, and every later read of
            // videoObj depends on that. A ParseException skips to the catch at the end, which shows
            // the error, so nothing else on the screen is set up.
            videoObj.fetchIfNeeded();
            // Called only after the synchronous fetch, so the poster pointer it reads is present.
            // Its queries then run in the background alongside the rest of this setup.
            queryFollow();

            final ParseUser currUser = ParseUser.getCurrentUser();
            // Every view, playback and button setup below runs inside this callback, so nothing
            // but the follow button is ready until the poster loads. A fetch error only shows an
            // alert and returns.
            videoObj.getParseObject(Configs.VIDEOS_USER_POINTER).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(final ParseObject userPointer, ParseException e) {
                    if (e != null) {
                        Configs.simpleAlert(e.getMessage(), ShowVideo.this);
                        return;
                    }

                    //Get the Category's color index
                    int colorIndex = videoObj.getInt(Configs.VIDEOS_COLOR);
                    //Set the Video's Username
                    TextView usernameTxt = findViewById(R.id.svUsernameTxt);
                    usernameTxt.setTypeface(Configs.titRegular);
                    usernameTxt.setText(userPointer.getString(Configs.USER_USERNAME));
                    //Set the Video's Category
                    TextView categoryTxt = findViewById(R.id.svCategoryTxt);
                    categoryTxt.setTypeface(Configs.titSemibold);
                    categoryTxt.setText(videoObj.getString(Configs.VIDEOS_CATEGORY));
                    // colorIndex selects an entry of Configs.colorsArray, which Color.parseColor
                    // turns into the category label's background. For example, a stored color of 2
                    // picks the third string in that array.
                    categoryTxt.setBackgroundColor(Color.parseColor(Configs.colorsArray[colorIndex]));
                    //Set the Video's Title
                    TextView videoTitleTxt = findViewById(R.id.svVideoTitleTxt);
                    videoTitleTxt.setTypeface(Configs.titSemibold);
                    videoTitleTxt.setText(videoObj.getString(Configs.VIDEOS_TITLE));

                    //Increment the Views on the Video
                    videoObj.increment(Configs.VIDEOS_VIEWS, 1);
                    // increment changes the local value at once and the save is not awaited, so
                    // viewsCount below already includes this view. For example, a stored 999
                    // reaches roundThousandsIntoK as 1000.
                    videoObj.saveInBackground();
                    //Set the Video's Views
                    TextView viewsTxt = findViewById(R.id.svViewsTxt);
                    viewsTxt.setTypeface(Configs.titSemibold);
                    int viewsCount = videoObj.getInt(Configs.VIDEOS_VIEWS);
                    String viewsStr = Configs.roundThousandsIntoK(viewsCount);
                    // The label is whatever roundThousandsIntoK returns, followed by " views".
                    viewsTxt.setText(viewsStr+" views");

                    //Set the Video's User Avatar Image
                    ImageView userAvatarImg = findViewById(R.id.svAvatarImg);
                    // Configs.getParseImage fills the avatar view from the poster's USER_AVATAR
                    // field. Tapping it opens that poster's profile.
                    Configs.getParseImage(userAvatarImg, userPointer, Configs.USER_AVATAR);
                    userAvatarImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ShowVideo.this, OtherUserProfile.class);
                            Bundle extras = new Bundle();
                            // OtherUserProfile receives the poster's object id under the "userID"
                            // key.
                            extras.putString("userID", userPointer.getObjectId());
                            intent.putExtras(extras);
                            startActivity(intent);
                        }
                    });

                    //Get the Video URL from Parse and Reproduce it
                    final String videoURL = videoObj.getParseFile(Configs.VIDEOS_VIDEO).getUrl();
                    Log.i("log-", "VIDEO URL FROM PARSE: "+ videoURL);
                    mVideoView = findViewById(R.id.videoView);
                    // The progress dialog stays up until the stream is prepared or reports an
                    // error; both listeners below hide it.
                    Configs.showPD("أرجو الإنتظار...", ShowVideo.this);

                    // Setup failures here are only logged and hide the progress dialog. Playback
                    // then never starts.
                    try {
                        final MediaController mediaController = new MediaController(ShowVideo.this);
                        mediaController.setAnchorView(mVideoView);

                        Uri video = Uri.parse(videoURL);
                        mVideoView.setMediaController(mediaController);
                        mVideoView.setVideoURI(video);

                    } catch (Exception e1) {
                        e1.printStackTrace();
                        Configs.hidePD();
                    }
                    mVideoView.requestFocus();
                    // Playback starts automatically once enough of the stream is prepared, and the
                    // dialog is dismissed at that moment.
                    mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        public void onPrepared(MediaPlayer mp) {
                            Configs.hidePD();
                            mVideoView.start();
                        }
                    });
                    // A file that can't be played hides the dialog too; VideoView then tells the user.
                    mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            Configs.hidePD();
                            return false;
                        }
                    });

                    //Set the action for the Share Button
                    Button shareButt = findViewById(R.id.svShareButt);
                    shareButt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Without write-storage permission the first tap only requests it.
                            // After granting, the user has to tap Share again to actually share.
                            if(!mmp.checkPermissionForWriteExternalStorage()) {
                                mmp.requestPermissionForWriteExternalStorage();
                            }
                            else {
                                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                                // The app logo is written to the device gallery through
                                // getImageUri, and its content Uri is attached as the shared
                                // image.
                                Uri uri = getImageUri(ShowVideo.this, bm);

                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("image/jpeg");
                                share.putExtra(Intent.EXTRA_STREAM, uri);
                                // Shared text reads "Check out this Story on #<app name>: <video
                                // URL>", so recipients get the direct file link.
                                share.putExtra(Intent.EXTRA_TEXT, "Check out this Story on #"+ getString(R.string.app_name) +": "+ videoURL);
                                startActivity(Intent.createChooser(share, "Share on..."));
                            }
                        }
                    });

                    //Set the action for the Options Button
                    Button optionsButt = findViewById(R.id.svOptionsButt);
                    optionsButt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ShowVideo.this);
                            // Three choices: Close finishes the activity, Report Video flags the
                            // record, and Cancel has a null listener, so it only dismisses the
                            // dialog.
                            builder.setMessage("Select an option")
                                    .setTitle(R.string.app_name)
                                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }).setNegativeButton("Report Video", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Marks the video as reported with a fixed message.
                                            // The thank-you dialog and finish() follow only when
                                            // the save succeeds.
                                            videoObj.put(Configs.VIDEOS_IS_REPORTED, true);
                                            videoObj.put(Configs.VIDEOS_REPORTED_MESSAGE, "Inappropriate/Offensive");
                                            videoObj.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    if (e != null) {
                                                        Configs.simpleAlert(e.getMessage(), ShowVideo.this);
                                                        return;
                                                    }
                                                    // A second dialog confirms the report. Its OK button
                                                    // closes this screen.
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(ShowVideo.this);
                                                    builder.setMessage("Thanks for reporting this video!\nWe'll check it out within 24 hours.")
                                                            .setTitle(R.string.app_name)
                                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    finish();
                                                                }
                                                            })
                                                            .setIcon(R.drawable.logo);
                                                    builder.create().show();
                                                }
                                            });
                                        }
                                    }).setNeutralButton("Cancel", null)
                                    .setIcon(R.drawable.logo);
                            builder.create().show();
                        }
                    });

                    //Set the action for the Like button
                    likedBy = new ArrayList<String>();
                    // The initial drawable is liked_butt only when the stored list holds the
                    // current user's id; otherwise it is like_butt.
                    if (videoObj.getList(Configs.VIDEOS_LIKED_BY)!=null) {
                        likedBy = videoObj.getList(Configs.VIDEOS_LIKED_BY);
                        //If the likedBy contains the current user's ID =>
                        if (likedBy.contains(currUser.getObjectId())) {
                            likeButt.setBackgroundResource(R.drawable.liked_butt);
                        }
                        else {
                            likeButt.setBackgroundResource(R.drawable.like_butt);
                        }
                    }
                    else {
                        likeButt.setBackgroundResource(R.drawable.like_butt);
                    }

                    Log.i("log-", "LIKED BY SIZE: "+ likedBy.size());

                    likeButt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //Check if likedBy sizes is zero
                            if (likedBy.size()!=0) {
                                //get the ArrayList to check the likes and the users who liked them
                                likedBy = videoObj.getList(Configs.VIDEOS_LIKED_BY);
                                if (likedBy.contains(currUser.getObjectId())) {
                                    // remove(Object) drops the first element equal to the id. For
                                    // example, [a, b] with current user b becomes [a], which is
                                    // put back and saved.
                                    likedBy.remove(currUser.getObjectId());
                                    videoObj.put(Configs.VIDEOS_LIKED_BY, likedBy);
                                    videoObj.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            // The button and the likes counter change only after
                                            // the liked-by save succeeds. On failure the callback
                                            // does nothing further.
                                            if (e==null) {
                                                likeButt.setBackgroundResource(R.drawable.like_butt);
                                                // The counter change goes out in a second save,
                                                // after the liked-by list is already stored.
                                                videoObj.increment(Configs.VIDEOS_LIKES, -1);
                                                videoObj.saveInBackground();
                                            }
                                        }
                                    });
                                }
                                else {
                                    likedBy.add(currUser.getObjectId());
                                    videoObj.put(Configs.VIDEOS_LIKED_BY, likedBy);
                                    videoObj.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                likeButt.setBackgroundResource(R.drawable.liked_butt);
                                                //Send push
                                                sendPushForLike(userPointer.getObjectId(), userPointer.getString(Configs.USER_USERNAME));
                                                videoObj.increment(Configs.VIDEOS_LIKES, 1);
                                                videoObj.saveInBackground();

                                                //Save an activity for the video's owner
                                                ParseObject activityObj = new ParseObject(Configs.ACTIVITY_CLASS_NAME);
                                                activityObj.put(Configs.ACTIVITY_CURRENT_USER, userPointer);
                                                activityObj.put(Configs.ACTIVITY_OTHER_USER, currUser);
                                                activityObj.put(Configs.ACTIVITY_TEXT, currUser.getString(Configs.USER_USERNAME) + " liked your video: " + videoObj.getString(Configs.VIDEOS_TITLE));
                                                activityObj.saveInBackground();
                                            }
                                        }
                                    });
                                }
                            }
                            else {
                                // The added id is put back on videoObj, so the next tap sees a
                                // non-empty list and toggles instead.
                                likedBy.add(currUser.getObjectId());
                                videoObj.put(Configs.VIDEOS_LIKED_BY, likedBy);
                                videoObj.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            likeButt.setBackgroundResource(R.drawable.liked_butt);
                                            //Send push
                                            sendPushForLike(userPointer.getObjectId(), userPointer.getString(Configs.USER_USERNAME));
                                            videoObj.increment(Configs.VIDEOS_LIKES, 1);
                                            videoObj.saveInBackground();

                                            //Save an activity for the video's owner
                                            ParseObject activityObj = new ParseObject(Configs.ACTIVITY_CLASS_NAME);
                                            activityObj.put(Configs.ACTIVITY_CURRENT_USER, userPointer);
                                            activityObj.put(Configs.ACTIVITY_OTHER_USER, currUser);
                                            activityObj.put(Configs.ACTIVITY_TEXT, currUser.getString(Configs.USER_USERNAME)+" liked your video: "+ videoObj.getString(Configs.VIDEOS_TITLE));
                                            activityObj.saveInBackground();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            });

        } catch (ParseException e) {
            e.printStackTrace();
            Configs.simpleAlert(e.getMessage(), ShowVideo.this);
        }
    }

    //Method to check if the current user follows the Video's User
    void queryFollow() {
        // The follow button gets no listener until this fetch and the Follow query below both
        // succeed, so taps before then do nothing.
        videoObj.getParseObject(Configs.VIDEOS_USER_POINTER).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject object, ParseException e) {
                // Without the poster the follow state is unknown, so the button keeps no listener.
                if (e != null) { return; }
                ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.FOLLOW_CLASS_NAME);
                // Matches follow records whose follower is the signed-in user and whose followed
                // user is the video's poster.
                query.whereEqualTo(Configs.FOLLOW_FOLLOWER, ParseUser.getCurrentUser());
                query.whereEqualTo(Configs.FOLLOW_FOLLOWED, object);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> array, ParseException e) {
                        if (e == null) {
                            followArray = array;
                            //If the user is already following
                            if (followArray.size() != 0) {
                                followButt.setText("Unfollow");
                                followButt.setBackgroundResource(R.drawable.unfollow_butt);
                            } else {
                                followButt.setText("Follow");
                                followButt.setBackgroundResource(R.drawable.follow_butt);
                            }

                            //Once we know if we are following or not, we can assign the Follow Butt Listener
                            followButt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final ParseUser currentUser = ParseUser.getCurrentUser();
                                    // The poster is resolved again on each tap, and it becomes the
                                    // followed user of a new follow record.
                                    videoObj.getParseObject(Configs.VIDEOS_USER_POINTER).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                        @Override
                                        public void done(final ParseObject userFollowed, ParseException e) {
                                            //Follow/Unfollow
                                            if (followButt.getText().toString().matches("Unfollow")) {
                                                // Deleting the stored follow record flips the button
                                                // back to Follow on success, or shows the error
                                                // message on failure.
                                                followArray.get(0).deleteInBackground(new DeleteCallback() {
                                                    @Override
                                                    public void done(ParseException e) {
                                                        if (e == null) {
                                                            followButt.setText("Follow");
                                                            followButt.setBackgroundResource(R.drawable.follow_butt);
                                                        } else {
                                                            Configs.simpleAlert(e.getMessage(), ShowVideo.this);
                                                        }
                                                    }
                                                });
                                            } else {
                                                if (followButt.getText().toString().matches("Follow")) {
                                                    // A new record links the current user as follower to
                                                    // the poster as followed.
                                                    final ParseObject followObj = new ParseObject(Configs.FOLLOW_CLASS_NAME);
                                                    followObj.put(Configs.FOLLOW_FOLLOWER, currentUser);
                                                    followObj.put(Configs.FOLLOW_FOLLOWED, userFollowed);

                                                    final String pushMessage = currentUser.getString(Configs.USER_USERNAME) + " started following you!";
                                                    HashMap<String, String> params = new HashMap<String, String>();
                                                    // The pushAndroid cloud function gets the target
                                                    // user's id under "someKey" and the message under
                                                    // "data". sendPushForLike uses the same keys.
                                                    params.put("someKey", userFollowed.getObjectId());
                                                    params.put("data", pushMessage);
                                                    // The push call and the record save below run
                                                    // concurrently; neither waits for the other.
                                                    ParseCloud.callFunctionInBackground("pushAndroid", params, new FunctionCallback<String>() {
                                                        @Override
                                                        public void done(String s, ParseException pe) {
                                                            if (pe == null) {
                                                                Log.i("log-", "PUSH SENT TO: " + userFollowed.getString(Configs.USER_USERNAME) + "\nMESSAGE: " + pushMessage);
                                                            } else {
                                                                Configs.simpleAlert(pe.getMessage(), ShowVideo.this);
                                                                Configs.hidePD();
                                                            }
                                                        }
                                                    });
                                                    followObj.saveInBackground(new SaveCallback() {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            // Only after the record is stored does it become
                                                            // followArray's only element, so a later Unfollow
                                                            // deletes exactly this record.
                                                            if (e == null) {
                                                                //Keep the new follow so it can be deleted on Unfollow
                                                                followArray = new ArrayList<ParseObject>();
                                                                followArray.add(followObj);
                                                                followButt.setText("Unfollow");
                                                                followButt.setBackgroundResource(R.drawable.unfollow_butt);
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            Configs.simpleAlert(e.getMessage(), ShowVideo.this);
                        }
                    }
                });
            }
        });
    }

    //Method to Send Push notifications to the proper user
    void sendPushForLike(final String userID, final String username) {
        // The message is built from the current user's name and the video title. For example, user
        // "sam" liking "Trip" sends "sam liked your video: Trip". userID picks the recipient,
        // while username only appears in the log line.
        final String pushMessage = ParseUser.getCurrentUser().getString(Configs.USER_USERNAME) + " liked your video: " + videoObj.getString(Configs.VIDEOS_TITLE);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("someKey", userID);
        params.put("data", pushMessage);
        ParseCloud.callFunctionInBackground("pushAndroid", params, new FunctionCallback<String>() {
            @Override
            public void done(String s, ParseException e) {
                if (e == null) {
                    Log.i("log-", "PUSH SENT TO: " + username + "\nMESSAGE: " + pushMessage);
                } else {
                    Configs.simpleAlert(e.getMessage(), ShowVideo.this);
                    // A failed push shows the error and dismisses any open progress dialog.
                    Configs.hidePD();
                }
            }
        });
    }

    //Method to save a Bitmap to the gallery and get its Uri for sharing
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        // insertImage stores the bitmap in the shared image collection with the title "image" and
        // no description, then returns its content Uri as a string. Each share adds another entry.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "image", null);
        return Uri.parse(path);
    }
}
