/*
 * Shows another user's public profile from the userID extra: it loads that user, shows their name
 * and avatar, lists their videos newest first, shows follower and following counts, and lets the
 * current user follow, unfollow or report them. onCreate fetches the user synchronously, then
 * starts three background queries that fill separate parts of the screen as each returns. The
 * follow button's text is the follow state shared between queryFollow and the click handler: it
 * decides whether a click deletes a row from followArray or saves a new follow row. videosArray,
 * filled by the video query, backs the list adapter, the row clicks and the report action.
 */
package com.domain.storyteller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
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
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class OtherUserProfile extends AppCompatActivity {
    
    /**
     * followButt's label is the follow state: it reads Follow or Unfollow, set by queryFollow and
     * by the save and delete callbacks.
     */
    Button followButt, followersButt, followingButt;
    /**
     * A pointer holding only the object ID from the intent; the blocking fetch fills it, and every
     * query below matches on it.
     */
    ParseObject userObj;
    /**
     * followArray holds the follow rows from the current user to this user, and videosArray holds
     * this user's videos. Both stay null until their query callbacks run.
     */
    List<ParseObject> followArray, videosArray;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.other_user_profile);
        
        // The screen is locked to portrait, so rotation does not recreate the activity and rerun
        // the fetch and queries.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();
        
        followButt = findViewById(R.id.oupFollowButt);
        
        followersButt = findViewById(R.id.oupFollowersButt);
        followersButt.setTypeface(Configs.titSemibold);
        
        followingButt = findViewById(R.id.oupFollowingButt);
        followingButt.setTypeface(Configs.titSemibold);
        
        
        // getExtras returns null when the intent carries no extras, so the launching intent must
        // include a userID string.
        Bundle extras = getIntent().getExtras();
        String userID = extras.getString("userID");
        
        // No network call happens here; the object has an ID but no data until it is fetched.
        userObj = ParseObject.createWithoutData(
                Configs.USER_CLASS_NAME, userID);
        
        // The fetch blocks until the user row is loaded. If it throws, the catch shows the error:
        // no username, avatar, videos or counts are shown, and the follow and report buttons get
        // no listeners. The back button and interstitial below are set up either way.
        try {
            userObj.fetchIfNeeded();
            
            TextView titleTxt = findViewById(R.id.oupTitleTxt);
            titleTxt.setTypeface(Configs.titSemibold);
            // The username fills both the title bar and the profile label.
            titleTxt.setText(userObj.getString(Configs.USER_USERNAME));
            
            TextView usernameTxt = findViewById(R.id.oupUsernameTxt);
            usernameTxt.setTypeface(Configs.titSemibold);
            usernameTxt.setText(userObj.getString(Configs.USER_USERNAME));
            
            
            ImageView avatarImg = findViewById(R.id.oupAvatarImg);
            Configs.getParseImage(avatarImg, userObj, Configs.USER_AVATAR);
            
            
            // The three queries run at the same time and can return in any order. Each one writes
            // only its own views and field, so none depends on another.
            queryUserVideos();
            
            queryFollow();
            
            queryFollowingAndFollowers();
            
            
            followButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                    // A new follow row is built on every click but saved only on the Follow
                    // branch.
                    final ParseObject followObj = new ParseObject(Configs.FOLLOW_CLASS_NAME);
                    final ParseUser currUser = ParseUser.getCurrentUser();
                    
                    // matches takes a regular expression, but both patterns are plain words, so
                    // this is a whole-string comparison. A label that is neither word makes the
                    // click do nothing.
                    if(followButt.getText().toString().matches("Unfollow")) {
                        // Only the first matching row is deleted; if several rows link the same
                        // pair, the rest remain and queryFollow would show Unfollow again on the
                        // next visit.
                        followArray.get(0).deleteInBackground(new DeleteCallback() {
                            @Override
                            public void done(ParseException e) {
                                if(e == null) {
                                    
                                    // The label changes only after the delete succeeds; a failed
                                    // delete leaves Unfollow showing and shows no message.
                                    followButt.setText("Follow");
                                    followButt.setBackgroundResource(R.drawable.follow_butt_circle);
                                    
                                }
                            }
                        });
                        
                    } else if(followButt.getText().toString().matches("Follow")) {
                        followObj.put(Configs.FOLLOW_FOLLOWER, currUser);
                        followObj.put(Configs.FOLLOW_FOLLOWED, userObj);
                        
                        // For a current user with username u, the text reads "u started following
                        // you!". The same string is used for the push and for the activity row.
                        final String pushMessage = currUser.getString(Configs.USER_USERNAME)+" started following you!";
                        
                        /** Send push notification to the followed user */
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        // The cloud function gets the receiver's object ID under this key and the
                        // message text under data.
                        params.put("someKey", userObj.getObjectId());// here receiver's object ID
                        params.put("data", pushMessage);
                        
                        // The push call runs alongside the save below and does not wait for it; a
                        // push error shows an alert, a success only logs.
                        ParseCloud.callFunctionInBackground("pushAndroid", params, new FunctionCallback<String>() {
                            public void done(String success, ParseException e) {
                                if (e == null) {
                                    Log.i("log-", "PUSH SENT TO: "+userObj.getString(Configs.USER_USERNAME) +"\nMESSAGE: "+pushMessage);
                                } else {
                                    Configs.simpleAlert(e.getMessage(), OtherUserProfile.this);
                                }
                            }
                        });
                        
                        /** Save the follow and its activity */
                        followObj.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if(e == null) {
                                    
                                    // The label flips to Unfollow only once the row is stored.
                                    followButt.setText("Unfollow");
                                    followButt.setBackgroundResource(R.drawable.unfollow_butt_circle);
                                    
                                    // Keep the saved follow so that it can be unfollowed
                                    followArray = new ArrayList<ParseObject>();
                                    // The new list replaces any earlier one, so the next Unfollow
                                    // click deletes exactly this saved row.
                                    followArray.add(followObj);
                                    
                                    /** Save the activity of this follow */
                                    ParseObject activityObj = new ParseObject(Configs.ACTIVITY_CLASS_NAME);
                                    // The followed user is stored as the activity's current user
                                    // and the follower as the other user, so the entry belongs to
                                    // the person being followed. It is saved without a callback,
                                    // so failures go unreported.
                                    activityObj.put(Configs.ACTIVITY_CURRENT_USER, userObj);
                                    activityObj.put(Configs.ACTIVITY_OTHER_USER, currUser);
                                    activityObj.put(Configs.ACTIVITY_TEXT, pushMessage);
                                    activityObj.saveInBackground();
                                }
                            }
                        });
                        
                        
                    }
                }
            });
            
            /** if the current user wants to report this user */
            Button reportButt = findViewById(R.id.oupReportButt);
            reportButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                    AlertDialog.Builder alert = new AlertDialog.Builder(OtherUserProfile.this);
                    alert.setMessage("Are you sure you want to this User")
                            .setTitle(R.string.app_name)
                            .setIcon(R.drawable.logo)
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Report User", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The progress dialog stays up until the cloud call returns;
                                    // both branches below hide it.
                                    Configs.showPD("أرجو الإنتظار...", OtherUserProfile.this);
                                    
                                
                                    /** 1. Report User */
                                    HashMap<String, Object> params = new HashMap<String, Object>();
                                    // The cloud function gets the reported user's object ID and a
                                    // fixed reason text.
                                    params.put("userId", userObj.getObjectId());
                                    params.put("reportMessage", "Inappropriate/Offensive user");
                                    ParseCloud.callFunctionInBackground("reportUser", params, new FunctionCallback<ParseUser>() {
                                        @Override
                                        public void done(ParseUser userDetails, ParseException e) {
                                            if(e == null) {
                                                Configs.hidePD();
                                                
                                                /** 2. Report ALL this User videos */
                                                // videosArray stays null until the video query
                                                // returns them.
                                                if(videosArray != null && videosArray.size() != 0) {
                                                    // Each video is flagged and saved separately without
                                                    // waiting, and save failures are not reported.
                                                    // Videos not yet loaded when the report succeeds are
                                                    // not flagged.
                                                    for(int i=0; i < videosArray.size(); i++) {
                                                        ParseObject video = videosArray.get(i);
                                                        video.put(Configs.VIDEOS_IS_REPORTED, true);
                                                        video.put(Configs.VIDEOS_REPORTED_MESSAGE, "Automatically reported after User report");
                                                        video.saveInBackground();
                                                    }
                                                }
                                                
                                                
                                                AlertDialog.Builder alert2 = new AlertDialog.Builder(OtherUserProfile.this);
                                                alert2.setMessage("Thanks for reporting this User. We'll check it out within 24h.")
                                                        .setTitle(R.string.app_name)
                                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                /** Return back to Home feed */
                                                                Intent ve = new Intent(OtherUserProfile.this, Home.class);
                                                                startActivity(ve);
                                                            }
                                                        }).setIcon(R.drawable.logo);
                                                AlertDialog anAlert = alert2.create();
                                                anAlert.show();
                                                
                                            } else {
                                                Configs.simpleAlert(e.getMessage(), OtherUserProfile.this);
                                                Configs.hidePD();
                                            }
                                        }
                                    });
                                }
                            });
                    
                    AlertDialog anAlert = alert.create();
                    anAlert.show();
                }
            });
            
            
        } catch (ParseException e) {
            // Only a failed user fetch lands here. The queries and listeners inside the try are
            // then skipped.
            e.printStackTrace();
            Configs.simpleAlert(e.getMessage(), OtherUserProfile.this);
        }
        
        
        // The back button is wired outside the try, so it works even when the fetch failed.
        Button backButt = findViewById(R.id.oupBackButt);
        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        
        // Show interstitial
        Configs.showInterstitial(this);
    }
    
    
    
    /** Query ALL videos of this user */
    void queryUserVideos() {
        
        // The dialog is hidden only in the query callback, on success or error.
        Configs.showPD("أرجو الإنتظار...", this);
        
        ParseQuery query = new ParseQuery(Configs.VIDEOS_CLASS_NAME);
        // Matches videos whose owner pointer equals this profile's user.
        query.whereEqualTo(Configs.VIDEOS_USER_POINTER, userObj);
        // Newest first, which is also the row order in the list.
        query.orderByDescending(Configs.VIDEOS_CREATED_AT);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> videos, ParseException e) {
                if(e == null) {
                    // Stored for the adapter, the row clicks and the report action.
                    videosArray = videos;
                    
                    Configs.hidePD();
                    
                    /** Assign videos to ListView */
                    ListView videosLV = findViewById(R.id.oupVideosListView);
                    
                    // The adapter reads rows straight from the videosArray field, so it always
                    // shows whatever list that field holds.
                    final class ListAdapter extends BaseAdapter {
                        private Context context;
                
                        public ListAdapter(Context context, List<ParseObject> itemsArray) {
                            this.context = context;
                        }
                
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View cell = convertView;
                            final ParseObject vObj;
                
                            // A recycled cell is reused as is; a new cell is inflated only when
                            // none is passed in.
                            if (cell == null) {
                                LayoutInflater inflater = (LayoutInflater) context
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                cell = inflater.inflate(R.layout.cell_video, null);
                            }
                
                            vObj = videosArray.get(position);
                            
                            /** Videos Owner */
                            final ParseObject p = vObj.getParseObject(Configs.VIDEOS_USER_POINTER);
                            final View finalCell = cell;// final copy for use in the callback
                            // The cell remembers its row, so a fetch that returns after the cell
                            // was reused for another row leaves it alone.
                            finalCell.setTag(vObj);
                            p.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                @SuppressLint("SetTextI18n")
                                public void done(ParseObject object, ParseException e) {
                                    // A cell reused for another row drops this result. A fetch
                                    // error shows an alert and leaves the cell's old contents in
                                    // place.
                                    if (finalCell.getTag() != vObj) { return; }
                                    if (e != null) {
                                        Configs.simpleAlert(e.getMessage(), OtherUserProfile.this);
                                        return;
                                    }
                                    
                                    TextView catTxt = finalCell.findViewById(R.id.cvCategoryTxt);
                                    catTxt.setTypeface(Configs.titSemibold);
                                    catTxt.setText(vObj.getString(Configs.VIDEOS_CATEGORY));
                                    // The stored index selects a color string in
                                    // Configs.colorsArray. The same color tints the category text
                                    // and the bar behind it.
                                    int colorIndex = vObj.getInt(Configs.VIDEOS_COLOR);
                                    catTxt.setTextColor(Color.parseColor(Configs.colorsArray[colorIndex]));
                                    
                                    RelativeLayout colorLayout = finalCell.findViewById(R.id.cvCatColorLayout);
                                    colorLayout.setBackgroundColor(Color.parseColor(Configs.colorsArray[colorIndex]));
                                    
                                    TextView titleTxt = finalCell.findViewById(R.id.cvTitleTxt);
                                    titleTxt.setTypeface(Configs.titSemibold);
                                    titleTxt.setText(vObj.getString(Configs.VIDEOS_TITLE));
                
                                    TextView infoTxt = finalCell.findViewById(R.id.cvInfoTxt);
                                    infoTxt.setTypeface(Configs.titRegular);
                                    
                                    Date createdAt = vObj.getCreatedAt();
                                    // The pattern gives the weekday, the abbreviated month, a
                                    // two-digit day and a four-digit year. It uses the device's
                                    // default locale, so the names follow the phone's language.
                                    SimpleDateFormat df = new SimpleDateFormat("EEE, MMM dd, yyyy");
                                    String createdAtStr = df.format(createdAt);
                                    
                                    // Display views and likes rounded into K
                                    int views = vObj.getInt(Configs.VIDEOS_VIEWS);
                                    int likes = vObj.getInt(Configs.VIDEOS_LIKES);
                                    String viewsK = Configs.roundThousandsIntoK(views);
                                    String likesK = Configs.roundThousandsIntoK(likes);
                
                                    // Username, view count, like count and date are joined with
                                    // bullets. The non-breaking space keeps the last bullet on the
                                    // same line as the date.
                                    infoTxt.setText(object.getString(Configs.USER_USERNAME)+" • "
                                            +viewsK+" views • "
                                            +likesK+" likes •\u00a0"+createdAtStr);
                                    
                                    ImageView thumbImg = finalCell.findViewById(R.id.cvVideoImg);
                                    Configs.getParseImage(thumbImg, vObj, Configs.VIDEOS_THUMBNAIL);
                                    
                                    ImageView userAvatar = finalCell.findViewById(R.id.cvAvatarImg);
                                    // The avatar is hidden in every row because all rows belong to
                                    // the user shown at the top.
                                    userAvatar.setVisibility(View.INVISIBLE);
                                }
                            });
                
                            return cell;
                        }
                
                        public int getCount() {
                            // The row count follows videosArray's current size.
                            return videosArray.size();
                        }
                
                        @Override
                        public Object getItem(int position) {
                            return videosArray.get(position);
                        }
                
                        @Override
                        public long getItemId(int position) {
                            // The position doubles as the row ID; the ListView does not use stable
                            // IDs here.
                            return position;
                        }
                    }
                    
                    
                    videosLV.setAdapter(new ListAdapter(OtherUserProfile.this, videosArray));
                    videosLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            
                            // The clicked position indexes the same list the adapter drew from.
                            // The video's object ID goes to ShowVideo under the objectID key.
                            ParseObject videoObj = videosArray.get(position);
                
                            Intent ve = new Intent(OtherUserProfile.this, ShowVideo.class);
                
                            Bundle extras = new Bundle();
                            extras.putString("objectID", videoObj.getObjectId());
                            ve.putExtras(extras);
                
                            startActivity(ve);
                        }
                    });
                    
                    
                }
                else {
                    Configs.simpleAlert(e.getMessage(), OtherUserProfile.this);
                    Configs.hidePD();
                }
            }
        });
    }
    
    /** Query IF the current user is following this user */
    void queryFollow() {
        ParseQuery query = new ParseQuery(Configs.FOLLOW_CLASS_NAME);
        // Selects follow rows where the signed-in user is the follower and this profile's user is
        // the followed one.
        query.whereEqualTo(Configs.FOLLOW_FOLLOWER, ParseUser.getCurrentUser());
        query.whereEqualTo(Configs.FOLLOW_FOLLOWED, userObj);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> follows, ParseException e) {
                if (e == null) {
                    
                    followArray = follows;
                    
                    // One or more rows shows Unfollow; an empty list shows Follow.
                    if(followArray.size() > 0) {
                        followButt.setText("Unfollow");
                        followButt.setBackgroundResource(R.drawable.unfollow_butt_circle);
                    } else {
                        followButt.setText("Follow");
                        followButt.setBackgroundResource(R.drawable.follow_butt_circle);
                    }
                    
                } else {
                    Configs.simpleAlert(e.getLocalizedMessage(), OtherUserProfile.this);
                }
            }
        });
    }
    
    
    /** Query Followers and Following of THIS user */
    void queryFollowingAndFollowers() {
        ParseQuery query = new ParseQuery(Configs.FOLLOW_CLASS_NAME);
        // Rows where this user is the followed one are their followers.
        query.whereEqualTo(Configs.FOLLOW_FOLLOWED, userObj);
        query.countInBackground(new CountCallback() {
            @Override
            @SuppressLint("SetTextI18n")
            public void done(int count, ParseException e) {
                if(e == null) {
                    
                    // Display the count rounded into K
                    String countK = Configs.roundThousandsIntoK(count);
                    // The count is passed through Configs.roundThousandsIntoK before the label is
                    // added.
                    followersButt.setText(countK+" Followers");
                    
                } else {
                    Configs.simpleAlert(e.getMessage(), OtherUserProfile.this);
                }
            }
        });
        
        // check followers of this user
        followersButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OtherUserProfile.this, Follow.class);
                Bundle extras = new Bundle();
                // true makes Follow list this user's followers; false on the following button
                // lists the users they follow.
                extras.putBoolean("checkFollowers", true);
                extras.putString("userID", userObj.getObjectId());
                intent.putExtras(extras);
                startActivity(intent);
            }
        });
        
        
        
        ParseQuery query2 = new ParseQuery(Configs.FOLLOW_CLASS_NAME);
        // Rows where this user is the follower are the accounts they follow.
        query2.whereEqualTo(Configs.FOLLOW_FOLLOWER, userObj);
        query2.countInBackground(new CountCallback() {
            @Override
            @SuppressLint("SetTextI18n")
            public void done(int count, ParseException e) {
                if(e == null) {
                    
                    // Display the count rounded into K
                    String countK = Configs.roundThousandsIntoK(count);
                    followingButt.setText(countK+" Following");
                    
                } else {
                    Configs.simpleAlert(e.getMessage(), OtherUserProfile.this);
                }
            }
        });
    
        // check who this user follows
        followingButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OtherUserProfile.this, Follow.class);
                Bundle extras = new Bundle();
                // false asks Follow for the accounts this user follows.
                extras.putBoolean("checkFollowers", false);
                extras.putString("userID", userObj.getObjectId());
                intent.putExtras(extras);
                startActivity(intent);
            }
        });
        
    }
    
}
