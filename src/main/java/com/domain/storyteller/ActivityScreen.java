/*
 * Lists activity entries addressed to the signed-in user, newest first, each showing its text, its
 * date and the other user's avatar. onStart reloads the list through queryActivity each time the
 * screen becomes visible. The result is kept in activityArray, which the adapter and both click
 * handlers index by row position. Tapping a row opens the other user's profile, and a long press
 * deletes that entry right away and reloads.
 */
package com.domain.storyteller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ActivityScreen extends AppCompatActivity {

    /**
     * Last successful query result; it is replaced on every reload, and every row position used by
     * the adapter and the listeners indexes into it.
     */
    List<ParseObject> activityArray;
    /**
     * Calling queryActivity here rather than in onCreate refreshes the list whenever the user
     * comes back, for example from a profile opened by a tap.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Query activity
        queryActivity();


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen);

        // portrait screen
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // hide actionbar
        getSupportActionBar().hide();

        // back button
        Button backButt = findViewById(R.id.actBackButt);
        // Back only finishes this activity, returning to whichever screen started it.
        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Finally close activity screen
                ActivityScreen.this.finish();
            }
        });

        // SHOW INTERSTITIAL
        Configs.showInterstitial(ActivityScreen.this);
    }




    // METHODS
    void queryActivity(){
        // Show HUD
        Configs.showPD("أرجو الإنتظار...", ActivityScreen.this);

        // Selects entries whose current-user pointer is the signed-in user, newest first.
        ParseQuery activityQuery = ParseQuery.getQuery(Configs.ACTIVITY_CLASS_NAME);
        activityQuery.whereEqualTo(Configs.ACTIVITY_CURRENT_USER, ParseUser.getCurrentUser());
        activityQuery.orderByDescending(Configs.ACTIVITY_CREATED_AT);
        activityQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {

                // On error the old list and adapter remain; an alert is shown and the progress
                // indicator hidden.
                if (e == null){
                    // Set before the adapter is created because getCount and getView read this
                    // field.
                    activityArray = objects;

                    // Hide HUD
                    Configs.hidePD();

                    // List view
                    ListView listView = findViewById(R.id.actActivityListView);

                    //class
                    class ListAdapter extends BaseAdapter {

                        // Initialize context (use this inside the public ListAdapter at initialization)
                        private Context context;

                        public ListAdapter(Context context, List<ParseObject> entries) {
                            this.context = context;
                        }

                        @Override
                        public View getView(int position, View cell, ViewGroup parent) {

                            // Check if cell is null
                            if (cell == null) {

                                // Get a view from cell_activity.xml file
                                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                cell = layoutInflater.inflate(R.layout.cell_activity, null);
                            }

                            // Get parse object and other user
                            final ParseObject actObj = activityArray.get(position);

                            final View finalCell = cell;
                            // Text, date and avatar are filled only after the other user is
                            // fetched, because the avatar comes from that user object. Until then
                            // a recycled cell keeps its earlier content. The cell remembers its
                            // row, so a fetch that returns after the cell was reused for another
                            // row leaves it alone.
                            finalCell.setTag(actObj);
                            actObj.getParseObject(Configs.ACTIVITY_OTHER_USER).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(final ParseObject object, ParseException e) {
                                    // Compares by identity with the tag set above; a reused cell,
                                    // or a reload that builds new objects, changes the tag, so a
                                    // late callback returns without writing.
                                    if (finalCell.getTag() != actObj) { return; }
                                    // A failed fetch alerts and leaves the cell's previous content
                                    // in place.
                                    if (e != null) {
                                        Configs.simpleAlert(e.getMessage(), ActivityScreen.this);
                                        return;
                                    }

                                    // text
                                    TextView textTxt = finalCell.findViewById(R.id.caTextTxt);
                                    textTxt.setTypeface(Configs.titRegular);
                                    textTxt.setText(actObj.getString(Configs.ACTIVITY_TEXT));

                                    // date
                                    TextView dateTxt = finalCell.findViewById(R.id.caDateTxt);
                                    dateTxt.setTypeface(Configs.titRegular);

                                    // Convert date
                                    Date vDate = actObj.getCreatedAt();
                                    // Same pattern as the video list: weekday, month, two-digit
                                    // day and four-digit year in the default locale.
                                    SimpleDateFormat vSDF = new SimpleDateFormat("EEE, MMM dd, yyyy");
                                    String vDateStr = vSDF.format(vDate);
                                    dateTxt.setText(vDateStr);

                                    // Avatar
                                    ImageView caAvatar = finalCell.findViewById(R.id.caAvatarImg);

                                    // The avatar is read from the fetched other user, not from the
                                    // activity entry.
                                    Configs.getParseImage(caAvatar, object, Configs.USER_AVATAR);


                                }

                            });



                            return cell;
                        }

                        @Override
                        public int getCount() {
                            return activityArray.size();
                        }

                        @Override
                        public Object getItem(int position) {
                            return activityArray.get(position); // send back row (object)
                        }

                        @Override
                        public long getItemId(int position) {
                            // The position doubles as the item id, matching the position-based
                            // lookups in the listeners.
                            return position;
                        }
                    }
                    // Run list adapter
                    listView.setAdapter(new ListAdapter(ActivityScreen.this, activityArray));


                    // Listen for clicks
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        // The tap fetches the other user only if needed; after getView's fetch the
                        // data is usually already present, so fetchIfNeeded can skip the network.
                        // Only that user's objectId is passed on.
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View cell, int i, long l) {

                            // Get user object
                            activityArray.get(i).getParseObject(Configs.ACTIVITY_OTHER_USER)
                                    .fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                        @Override
                                        public void done(ParseObject object, ParseException e) {
                                            if (e != null) {
                                                Configs.simpleAlert(e.getMessage(), ActivityScreen.this);
                                                return;
                                            }

                                            // Go to the other user's profile
                                            Intent otherUserInt = new Intent(ActivityScreen.this, OtherUserProfile.class);

                                            // Pass the User ID to OtherUserProfile
                                            Bundle extras = new Bundle();
                                            // OtherUserProfile receives just the userID extra.
                                            extras.putString("userID", object.getObjectId());
                                            otherUserInt.putExtras(extras);

                                            // Finally, launch the Intent
                                            startActivity(otherUserInt);
                                        }
                                    });


                        }
                    });



                    // Long cell selection/click
                    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        // Deletion starts at once, with no confirmation dialog; returning true
                        // consumes the long press so the tap handler does not also run.
                        @Override
                        public boolean onItemLongClick(AdapterView<?> adapterView, View cell, int i, long id) {

                            // Get the activity object
                            ParseObject vObj = activityArray.get(i);


                            // Show HUD
                            Configs.showPD("جارٍ حذف الفيديو ...", ActivityScreen.this);

                            // Delete
                            vObj.deleteInBackground(new DeleteCallback() {
                                @Override
                                public void done(ParseException e) {

                                    // Success reloads through queryActivity, which rebuilds the
                                    // adapter from the new result; failure keeps the row and shows
                                    // the error.
                                    if (e == null) {

                                        // Hide HUD
                                        Configs.hidePD();

                                        // QUERY activity
                                        queryActivity();

                                    } else {
                                        // Hide HUD
                                        Configs.hidePD();
                                        Configs.simpleAlert(e.getMessage(), ActivityScreen.this);
                                    }

                                }
                            });


                            return true;
                        }
                    });


                }else {
                    Configs.simpleAlert(e.getMessage(),ActivityScreen.this);

                    // Hide HUD
                    Configs.hidePD();
                }
            }
        });
    }
}// ActivityScreen
