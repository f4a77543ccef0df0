/*
 * Main feed screen: it lists unreported videos newest first, optionally filtered by a category
 * picked from a row of buttons built from Configs.categoriesArray, and it starts video recording
 * for upload. onStart sends a user without a username to Login and otherwise saves the push
 * installation with the user's id and name. queryVideos replaces videosArray and sets a new
 * adapter each time it succeeds, and the category and refresh buttons set categoryStr before
 * calling it. A recorded clip returns through onActivityResult, is checked for length, gets a
 * thumbnail written to a private file, and its URI goes to SubmitVideo.
 */
package com.domain.storyteller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Home extends AppCompatActivity implements View.OnClickListener {



    /**
     * Permission helper shared by onCreate, onStart and the record button, built with this
     * activity when the field is initialized.
     */
    MarshMallowPermission mmp =  new MarshMallowPermission(Home.this);
    /**
     * Category filter for queryVideos: empty means all categories, a category button sets it to
     * its label and refresh clears it.
     */
    String categoryStr = "";
    /**
     * Request code for the camera intent, matched again in onActivityResult.
     */
    int VIDEO_CAMERA = 0;
    /**
     * Filled from a recorded clip in onActivityResult and cleared again when the clip is rejected
     * as too long.
     */
    String videoPath = null;
    Uri videoURI = null;



    @Override
    protected void onStart() {
        super.onStart();

        // The storage permission check below runs in both branches, including when the user is
        // sent to Login.
        if(ParseUser.getCurrentUser().getUsername() == null) {
            startActivity(new Intent(Home.this, com.domain.storyteller.Login.class));
        } else { // Ask for push notifications

            // Store the current installation in Parse
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            installation.put("GCMSenderId", "YOUR_GCM_SENDER_ID");
            // Ties this device's installation record to the signed-in user by storing the user's
            // objectId and username on it before the background save.
            installation.put("userID", ParseUser.getCurrentUser().getObjectId());
            installation.put("username", ParseUser.getCurrentUser().getUsername());
            installation.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    Log.i("log-", "REGISTERED FOR PUSH NOTIFICATIONS!");
                }
            });
        }


        // AUTHORIZE STORAGE
        if (!mmp.checkPermissionForReadExternalStorage()) {
            // Asked again on every start until the permission is granted.
            mmp.requestPermissionForReadExternalStorage();
        }


    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();



        // AUTHORIZE CAMERA
        if (!mmp.checkPermissionForCamera()) {
            // Asked once when the screen is created; the record button checks again before opening
            // the camera.
            mmp.requestPermissionForCamera();
        }


        // Each creation starts with no clip; only a recording that passes the length check fills
        // these fields.
        videoPath = null;
        videoURI = null;

        Button tab_twoBtn = findViewById(R.id.tab_two);
        Button tab_threeBtn = findViewById(R.id.tab_three);

        tab_twoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Home.this, Following.class));
            }
        });

        tab_threeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Home.this, Account.class));
            }
        });




        // FILL CATEGORIESARRAY
        for(int c=0; c<Configs.categoriesArray.length; c++) {

            // One button per entry of Configs.categoriesArray goes into the horizontal hCatLayout;
            // its text color comes from Configs.colorsArray at the same index, so that array must
            // be at least as long.
            LinearLayout categoriesLayout = findViewById(R.id.hCatLayout);
            categoriesLayout.setOrientation(LinearLayout.HORIZONTAL);

            Button catButt = new Button(Home.this);

            int heightInDP   = 44;
            // Sizes are set in dp and converted to pixels for the screen density; at density 2.0
            // the 80 by 44 dp button becomes 160 by 88 px.
            int heightInPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    heightInDP, getResources().getDisplayMetrics() );

            int widthInDP   = 80;
            int widthInPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    widthInDP, getResources().getDisplayMetrics() );

            LinearLayout.LayoutParams buttLayoutParams = new LinearLayout.LayoutParams(widthInPX, heightInPX);
            // The 5 left margin is in raw pixels, not converted from dp like the size.
            buttLayoutParams.setMargins(5, 0, 0, 0);

            catButt.setLayoutParams(buttLayoutParams);
            // The id is the button's index in categoriesArray; the click handler reads the label,
            // not the id.
            catButt.setId(c);
            catButt.setText(Configs.categoriesArray[c]);
            catButt.setTypeface(Configs.titSemibold);
            catButt.setTextSize(12);

            catButt.setAllCaps(false);
            catButt.setTextColor(Color.parseColor(Configs.colorsArray[c]));
            catButt.setBackgroundColor(Color.TRANSPARENT);
            // The activity handles clicks only from these category buttons, which is why its
            // onClick can cast any view it gets to Button.
            catButt.setOnClickListener(this);
            categoriesLayout.addView(catButt);
        }


        Button takeVideoButt = findViewById(R.id.hTakeVideoButt);
        takeVideoButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without camera permission a tap only requests it; the camera opens on a later
                // tap once it is granted.
                if (!mmp.checkPermissionForCamera()) {
                    mmp.requestPermissionForCamera();
                } else {
                    openVideoCamera();
                }

            }
        });


        Button refreshButt = findViewById(R.id.hRefreshButt);
        refreshButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Refresh drops the category filter and reloads every unreported video.
                categoryStr = "";
                queryVideos();

            } // END ON-CLICK
        });


        // The first load runs with the empty filter, showing all categories.
        queryVideos();


        Configs.showInterstitial(this);

    }


    @Override
    public void onClick(View view) {
        Button b = (Button) view;
        // The label is compared with the stored category value, so labels must equal
        // VIDEOS_CATEGORY values exactly to match any video.
        categoryStr = b.getText().toString();

        queryVideos();


    } // END ON CLICK





    /**
     * Replaced by each successful query; the adapter reads this field.
     */
    List<ParseObject> videosArray;
    void queryVideos() {
        // The wait dialog stays up until the query callback hides it, on success or failure.
        Configs.showPD("أرجو الإنتظار...", Home.this);

        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.VIDEOS_CLASS_NAME);
        // matches("") is true only for an empty string, so an empty categoryStr adds no category
        // condition.
        if (!categoryStr.matches("")) {
            query.whereEqualTo(Configs.VIDEOS_CATEGORY, categoryStr);
        }
        query.whereEqualTo(Configs.VIDEOS_IS_REPORTED, false);
        // Reported videos are left out whatever the category, and the newest come first.
        query.orderByDescending(Configs.VIDEOS_CREATED_AT);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> qArrayTemp, ParseException e) {
            if (e == null) {

                videosArray = qArrayTemp;

                Configs.hidePD();
                // INIT VIDEOS LISTVIEW


                class ListAdapter extends BaseAdapter {

                    private Context context;

                    public ListAdapter(Context contextTemp, List<ParseObject> qArrayTemp) {
                        context = contextTemp;

                    }

                    @Override
                    public View getView(int position, View cellView, ViewGroup parent)

                    {

                        View cell = cellView;
                        if (cell == null) {
                            final LayoutInflater inflater = (LayoutInflater) context
                                    .getSystemService(LAYOUT_INFLATER_SERVICE);
                            cell = inflater.inflate(R.layout.cell_video, null);

                        }

                        // position indexes videosArray, the same list getCount takes its size
                        // from.
                        final ParseObject vObj = videosArray.get(position);

                        // PARSE VIDEO USER OBJECT

                        final View finalCell = cell;
                        // The cell remembers its row, so a fetch that returns after the cell was
                        // reused for another row leaves it alone.
                        finalCell.setTag(vObj);
                        // Poster data is fetched only if not loaded yet; every view in the cell,
                        // click targets included, is filled in this callback.
                        vObj.getParseObject(Configs.VIDEOS_USER_POINTER).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void done(final ParseObject pUser, ParseException e) {
                                if (finalCell.getTag() != vObj) { return; }
                                if (e != null) {
                                    Configs.simpleAlert(e.getMessage(), Home.this);
                                    return;
                                }


                                // CATEGORY
                                TextView categoryTxt = finalCell.findViewById(R.id.cvCategoryTxt);
                                categoryTxt.setTypeface(Configs.titSemibold);
                                categoryTxt.setText(vObj.getString(Configs.VIDEOS_CATEGORY));


                                // Category color
                                int colorIndex = vObj.getInt(Configs.VIDEOS_COLOR);
                                // The video's color number picks an entry of Configs.colorsArray
                                // and must be a valid index there; the same color goes to the
                                // category text and the strip behind it.
                                categoryTxt.setTextColor(Color.parseColor(Configs.colorsArray[colorIndex]));
                                RelativeLayout categoryColorLayout = finalCell.findViewById(R.id.cvCatColorLayout);
                                categoryColorLayout.setBackgroundColor(Color.parseColor(Configs.colorsArray[colorIndex]));



                                // TITLE
                                TextView titleTxt = finalCell.findViewById(R.id.cvTitleTxt);
                                titleTxt.setTypeface(Configs.titSemibold);
                                titleTxt.setText(vObj.getString(Configs.VIDEOS_TITLE));

                                // CREATIONDATE AND USERNAME
                                TextView infoTxt = finalCell.findViewById(R.id.cvInfoTxt);
                                infoTxt.setTypeface(Configs.titRegular);

                                // CREATION DATE
                                Date d;

                                d = vObj.getCreatedAt();
                                // Uses the default locale and is created anew for each bound row.
                                SimpleDateFormat spf = new SimpleDateFormat("EEE, MMM dd, yyyy");
                                String createdAt;
                                createdAt = spf.format(d);

                                int videoViews = vObj.getInt(Configs.VIDEOS_VIEWS);
                                int videoLikes = vObj.getInt(Configs.VIDEOS_LIKES);

                                // Username, views, likes and date joined by bullets; the
                                // non-breaking space keeps the date beside the last bullet.
                                infoTxt.setText(pUser.getString(Configs.USER_USERNAME) + " • " + Configs.roundThousandsIntoK(videoViews) + " views • " + Configs.roundThousandsIntoK(videoLikes) + " likes •\u00a0"+ createdAt);



                                // VIDEO THUMBNAIL
                                ImageView videoImg = finalCell.findViewById(R.id.cvVideoImg);
                                Configs.getParseImage(videoImg, vObj, Configs.VIDEOS_THUMBNAIL);

                                // Replaces the listener from any earlier binding of this recycled
                                // cell, so the tap opens the video the cell now shows.
                                videoImg.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(Home.this, com.domain.storyteller.ShowVideo.class);
                                        Bundle b = new Bundle();

                                        b.putString("objectID", vObj.getObjectId()); // add objectID
                                        intent.putExtras(b);
                                        startActivity(intent);
                                    }
                                });


                                // USER AVATAR
                                ImageView avatarImg = finalCell.findViewById(R.id.cvAvatarImg);
                                Configs.getParseImage(avatarImg, pUser, Configs.USER_AVATAR);

                                // Opens OtherUserProfile for the poster, passing their objectId
                                // under userID.
                                avatarImg.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(Home.this, com.domain.storyteller.OtherUserProfile.class);
                                        Bundle b = new Bundle();

                                        b.putString("userID", pUser.getObjectId()); // add userID
                                        intent.putExtras(b);
                                        startActivity(intent);
                                    }
                                });

                            }
                        });


                        return cell;

                    } // END GETVIEW


                    @Override
                    public int getCount() {
                        return videosArray.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return videosArray.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        // Positions double as ids; since each query builds a new adapter, ids are
                        // not kept across reloads.
                        return position;
                    }

                }

                // A new adapter replaces the old one, so the list shows only the new result set.
                ListView qList = findViewById(R.id.hVideosListView);
                ListAdapter qListAdapter = new ListAdapter(Home.this, videosArray);
                qList.setAdapter(qListAdapter);


            } else {
                // On failure the list keeps its previous adapter and videosArray stays unchanged.
                Configs.simpleAlert(e.getMessage(), Home.this);
                Configs.hidePD();
            }
            }
        });
    }







    /****************************** CAMERA AND VIDEO ******************************/

    // VIDEO CAMERA
    public void openVideoCamera() {
        // Asks a camera app to record video; the duration limit extra is in seconds, the same unit
        // the length check in onActivityResult scales from.
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, Configs.MAXIMUM_DURATION_VIDEO);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, Configs.VIDEO_RECORDING_QUALITY);
        intent.putExtra("resolution", "720");
        // The result returns to onActivityResult with request code VIDEO_CAMERA.
        startActivityForResult(intent, VIDEO_CAMERA);
    }


    // ON ACTIVITY RESULT
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled recordings and other request codes are ignored, leaving videoPath and videoURI
        // as they were.
        if (resultCode == RESULT_OK && requestCode == VIDEO_CAMERA) {

            videoURI = data.getData();
            // The content URI is turned into a file path because the thumbnail helper below takes
            // a path.
            videoPath = getRealPathFromURI(videoURI);

            // VIDEO DURATION
            MediaPlayer mp = MediaPlayer.create(Home.this, videoURI);
            // Duration is in milliseconds; the player is released right away since it is only used
            // for this.
            int duration = mp.getDuration();
            mp.release();
            Log.i("log-", "VIDEO DURATION: " + duration / 1000);

            // The limit is seconds times 1100 ms, allowing 10 percent over; with a 10 second limit
            // a clip of 10999 ms passes and one of 11000 ms is rejected.
            if (duration < Configs.MAXIMUM_DURATION_VIDEO*1100) {

                // IF VIDEO IS ACCEPTED, OPEN UPLOAD VIEW
                // THUMB
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);

                // The MINI_KIND thumbnail built from the file path is handed over while videoURI
                // is still set.
                passBitmapAndVideoURLToOtherActivity(thumb);


            } else { // VIDEO TOO LONG

                // The message embeds the limit in seconds; both clip fields are then cleared so no
                // rejected clip is kept.
                Configs.simpleAlert("الفيديو الخاص بك أطول من"+String.valueOf(Configs.MAXIMUM_DURATION_VIDEO)+" ثواني. يرجى اختيار فيديو قصير أو التقاطه", Home.this);
                videoPath = null;
                videoURI = null;

            }
        }
    }


    /**
     * Reads the DATA column of the first row for the URI through managedQuery, which ties the
     * cursor to this activity's lifecycle.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Video.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    // Pass bitmap image to other activity
    public void passBitmapAndVideoURLToOtherActivity(Bitmap bitmap) {

        try {

            ByteArrayOutputStream stream= new ByteArrayOutputStream();
            // JPEG at quality 100, the highest setting compress accepts.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

            String filepath = "imagePassed";
            // The image goes through a private app file named imagePassed, replaced on each call
            // under MODE_PRIVATE, while the intent carries only the video URI as a string under
            // videoURL.
            FileOutputStream fou = openFileOutput(filepath, MODE_PRIVATE);
            fou.write(stream.toByteArray());
            fou.close();

            // Put the video URL into package
            Intent intent = new Intent(Home.this, SubmitVideo.class);
            Bundle b = new Bundle();
            b.putString("videoURL", String.valueOf(videoURI));
            intent.putExtras(b);
            // start your next activity
            startActivity(intent);

        } catch(Exception e) {
            // Any failure, including a null thumbnail, is logged and told to the user. SubmitVideo
            // is then not started, because startActivity sits inside the try.
            e.printStackTrace();
            Configs.simpleAlert("تعذر تجهيز الفيديو الخاص بك. يرجى اختيار فيديو آخر أو التقاطه", Home.this);
        }
    }


    /***************************** END CAMERA AND VIDEO *******************************/




} // END CLASS
