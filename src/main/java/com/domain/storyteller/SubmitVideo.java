/*
 * Uploads a video to Parse after the user gives it a title and picks a category; the video's URI
 * arrives in the launching intent's "videoURL" extra. Submitting runs three chained background
 * saves of one ParseObject. The first stores the metadata, including the current user and zeroed
 * counters. Its callback reads a thumbnail bitmap from the app-private file "imagePassed",
 * recompresses it to JPEG and saves again. That callback then reads the whole video into memory
 * through a MediaStore path lookup and saves a third time. Each step runs only after the previous
 * save succeeds, and the category list's click handler sets the selectedCategory and colorNr
 * fields that submit reads.
 */
package com.domain.storyteller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SubmitVideo extends AppCompatActivity {
	EditText titleTxt;
	Uri videoURI;
	Bitmap thumbnailBm = null;
	/**
	 * Built at field initialization with this activity as its argument, before onCreate runs.
	 */
	MarshMallowPermission mmp = new MarshMallowPermission(this);
	/**
	 * Stays at its initial value until a category row is tapped; the submit handler refuses to
	 * upload while it is empty.
	 */
	String selectedCategory = "";
	/**
	 * Position of the tapped category row, used both for that row's text color in
	 * Configs.colorsArray and as the stored color field; submit cannot proceed until a tap sets it
	 * together with selectedCategory.
	 */
	int colorNr = 0;

	@Override
	protected void onStart() {
		super.onStart();

		// CHECK FOR PERMISSION
		if(!mmp.checkPermissionForReadExternalStorage()){
			// onStart runs on every return to this screen, so the request repeats until it is
			// granted; the upload later opens the video through a filesystem path.
			mmp.requestPermissionForReadExternalStorage();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submit_video);
		// LOCK ACTIVITY TO PORTRAIT MODE
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// HIDE ACTIONBAR
		getSupportActionBar().hide();

		// FIND VIEWS
		titleTxt = findViewById(R.id.subvidTitleTxt);
		titleTxt.setTypeface(Configs.titRegular);

		// INIT ListView
		initCategoriesListView();

		// EXTRACT VIDEO URI
		videoURI = Uri.parse(getIntent().getExtras().getString("videoURL"));

		// SUBMIT
		Button submit = findViewById(R.id.subvidSubmitButt);
		submit.setOnClickListener(new  View.OnClickListener() {
			public void onClick(View v) {
				// INPUT VALIDATION
				if(titleTxt.getText().toString().matches("") || selectedCategory.matches("")){
					Configs.simpleAlert("الرجاء كتابه عنوان لهذا الفديو واختيار الخانه المناسبه له", SubmitVideo.this);

					return;
				}

				// Add a VIDEO and thumbnail Request to Parse
				final ParseObject vObj = new ParseObject(Configs.VIDEOS_CLASS_NAME);
				// The progress dialog stays up across all three saves, and each failure branch
				// below hides it.
				Configs.showPD("الرجاء الانتظار بعض الوقت لكي يتم رفع الفديو ...", SubmitVideo.this);
				// DIMISS KEYBOARD IF SHOWING
				dismissKeyboard();

				vObj.put(Configs.VIDEOS_TITLE, titleTxt.getText().toString());
				// New videos start unreported, with zero views and likes.
				vObj.put(Configs.VIDEOS_IS_REPORTED, false);
				vObj.put(Configs.VIDEOS_COLOR, colorNr);
				vObj.put(Configs.VIDEOS_USER_POINTER, ParseUser.getCurrentUser());
				vObj.put(Configs.VIDEOS_CATEGORY, selectedCategory);
				vObj.put(Configs.VIDEOS_VIEWS, 0);
				vObj.put(Configs.VIDEOS_LIKES, 0);
				vObj.saveInBackground(new SaveCallback() {
					public void done(com.parse.ParseException e) {
						if(e == null){
							Log.i("log-", "DATA SAVED! - SAVING THUMBNAIL...");
							try {
								// GET THE THUMBNAIL BITMAP
								FileInputStream fis = openFileInput("imagePassed");
								thumbnailBm = BitmapFactory.decodeStream(fis);
								fis.close();
								Log.i("log-", "THUMBNAIL BITMAP: " + thumbnailBm);
								// CONVERT IT TO PARSE FILE
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								// Quality 50 gives a smaller upload at the cost of image detail;
								// the resulting bytes become the Parse file attached on the next
								// save.
								thumbnailBm.compress(Bitmap.CompressFormat.JPEG, 50, stream);
								byte[] thumbnailByteArray = stream.toByteArray();
								ParseFile thumbnail = new ParseFile("thumb.jpg", thumbnailByteArray);
								// SAVE THUMBNAIL
								vObj.put(Configs.VIDEOS_THUMBNAIL, thumbnail);
								// Second save of the same object, now adding the thumbnail field.
								vObj.saveInBackground(new SaveCallback() {

									public void done(ParseException e) {
										if(e == null){
											Log.i("log-", "THUMBNAIL SAVED! - SAVING VIDEO...");
											if(videoURI != null){
												// The entire video is held in memory before being
												// wrapped in a ParseFile, so memory use grows with
												// the file size.
												byte[] videoBytes = convertVideoToBytes(videoURI);
												// A null result means reading failed; the object
												// already saved keeps its metadata and thumbnail but
												// has no video.
												if (videoBytes == null) {
													Configs.simpleAlert("تعذر قراءة ملف الفيديو", SubmitVideo.this);
													Configs.hidePD();
													return;
												}
												ParseFile videoFile = new ParseFile("video.mp4", videoBytes);
												Log.d("Alex", String.valueOf(videoFile));
												vObj.put(Configs.VIDEOS_VIDEO, videoFile);
												Log.i("log-", "VIDEO URI TO SUBMIT: " + videoURI);

												// SAVE VIDEO FILE
												vObj.saveInBackground(new SaveCallback() {

													@Override
													public void done(ParseException e) {
														// The user is told the upload finished only after
														// this third save succeeds.
														if(e == null){
															// HIDE PD
															Configs.hidePD();
															// SHOW ALERT
															AlertDialog.Builder confirm = new AlertDialog.Builder(SubmitVideo.this);
															confirm.setMessage("Your video has been posted!\nGo back and hit the Refresh button to get the latest videos")
																	.setTitle(R.string.app_name)
																	.setPositiveButton("DONE", new DialogInterface.OnClickListener() {

																		// DONE starts Home as a new activity rather than
																		// finishing this one.
																		@Override
																		public void onClick(DialogInterface dialog, int which) {
																			// RETURN TO HOME
																			startActivity(new Intent(SubmitVideo.this, Home.class));
																		}
																	})
																	.setIcon(R.drawable.logo);
															confirm.create().show();
														}else{
															// SHOW ALERT
															Configs.simpleAlert(e.getMessage(), SubmitVideo.this);
															// HIDE PD
															Configs.hidePD();
														}
													}
												});
											}
										}else{
											// SHOW ALERT
											Configs.simpleAlert(e.getMessage(), SubmitVideo.this);
											// HIDE PD
											Configs.hidePD();
										}
									}
								});
							} catch (IOException f) {
								f.printStackTrace();
							}
						}else{
							// SHOW ALERT
							Configs.simpleAlert(e.getMessage(), SubmitVideo.this);
							// HIDE PD
							Configs.hidePD();
						}
					}
				});
			}
		});
		// CANCEL
		Button cancel = findViewById(R.id.subvidCancelButt);
		cancel.setOnClickListener(new  View.OnClickListener() {
			public void onClick(View v) {
				// Nothing has been sent to Parse before submit is pressed, so closing the screen
				// is enough.
				finish();
			}
		});
	}

	/**
	 * Fills the category list from Configs.categoriesArray and records the tapped row; the local
	 * adapter reads catArray directly from the enclosing method, which is why catArray is final.
	 */
	void initCategoriesListView(){
		// GET CATEGORIES AS LIST<String>
		final List<String> catArray = new ArrayList<String>(Arrays.asList(Configs.categoriesArray));
		// INIT LISTVIEW
		final ListView listView = findViewById(R.id.subvidCatListView);
		// CUSTOM LISTVIEW ADAPTER
		class ListAdapter extends BaseAdapter {

			private Context context;

			public ListAdapter(Context context, List<String>  categories) {
				this.context = context;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				// A non-null convertView is a recycled row, so inflation happens only for new
				// rows; the text view is restyled every time because a recycled row may have shown
				// another position.
				if(row == null){
					// CREATE ROW BY INFLATING IT
					LayoutInflater inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					row = inflator.inflate(R.layout.cell_category, null);
				}
				 TextView catNameTxt = row.findViewById(R.id.ccatCatNameTxt);
				 catNameTxt.setTypeface(Configs.titSemibold);
				 // Row colors come from Configs.colorsArray at the same index as the category, so
				 // that array needs at least as many entries as categoriesArray.
				 catNameTxt.setTextColor(Color.parseColor(Configs.colorsArray[position]));
				 catNameTxt.setText(catArray.get(position));

				 return row;
			}

			@Override
			public int getCount() {
				return catArray.size();
			}

			@Override
			public Object getItem(int position) {
				return catArray.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
		}
		ListAdapter adapter = new ListAdapter(SubmitVideo.this, catArray);
		// SET ADAPTER
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// STORE THE SELECTED CATEGORY AND ITS COLOR INDEX
				colorNr = position;
				// Tapping position 2, for example, sets colorNr to 2 and selectedCategory to the
				// third category, so the saved color index matches the color shown on that row.
				selectedCategory = catArray.get(position);
				// DISMISS KEYBOARD
				dismissKeyboard();
			}
		});
	}

	/**
	 * Copies the file behind the URI into a byte array in 1024-byte chunks; on an IOException it
	 * prints the stack trace and returns null, which the upload path checks.
	 */
	private byte[] convertVideoToBytes(Uri videoUri) {

	    ByteArrayOutputStream bos = null;
	    byte[] bytes = null;

	    // The content URI is first resolved to a filesystem path; try-with-resources closes the
	    // stream whether reading completes or throws.
	    try (InputStream inputStream = new FileInputStream(new File(getRealPathFromURI(videoUri)))) {
	        bos = new ByteArrayOutputStream();

	        int buffersize = 1024;
	        byte[] buffer = new byte[buffersize];

	        int len = 0;
	        // read returns -1 at end of file, and the last chunk may be shorter than the buffer,
	        // so only len bytes are written.
	        while ((len = inputStream.read(buffer)) != -1) {
	            bos.write(buffer, 0, len);

	        }
	        bytes = bos.toByteArray();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return bytes;
	}

	// ************************************************ GET REAL PATH
	public String getRealPathFromURI(Uri contentUri) {
		  String[] proj = { MediaStore.Images.Media.DATA };
		  // managedQuery hands the cursor's lifecycle to the activity, so it is not closed here.
		  Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		  int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		  // Only the DATA column of the first row is used, so the URI is expected to name a single
		  // media item.
		  cursor.moveToFirst();
		  return cursor.getString(column_index);
	}

	public void dismissKeyboard(){
		  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		  // The title field's window token identifies this activity's window to the input method
		  // manager.
		  imm.hideSoftInputFromWindow(titleTxt.getWindowToken(), 0);
	}
}
