/*
 * Shows the signed-in user's own profile: name, avatar, total views, follower and following
 * counts, and a list of their videos, newest first. onCreate wires the fixed buttons once, while
 * onStart reloads everything each time the screen becomes visible, so coming back from editing or
 * settings refreshes it. queryVideos loads the user's videos into myVideosArray, which the list
 * adapter, the row click handlers and getTotalViews all read; a long press deletes a video after
 * confirmation and then repeats the query. queryFollow runs two independent count queries whose
 * callbacks write the two follow buttons found in onCreate.
 */
package com.domain.storyteller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Account extends AppCompatActivity {

    /**
     * Found in onCreate and written later from queryFollow's count callbacks and listeners;
     * Android calls onCreate before onStart, so both buttons are set before queryFollow touches
     * them.
     */
    Button followersButt, followingButt;
    /**
     * Holds the last successful video query result, newest first. It is replaced whole on each
     * reload, and the adapter, the row click handlers and getTotalViews all index into it by list
     * position, so those positions always refer to the current list.
     */
    List<ParseObject> myVideosArray;
    /**
     * Running sum of views over myVideosArray; getTotalViews resets it to 0 before adding, so
     * repeated reloads do not pile up.
     */
    int totalViews = 0;


    /**
     * Runs after onCreate and again whenever the screen returns to the foreground, so name,
     * avatar, videos and follow counts are re-read from the current user on every visit, not only
     * once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // me
        final ParseUser currUser = ParseUser.getCurrentUser();

        // Username
        TextView username = findViewById(R.id.accUsernameTxt);
        username.setTypeface(Configs.titSemibold);
        username.setText(ParseUser.getCurrentUser().getString(Configs.USER_USERNAME));

        // Avatar
        ImageView avatar = findViewById(R.id.accAvatarImg);
        Configs.getParseImage(avatar, currUser, Configs.USER_AVATAR);

        // Query my videos
        queryVideos();

        // Query follow
        queryFollow();

    }// onStart




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, otherwise each lookup returns null
        // and the setTypeface calls fail.
        setContentView(R.layout.account);

        // portrait screen
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // hide actionbar
        getSupportActionBar().hide();

        // initialize
        followersButt = findViewById(R.id.accFollowersButt);
        followersButt.setTypeface(Configs.titSemibold);

        followingButt = findViewById(R.id.accFollowingButt);
        followingButt.setTypeface(Configs.titSemibold);


        // tabs
        Button homeTabButt = findViewById(R.id.tab_one);
        Button followingTabButt = findViewById(R.id.tab_two);

        // go to Home
        homeTabButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Account.this, Home.class));
            }
        });

        // go to Following
        followingTabButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Account.this, Following.class));
            }
        });



        // Settings butt
        Button settingsButt = findViewById(R.id.accSettingsButt);
        settingsButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(Account.this, Settings.class));
            }
        });

        // Activity butt
        Button activityButt = findViewById(R.id.accActivityButt);
        activityButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(Account.this, ActivityScreen.class));
            }
        });


        // Edit profile butt
        Button editProfileButt = findViewById(R.id.accEditProfileButt);
        editProfileButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(Account.this, EditProfile.class));
            }
        });


        // Logout butt
        Button logoutButt = findViewById(R.id.accLogoutButt);
        // Logout runs in the background; the progress indicator stays up until the callback, which
        // hides it and opens Login whether or not an error was reported.
        logoutButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Show HUD
                Configs.showPD("تسجيل الخروج...", Account.this);

                ParseUser.logOutInBackground(new LogOutCallback() {
                    @Override
                    public void done(ParseException e) {
                        // Hide HUD
                        Configs.hidePD();

                        startActivity(new Intent(Account.this, Login.class));
                    }
                });
            }
        });





        // SHOW INTERSTITIAL
        Configs.showInterstitial(Account.this);


    }// onCreate





    /**
     * Loads the current user's videos, newest first, and rebuilds the whole list: it fills
     * myVideosArray, refreshes the total-views label, and installs a new adapter and new click
     * handlers. It is called from onStart and again after a successful delete, so each call
     * replaces the earlier adapter and listeners.
     */
    void queryVideos() {

        // Show HUD
        Configs.showPD("أرجو الإنتظار...", Account.this);

        // me
        final ParseUser currUser = ParseUser.getCurrentUser();

        // Query
        final ParseQuery query = ParseQuery.getQuery(Configs.VIDEOS_CLASS_NAME);
        // Filters on the user pointer equal to the current user, so only this account's own videos
        // come back.
        query.whereEqualTo(Configs.VIDEOS_USER_POINTER, currUser);
        query.orderByDescending(Configs.VIDEOS_CREATED_AT);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {

                // On failure the previous myVideosArray and list stay as they were; only an alert
                // is shown and the progress indicator hidden.
                if (e == null) {

                    // Must be assigned before getTotalViews and the adapter run, since both read
                    // this field rather than the objects parameter.
                    myVideosArray = objects;

                    // Hide HUD
                    Configs.hidePD();

                    // Calculate total views
                    getTotalViews();

                    // list view
                    ListView listView = findViewById(R.id.accVideosListView);


                    //  List adapter for the videos
                    class ListAdapter extends BaseAdapter {

                        // Initialize context (use this inside the public ListAdapter at initialization)
                        private Context context;



                        public ListAdapter(Context context, List<ParseObject> videos) {
                            this.context = context;


                        }

                        /**
                         * Reuses the recycled cell when Android passes one and inflates cell_video
                         * only for a new row; the returned view is filled later by the fetch
                         * callback below.
                         */
                        @Override
                        public View getView(int position, View cell, ViewGroup parent) {

                            // Check if cell is null
                            if (cell == null) {

                                // Get a view from cell_video.xml file
                                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                cell = layoutInflater.inflate(R.layout.cell_video, null);
                            }



                            // Get the video object for this row
                            final ParseObject vObj = myVideosArray.get(position);



                            // Get the video's user using the user pointer
                            final View finalCell = cell;


                            // The row's text and images are filled only after the user pointer is
                            // fetched. Until that callback runs, a recycled cell still shows what
                            // it held before. The cell remembers its row, so a fetch that returns
                            // after the cell was reused for another row leaves it alone.
                            finalCell.setTag(vObj);
                            // fetchIfNeededInBackground loads the uploader only when its data is
                            // not already present; the fetched user supplies just the username in
                            // the info line, while every other field is read from the video
                            // itself.
                            vObj.getParseObject(Configs.VIDEOS_USER_POINTER).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject object, ParseException e) {
                                    // Identity check against the tag: a later getView for another
                                    // row, or a reload that builds new video objects, sets a
                                    // different tag, so this late callback stops without writing.
                                    if (finalCell.getTag() != vObj) { return; }
                                    // A failed fetch alerts and leaves the cell showing whatever
                                    // it held before.
                                    if (e != null) {
                                        Configs.simpleAlert(e.getMessage(), Account.this);
                                        return;
                                    }

                                    // Category
                                    TextView categoryTxt = finalCell.findViewById(R.id.cvCategoryTxt);
                                    categoryTxt.setTypeface(Configs.titSemibold);
                                    categoryTxt.setText(vObj.getString(Configs.VIDEOS_CATEGORY));

                                    // Color
                                    int myIndex = vObj.getInt(Configs.VIDEOS_COLOR);

                                    // The stored color is an index into Configs.colorsArray; it
                                    // must lie between 0 and the array length minus one, or the
                                    // lookup throws. The same parsed color tints both the category
                                    // text and the color strip.
                                    categoryTxt.setTextColor(Color.parseColor(Configs.colorsArray[myIndex]));


                                    RelativeLayout colorLayout = finalCell.findViewById(R.id.cvCatColorLayout);
                                    colorLayout.setBackgroundColor(Color.parseColor(Configs.colorsArray[myIndex]));


                                    // Title
                                    TextView titleTxt = finalCell.findViewById(R.id.cvTitleTxt);
                                    titleTxt.setTypeface(Configs.titSemibold);
                                    titleTxt.setText(vObj.getString(Configs.VIDEOS_TITLE));

                                    // Info
                                    TextView infoTxt = finalCell.findViewById(R.id.cvInfoTxt);
                                    infoTxt.setTypeface(Configs.titRegular);

                                    // Date
                                    Date vDate = vObj.getCreatedAt();
                                    // The pattern gives abbreviated weekday, abbreviated month,
                                    // two-digit day and four-digit year in the device's default
                                    // locale; a new formatter is made for each row.
                                    SimpleDateFormat vSdf = new SimpleDateFormat("EEE, MMM dd, yyyy");
                                    String vDateStr = vSdf.format(vDate);

                                    // Views
                                    int views = vObj.getInt(Configs.VIDEOS_VIEWS);

                                    // Likes
                                    int likes = vObj.getInt(Configs.VIDEOS_LIKES);

                                    // Joins uploader name, views, likes and date with bullet
                                    // separators. The last separator is written as escapes, a
                                    // bullet then a no-break space, so the date does not wrap away
                                    // from it. Views and likes pass through
                                    // Configs.roundThousandsIntoK first.
                                    infoTxt.setText(object.getString(Configs.USER_USERNAME)+ " • " +
                                            Configs.roundThousandsIntoK(views) + " views • " +
                                            Configs.roundThousandsIntoK(likes) + " likes \u2022\u00a0" +
                                            vDateStr);

                                    // Video
                                    ImageView video = finalCell.findViewById(R.id.cvVideoImg);
                                    Configs.getParseImage(video, vObj, Configs.VIDEOS_THUMBNAIL);

                                    // Avatar
                                    ImageView avatar = finalCell.findViewById(R.id.cvAvatarImg);
                                    // On this own-account list the row avatar is hidden; INVISIBLE
                                    // keeps its space in the layout, unlike GONE.
                                    avatar.setVisibility(View.INVISIBLE);


                                }
                            });


                            return cell; // View
                        }

                        @Override
                        public int getCount() {
                            // The row count comes from the field, so it follows whichever list was
                            // assigned last.
                            return myVideosArray.size();
                        }

                        @Override
                        public Object getItem(int position) {
                            return myVideosArray.get(position); // send back row (object)
                        }

                        @Override
                        public long getItemId(int position) {
                            return position; // the object's position is used as its ID
                        }
                    }

                    // Run list adapter
                    listView.setAdapter(new ListAdapter(Account.this, myVideosArray));


                    // Listen for clicks
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View cell, int i, long l) {

                            // ID of the video and send it to ShowVideo
                            ParseObject object = myVideosArray.get(i);


                            // Position i indexes myVideosArray directly because the adapter maps
                            // row positions one to one onto it; only the objectId goes to
                            // ShowVideo, under the objectID key.
                            Intent showInt = new Intent(Account.this, ShowVideo.class);

                            // Put extras
                            Bundle extras = new Bundle();
                            extras.putString("objectID", object.getObjectId());
                            showInt.putExtras(extras);

                            // Finally start the Intent
                            startActivity(showInt);

                        }
                    });


                    // Long cell selection/click
                    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        // Returning true below marks the long press as handled, so the normal tap
                        // that opens ShowVideo does not also fire.
                        @Override
                        public boolean onItemLongClick(AdapterView<?> adapterView, View cell, int i, long id) {

                            // Get the video object
                            final ParseObject vObj = myVideosArray.get(i);


                            // Delete video, confirmation dialog
                            AlertDialog.Builder adb = new AlertDialog.Builder(Account.this);
                            // Cancel has no listener and just closes the dialog; only DELETE
                            // starts the background delete.
                            adb.setTitle("Are you sure you want to delete this Video?")
                                    .setIcon(R.drawable.logo)
                                    .setNegativeButton("Cancel", null)
                                    .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                            // Show HUD
                                            Configs.showPD("جارٍ حذف الفيديو ...", Account.this);



                                            // Delete
                                            vObj.deleteInBackground(new DeleteCallback() {
                                                @Override
                                                public void done(ParseException e) {

                                                    // On success the list is reloaded by queryVideos,
                                                    // which shows its own progress indicator and
                                                    // recomputes total views for the remaining videos.
                                                    if (e == null) {

                                                        // Hide HUD
                                                        Configs.hidePD();


                                                        // Alert user
                                                        Configs.simpleAlert("تم حذف الفيديو الخاص بك!", Account.this);


                                                        // QUERY my videos
                                                        queryVideos();

                                                    } else {
                                                        // Hide HUD
                                                        Configs.hidePD();
                                                        Configs.simpleAlert(e.getMessage(), Account.this);
                                                    }

                                                }
                                            });

                                        }
                                    });
                            AlertDialog ad = adb.create();
                            ad.show();


                            return true;
                        }
                    });


                } else {
                    Configs.simpleAlert(e.getMessage(), Account.this);

                    // Hide HUD
                    Configs.hidePD();
                }

            }// done
        });




    }// queryVideos


















    /**
     * Sets both follow counts and the buttons that open the Follow list. The two count queries run
     * in parallel and can finish in either order; each callback writes only its own button. Called
     * from onStart, so the click listeners are replaced on every visit.
     */
    void queryFollow() {

        // me
        final ParseUser currUser = ParseUser.getCurrentUser();


        // Query Follow (how many followers)
        ParseQuery followQuery = ParseQuery.getQuery(Configs.FOLLOW_CLASS_NAME);
        // Followers are Follow rows whose followed pointer is the current user.
        followQuery.whereEqualTo(Configs.FOLLOW_FOLLOWED, currUser);
        followQuery.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {

                if(e == null) {

                    // The count is shortened by Configs.roundThousandsIntoK before the suffix is
                    // added; on error the button keeps its previous text.
                    followersButt.setText(Configs.roundThousandsIntoK(count) + " Followers");
                } else {
                    // alert user
                    Configs.simpleAlert(e.getMessage(), Account.this);
                }


            }
        });


        // Followers listener (go to followers list)
        followersButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // checkFollowers true tells Follow to list followers; the following button sends
                // false with the same userID.
                final Intent followIntent = new Intent(Account.this, Follow.class);

                // Prepare extras
                Bundle extras = new Bundle();

                // Is it followers or following?
                extras.putBoolean("checkFollowers", true);

                // me
                String userID = currUser.getObjectId();
                // currUser was captured when queryFollow ran, so the id is the user who was signed
                // in at that time.
                extras.putString("userID", userID);


                // Put intent extras
                followIntent.putExtras(extras);

                // Start intent
                startActivity(followIntent);
            }
        });





        // Query Follow (how many people we follow)
        ParseQuery followQuery2 = ParseQuery.getQuery(Configs.FOLLOW_CLASS_NAME);
        // The mirror query: rows whose follower pointer is the current user give the following
        // count.
        followQuery2.whereEqualTo(Configs.FOLLOW_FOLLOWER, currUser);
        followQuery2.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {

                if(e == null) {

                    followingButt.setText(Configs.roundThousandsIntoK(count) + " Following");
                } else {
                    // alert user
                    Configs.simpleAlert(e.getMessage(), Account.this);
                }


            }
        });


        // Following listener (go to following list)
        followingButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Intent followIntent = new Intent(Account.this, Follow.class);

                // Prepare extras
                Bundle extras = new Bundle();

                // Is it followers or following?
                extras.putBoolean("checkFollowers", false);

                // me
                String userID = currUser.getObjectId();
                extras.putString("userID", userID);


                // Put intent extras
                followIntent.putExtras(extras);

                // Start intent
                startActivity(followIntent);
            }
        });





    }// queryFollow




    /**
     * Sums the views field over every video in myVideosArray and shows it in the account info
     * label. For example, two videos with 1200 and 300 views give totalViews 1500, which then
     * passes through Configs.roundThousandsIntoK. The sum is an int, so a total above
     * Integer.MAX_VALUE would wrap; an empty list shows the result for 0.
     */
    void getTotalViews() {

        // 1. Set initial views to 0
        totalViews = 0;


        for (int x = 0; x < myVideosArray.size(); x++) {

            int views = myVideosArray.get(x).getInt(Configs.VIDEOS_VIEWS);

            totalViews = totalViews + views;

        }

        TextView infoTxt = findViewById(R.id.accInfoTxt);
        infoTxt.setTypeface(Configs.titRegular);
        infoTxt.setText(Configs.roundThousandsIntoK(totalViews) + " Views");



    }// getTotalViews








}// Account class
