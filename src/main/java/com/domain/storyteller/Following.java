/*
 * Shows the videos posted by the users the current user follows. On every start, onStart resets
 * the shared videosArray and followArray and calls queryVideosFromFollowedUsers. That method loads
 * the follow records where the current user is the follower, fetches each followed user, and
 * queries that user's unreported videos. Each video query appends to videosArray and then calls
 * initVideosListView, which sets a fresh adapter showing everything gathered so far. Each cell
 * loads its poster in the background and links to the video screen and the poster's profile, while
 * two bottom buttons open Home and Account.
 */
package com.domain.storyteller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Following extends AppCompatActivity {


    /**
     * Filled by appends from several background video queries, and read directly by the list
     * adapter, so it must be replaced in onStart before a new query starts adding to it.
     */
    List<ParseObject> videosArray;
    /**
     * Follow records from the latest follow query, replaced wholesale when that query succeeds.
     */
    List<ParseObject> followArray;
    @Override
    protected void onStart() {
        super.onStart();

        // Both lists are recreated on every start, so returning to this screen re-queries from
        // empty instead of appending duplicates to the previous results. A list already shown is
        // told that its rows are gone.
        videosArray = new ArrayList<>();
        followArray = new ArrayList<>();
        ListView list = findViewById(R.id.follVideosListView);
        if (list.getAdapter() != null) { ((BaseAdapter) list.getAdapter()).notifyDataSetChanged(); }
        queryVideosFromFollowedUsers();

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.following);

        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();


        Button tab_oneBtn = findViewById(R.id.tab_one);
        Button tab_threeBtn = findViewById(R.id.tab_three);

        // Each tap starts a new instance of the target screen; this one is not finished and stays
        // on the back stack.
        tab_oneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Following.this, com.domain.storyteller.Home.class));
            }
        });


        tab_threeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Following.this, com.domain.storyteller.Account.class));
            }
        });


        Configs.showInterstitial(this);
    }


    void queryVideosFromFollowedUsers() {
        // The wait dialog covers only the follow query; it is hidden as soon as that query
        // returns, before any per-user video query has finished.
        Configs.showPD("أرجو الإنتظار...", this);

        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.FOLLOW_CLASS_NAME);
        // Matches follow records whose follower pointer is the current user, so an empty result
        // means the user follows nobody.
        query.whereEqualTo(Configs.FOLLOW_FOLLOWER, ParseUser.getCurrentUser());

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> followArrayTemp, ParseException e) {
                if (e == null) {

                    followArray = followArrayTemp;

                    Configs.hidePD();


                    // With no follow records no video query runs and initVideosListView is never
                    // called, so the list keeps whatever adapter it already had.
                    if (followArray.size() != 0) {

                        for (int fl=0; fl<followArray.size(); fl++) {

                            ParseObject foll = followArray.get(fl);

                            // The followed pointer may be an unloaded reference, so it is fetched
                            // before use; these fetches and the video queries they start run side
                            // by side, and their callbacks can finish in any order.
                            foll.getParseObject(Configs.FOLLOW_FOLLOWED).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject object, ParseException e) {
                                    // A failed fetch skips only this followed user; the others
                                    // still load.
                                    if (e != null) {
                                        Configs.simpleAlert(e.getMessage(), Following.this);
                                        return;
                                    }

                                    ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.VIDEOS_CLASS_NAME);
                                    // Matches videos whose user pointer is this followed user and
                                    // that are not flagged as reported; no sort order is set on
                                    // this query.
                                    query.whereEqualTo(Configs.VIDEOS_USER_POINTER, object);
                                    query.whereEqualTo(Configs.VIDEOS_IS_REPORTED, false);
                                    query.findInBackground(new FindCallback<ParseObject>() {
                                        @Override
                                        public void done(List<ParseObject> videosArrayTemp, ParseException e) {

                                            if (e == null) {

                                                // A null result counts as no videos, yet
                                                // initVideosListView still runs below.
                                                if (videosArrayTemp != null) {
                                                    for (ParseObject videoObj : videosArrayTemp) {

                                                        Log.i("log-", "MY VARIABLE: " + videoObj.getString(Configs.VIDEOS_TITLE));

                                                        // Videos are appended in the order the per-user
                                                        // queries complete, so they stay grouped by poster
                                                        // but not in follow order.
                                                        videosArray.add(videoObj);

                                                    }
                                                }

                                                // Runs once per successful video query, so with
                                                // three followed users the list is rebuilt up to
                                                // three times, each time showing every video
                                                // collected so far.
                                                initVideosListView();

                                            } else {
                                                Configs.simpleAlert(e.getMessage(), Following.this);
                                            }
                                        }
                                    });


                                }
                            });

                        }
                    }
                    // Runs right after the loop has only started the background fetches, not after
                    // they finish.
                    Configs.hidePD();


                } else {
                    // On a failed follow query videosArray stays as the empty list made in
                    // onStart.
                    Configs.simpleAlert(e.getMessage(), Following.this);
                    Configs.hidePD();
                }

            }
        });
    }




    // INIT VIDEOS LISTVIEW
    void initVideosListView() {

        // getCount, getItem and getView read the videosArray field, not the list passed to the
        // constructor.
        class ListAdapter extends BaseAdapter {
            private Context context;

            public ListAdapter(Context contextTemp, List<ParseObject> qArrayTemp) {
                context = contextTemp;

            }

            @Override
            public View getView(int position, View cellView, ViewGroup parent)

            {

                View cell = cellView;
                // A recycled cell is reused when given; cell_video is inflated only when there is
                // none.
                if (cell == null) {
                    final LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    cell = inflater.inflate(R.layout.cell_video, null);

                }

                final ParseObject vObj = videosArray.get(position);

                // PARSE VIDEO USER OBJECT

                final View finalCell = cell;
                // The cell remembers its row, so a fetch that returns after the cell was reused
                // for another row leaves it alone.
                finalCell.setTag(vObj);
                // The poster is fetched only if its data is not loaded yet; all text, images and
                // click targets of the cell are filled in this callback, so a fresh cell shows its
                // layout defaults until it returns.
                vObj.getParseObject(Configs.VIDEOS_USER_POINTER).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void done(final ParseObject pUser, ParseException e) {
                        if (finalCell.getTag() != vObj) { return; }
                        if (e != null) {
                            Configs.simpleAlert(e.getMessage(), Following.this);
                            return;
                        }


                        // CATEGORY
                        TextView categoryTxt = finalCell.findViewById(R.id.cvCategoryTxt);
                        categoryTxt.setTypeface(Configs.titSemibold);
                        categoryTxt.setText(vObj.getString(Configs.VIDEOS_CATEGORY));


                        // Category color
                        int colorIndex = vObj.getInt(Configs.VIDEOS_COLOR);
                        // The video's stored color number indexes Configs.colorsArray and must lie
                        // within its bounds; the same color tints the category text and the color
                        // strip.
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
                        // Uses the device's default locale and gives weekday, month, day and year.
                        SimpleDateFormat spf = new SimpleDateFormat("EEE, MMM dd, yyyy");
                        String createdAt;
                        createdAt = spf.format(d);

                        int videoViews = vObj.getInt(Configs.VIDEOS_VIEWS);
                        int videoLikes = vObj.getInt(Configs.VIDEOS_LIKES);

                        // Joins username, views, likes and creation date with bullets; the
                        // non-breaking space keeps the date on the same line as the last bullet.
                        infoTxt.setText(pUser.getString(Configs.USER_USERNAME) + " • " + Configs.roundThousandsIntoK(videoViews) + " views • " + Configs.roundThousandsIntoK(videoLikes) + " likes •\u00a0"+ createdAt);



                        // VIDEO THUMBNAIL
                        ImageView videoImg = finalCell.findViewById(R.id.cvVideoImg);
                        Configs.getParseImage(videoImg, vObj, Configs.VIDEOS_THUMBNAIL);

                        // setOnClickListener replaces any listener from an earlier binding of this
                        // recycled cell, so a tap opens the video the cell now shows.
                        videoImg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Following.this, com.domain.storyteller.ShowVideo.class);
                                Bundle b = new Bundle();

                                b.putString("objectID", vObj.getObjectId()); // add objectID
                                intent.putExtras(b);
                                startActivity(intent);
                            }
                        });


                        // USER AVATAR
                        ImageView avatarImg = finalCell.findViewById(R.id.cvAvatarImg);
                        Configs.getParseImage(avatarImg, pUser, Configs.USER_AVATAR);

                        // Opens OtherUserProfile for the poster, passing their objectId under the
                        // userID key.
                        avatarImg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Following.this, com.domain.storyteller.OtherUserProfile.class);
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
                // Row position doubles as the item id, so ids do not carry over when a new adapter
                // is set.
                return position;
            }

        }

        // Each call sets a new adapter, so the list drops its old rows and shows the current
        // contents of videosArray.
        ListView qList = findViewById(R.id.follVideosListView);
        ListAdapter qListAdapter = new ListAdapter(Following.this, videosArray);
        qList.setAdapter(qListAdapter);



    } // END INITVIDEOSLISTVIEW





} // END CLASS
