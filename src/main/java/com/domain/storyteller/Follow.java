/*
 * Lists the users who follow a given user, or the users that user follows, and opens a user's
 * profile when a row is tapped. onCreate reads the user ID and the list mode from the intent,
 * fetches that user, and starts a background query on the follow class that matches either the
 * followed or the follower field. When the query returns, the rows are stored in followArray and
 * setListView builds an adapter over them. Each row holds one follow record; the adapter and the
 * click handler each fetch the user on the other side of it before showing or opening that user.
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

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class Follow extends AppCompatActivity {

    /**
     * Set only in the query callback; the adapter and the click listener read rows from it by
     * position.
     */
    List<ParseObject> followArray;
    /**
     * True lists followers, false lists followed users; it also decides which pointer each row
     * shows and opens.
     */
    boolean checkFollowers = false;
    ParseObject userObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.follow);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();

        TextView titleTxt = findViewById(R.id.fTitleTxt);
        titleTxt.setTypeface(Configs.titSemibold);

        Bundle extras = getIntent().getExtras();
        // getBoolean returns false when the key is absent, so the "Following" list is the default.
        checkFollowers = extras.getBoolean("checkFollowers");
        String userID = extras.getString("userID");
        // A pointer that carries only the object ID until the fetch below fills in its data.
        userObj = ParseObject.createWithoutData(Configs.USER_CLASS_NAME, userID);
        try {
            // A synchronous fetch on the main thread.
            userObj.fetchIfNeeded();
            if (checkFollowers) {
                titleTxt.setText("Followers");
                // Matches follow rows whose followed field points at this user, so each row stands
                // for one follower.
                ParseQuery qp = ParseQuery.getQuery(Configs.FOLLOW_CLASS_NAME);
                qp.whereEqualTo(Configs.FOLLOW_FOLLOWED, userObj);
                qp.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> array, ParseException e) {
                        if (e == null) {
                            followArray = array;
                            setListView();
                            Configs.hidePD();
                        } else {
                            Configs.simpleAlert(e.getMessage(), Follow.this);
                            Configs.hidePD();
                        }
                    }
                });
            } else {
                titleTxt.setText("Following");
                ParseQuery qp = ParseQuery.getQuery(Configs.FOLLOW_CLASS_NAME);
                // Matches rows whose follower field is this user, so each row stands for one user
                // they follow.
                qp.whereEqualTo(Configs.FOLLOW_FOLLOWER, userObj);
                qp.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> array, ParseException e) {
                        if (e == null) {
                            followArray = array;
                            setListView();
                            Configs.hidePD();
                        } else {
                            Configs.simpleAlert(e.getMessage(), Follow.this);
                            Configs.hidePD();
                        }
                    }
                });
            }
            // Shown after the query has started, and only then. The callbacks above hide it.
            Configs.showPD("أرجو الإنتظار...", Follow.this);
        } catch (ParseException e) {
            // If the fetch fails, no query runs and the progress dialog is never shown; the list
            // gets no adapter and stays empty.
            e.printStackTrace();
            Configs.simpleAlert(e.getMessage(), Follow.this);
        }

        Button button = findViewById(R.id.fBackButt);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();

            }
        });

    }

    /**
     * Called after followArray has been set from the query result. It attaches an adapter that
     * reads the rows and a click listener that opens the matching user's profile.
     */
    void setListView() {

        class ListAdapter extends BaseAdapter {

            private Context context;
            /**
             * The list argument is not stored; every method reads the followArray field, so that
             * field must be set before the list asks for rows.
             */
            public ListAdapter(Context c, List<ParseObject> array) {
                context = c;
            }

            public View getView(int position, View convertView, ViewGroup parent) {

                // A recycled cell is reused as it is, so it shows the old username and avatar
                // until the new fetch returns.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.cell_follow, null);
                }

                final ParseObject obj = followArray.get(position);
                // The cell remembers its row, so a fetch that returns after the cell was reused
                // for another row leaves it alone.
                final View finalCell = convertView;
                finalCell.setTag(obj);

                final TextView uTxt = convertView.findViewById(R.id.cfUsernameTxt);
                uTxt.setTypeface(Configs.titSemibold);
                final ImageView avImg = convertView.findViewById(R.id.cfAvatarImg);
                // In the followers list, each row shows the follower; in the following list, it
                // shows the followed user.
                if (checkFollowers) {
                    obj.getParseObject(Configs.FOLLOW_FOLLOWER).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        public void done(ParseObject object, ParseException e) {
                            if (finalCell.getTag() != obj) { return; }
                            if (e != null) {
                                Configs.simpleAlert(e.getMessage(), Follow.this);
                                return;
                            }
                            uTxt.setText(object.getString(Configs.USER_USERNAME));
                            Configs.getParseImage(avImg, object, Configs.USER_AVATAR);
                        }
                    });
                } else {
                    obj.getParseObject(Configs.FOLLOW_FOLLOWED).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        public void done(ParseObject object, ParseException e) {
                            if (finalCell.getTag() != obj) { return; }
                            if (e != null) {
                                Configs.simpleAlert(e.getMessage(), Follow.this);
                                return;
                            }
                            uTxt.setText(object.getString(Configs.USER_USERNAME));
                            Configs.getParseImage(avImg, object, Configs.USER_AVATAR);
                        }
                    });
                }

                return convertView;
            }

            /**
             * Row IDs are just positions, so the id passed to the click listener equals position.
             */
            public Object getItem(int position) { return followArray.get(position); }
            public int getCount() { return followArray.size(); }
            public long getItemId(int position) { return position; }

        }

        final ListView listView = findViewById(R.id.fFollowListView);
        ListAdapter adapter = new ListAdapter(this, followArray);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Example: with checkFollowers true, tapping row 2 fetches the follower pointer of
                // followArray.get(2) and opens OtherUserProfile with that user's objectId under
                // "userID", the same key this activity reads.
                ParseObject obj = followArray.get(position);
                if (checkFollowers) {
                    obj.getParseObject(Configs.FOLLOW_FOLLOWER).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        public void done(ParseObject object, ParseException e) {
                            if (e != null) {
                                Configs.simpleAlert(e.getMessage(), Follow.this);
                                return;
                            }
                            Intent intent = new Intent(Follow.this, OtherUserProfile.class);
                            Bundle extras = new Bundle();
                            extras.putString("userID", object.getObjectId());
                            intent.putExtras(extras);
                            startActivity(intent);
                        }
                    });
                } else {
                    obj.getParseObject(Configs.FOLLOW_FOLLOWED).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        public void done(ParseObject object, ParseException e) {
                            if (e != null) {
                                Configs.simpleAlert(e.getMessage(), Follow.this);
                                return;
                            }
                            Intent intent = new Intent(Follow.this, OtherUserProfile.class);
                            Bundle extras = new Bundle();
                            extras.putString("userID", object.getObjectId());
                            intent.putExtras(extras);
                            startActivity(intent);
                        }
                    });
                }

            }
        });

    }

}
