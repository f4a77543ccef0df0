/*
 * Shows the signed-in user's username, email and avatar in a form and saves all three back to that
 * user with one background save. Tapping the avatar offers the camera or the gallery. The camera
 * writes its photo to a file whose location is kept in fields until onActivityResult reads it
 * back, straightens it by its EXIF orientation and shows it. A gallery pick is read from the
 * returned URI instead. The update button saves whatever image the avatar view holds at that
 * moment, so a picked photo reaches the server only after the user taps update.
 */
package com.domain.storyteller;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class EditProfile extends AppCompatActivity {

    /**
     * Built when the activity is constructed, with the activity itself as argument; the avatar
     * dialog uses it to check and request camera and storage permissions.
     */
    MarshMallowPermission mmp = new MarshMallowPermission(this);

    EditText usernameTxt;
    EditText emailTxt;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult, so the
     * two must stay distinct.
     */
    int CAMERA = 0;
    int GALLERY = 1;
    /**
     * Set by openCamera and read by onActivityResult when a CAMERA result arrives; the camera
     * writes its photo to this file, and the photo is read from the file rather than from the
     * result intent.
     */
    File file;
    Uri imageURI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();

        usernameTxt = findViewById(R.id.epUsernameTxt);
        usernameTxt.setTypeface(Configs.titRegular);
        emailTxt = findViewById(R.id.epEmailTxt);
        emailTxt.setTypeface(Configs.titRegular);

        // Declared final so the update listener can save to the same user object whose values fill
        // the form here.
        final ParseUser currUser = ParseUser.getCurrentUser();
        usernameTxt.setText(currUser.getString(Configs.USER_USERNAME));
        emailTxt.setText(currUser.getString(Configs.USER_EMAIL));

        final ImageView avatarImg = findViewById(R.id.epAvatarImg);
        Configs.getParseImage(avatarImg, currUser, Configs.USER_AVATAR);
        avatarImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EditProfile.this);

                alertDialogBuilder.setTitle("SELECT SOURCE").setIcon(R.drawable.logo).setItems(new CharSequence[]{"Take a picture", "Pick from Gallery"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped item: 0 for the camera, 1 for the
                        // gallery. If the permission is not yet granted, this tap only asks for it
                        // and opens nothing.
                        switch(which) {
                            case(0):
                                if (!mmp.checkPermissionForCamera()) {
                                    mmp.requestPermissionForCamera();
                                } else {
                                    openCamera();
                                }
                                break;
                            case(1):
                                if (!mmp.checkPermissionForReadExternalStorage()) {
                                    mmp.requestPermissionForReadExternalStorage();
                                } else {
                                    openGallery();
                                }
                                break;
                        }
                    }
                }).setNegativeButton("Cancel", null);

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            }
        });

        Button button = findViewById(R.id.epUpdateProfileButt);
        button.setTypeface(Configs.titSemibold);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // matches("") is true only for an empty string, so a field holding only spaces
                // passes this check; both fields must be non-empty to save.
                if (!usernameTxt.getText().toString().matches("") && !emailTxt.getText().toString().matches("")) {

                    Configs.showPD("أرجو الإنتظار...", EditProfile.this);

                    dismissKeyboard();

                    // Both text fields and the avatar image are put on the user before the one
                    // saveInBackground call, so that single request sends all three changes.
                    currUser.put(Configs.USER_USERNAME, usernameTxt.getText().toString());
                    currUser.put(Configs.USER_EMAIL, emailTxt.getText().toString());
                    Configs.saveParseImage(avatarImg, currUser, Configs.USER_AVATAR);
                    currUser.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            // The progress dialog is hidden on both outcomes. On failure, the
                            // server's error message is shown, and the values already put on the
                            // user stay there.
                            if (e == null) {
                                Configs.hidePD();
                                Configs.simpleAlert("تم تحديث ملفك الشخصي!", EditProfile.this);
                            } else {
                                Configs.simpleAlert(e.getMessage(), EditProfile.this);
                                Configs.hidePD();
                            }
                        }
                    });

                } else {
                    Configs.simpleAlert("يجب عليك تقديم اسم مستخدم وعنوان بريد إلكتروني!", EditProfile.this);
                }

            }
        });

        button = findViewById(R.id.epBackButt);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();

            }
        });

    }

    /**
     * The photo goes to image.jpg at the root of external storage, replacing any earlier capture.
     * FileProvider gives the camera a content URI under the authority package name + ".provider",
     * which has to match a provider the app declares.
     */
    public void openCamera() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File imgFolder = Environment.getExternalStorageDirectory();
        file = new File(imgFolder, "image.jpg");
        imageURI = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);

        startActivityForResult(intent, CAMERA);

    }

    public void openGallery() {

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent.createChooser(intent, "Select Image"), GALLERY);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent Data) {

        super.onActivityResult(requestCode, resultCode, Data);

        // A cancelled or failed camera or picker returns another result code and leaves the avatar
        // unchanged.
        if (resultCode == RESULT_OK) {

            Bitmap bitmap = null;

            if (requestCode == CAMERA) {
                try {
                    // Rotate the captured photo according to its EXIF orientation
                    ExifInterface exif = new ExifInterface(file.getPath());
                    // The image must be turned 90, 180 or 270 degrees clockwise. Any other value,
                    // mirrored ones included, gets no rotation.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    // For example, ORIENTATION_ROTATE_180 gives rotate = 180, which turns an
                    // upside-down photo upright; ORIENTATION_NORMAL leaves 0, so the matrix does
                    // nothing and the copy keeps the original size.
                    int rotate = 0;
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) { rotate = 90; } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) { rotate = 180; } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) { rotate = 270; }
                    Log.i("log-", "ORIENTATION: " + orientation);
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    // The whole file is decoded at full resolution before rotating, which is why
                    // running out of memory is caught below.
                    FileInputStream fis = new FileInputStream(file);
                    Bitmap myBmp = BitmapFactory.decodeStream(fis, null, null);
                    fis.close();
                    // This creates a rotated copy. For example, a 4000x3000 photo with orientation
                    // 6 becomes 3000x4000. Passing true filters the pixels while transforming. A
                    // file that holds no image decodes to null and leaves bitmap null.
                    if (myBmp != null) {
                        bitmap = Bitmap.createBitmap(myBmp, 0, 0, myBmp.getWidth(), myBmp.getHeight(), matrix, true);
                    }
                } catch (IOException | OutOfMemoryError e1) {
                    // A decode or read failure, or running out of memory, is only logged; bitmap
                    // stays null.
                    Log.i("log-", e1.getMessage()); }
            } else if (requestCode == GALLERY) {
                try {
                    // Reads the picked image through the content resolver; no EXIF rotation is
                    // applied on this path.
                    bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), Data.getData());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A photo that could not be read leaves the current avatar as it is.
            if (bitmap != null) {
                ImageView imageView = findViewById(R.id.epAvatarImg);
                // The result of Configs.scaleBitmapToMaxSize with a limit of 300 is the image the
                // avatar view holds when the update button later passes that view to
                // Configs.saveParseImage.
                imageView.setImageBitmap(Configs.scaleBitmapToMaxSize(300, bitmap));
            }

        }

    }

    /**
     * Hides the soft keyboard using each field's window token; flag 0 sets no extra conditions on
     * hiding.
     */
    public void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(usernameTxt.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(emailTxt.getWindowToken(), 0);
    }

}
