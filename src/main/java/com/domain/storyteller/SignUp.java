/*
 * Creates a new account from the username, password and email fields, then opens Home. The sign-up
 * click requires all three fields to be non-empty, shows a progress dialog, hides the keyboard and
 * calls signUpInBackground. On success the callback attaches a default avatar made from the app
 * logo and saves the user again without waiting. The dialog is hidden in both outcomes. The other
 * two buttons open the terms of use and close this screen.
 */
package com.domain.storyteller;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.io.ByteArrayOutputStream;

public class SignUp extends AppCompatActivity {

    EditText usernameTxt, passwordTxt, emailTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up);
        //this code will lock the orientation so the screen won't rotate
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //Hide the Action Bar
        getSupportActionBar().hide();

        //Initialize the EditText fields
        usernameTxt = findViewById(R.id.usernameTxt2);
        passwordTxt = findViewById(R.id.passwordTxt2);
        emailTxt = findViewById(R.id.emailTxt2);
        usernameTxt.setTypeface(Configs.titRegular);
        passwordTxt.setTypeface(Configs.titRegular);
        emailTxt.setTypeface(Configs.titRegular);

        //Set the Sign Up Button
        Button signUpButt = findViewById(R.id.signUpButt2);
        signUpButt.setTypeface(Configs.titSemibold);
        signUpButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // matches("") is true only for an empty string, so a field holding just spaces
                // passes this check.
                if (usernameTxt.getText().toString().matches("")||passwordTxt.getText().toString().matches("")||emailTxt.getText().toString().matches("")) {
                    Configs.simpleAlert("يجب عليك ملء جميع الحقول للاشتراك!", SignUp.this);
                }
                else {
                    //Send the data to Parse
                    Configs.showPD("أرجو الإنتظار...", SignUp.this);
                    dismisskeyboard();
                    final ParseUser user = new ParseUser();
                    user.setUsername(usernameTxt.getText().toString());
                    user.setPassword(passwordTxt.getText().toString());
                    user.setEmail(emailTxt.getText().toString());
                    // Every new account starts with the reported flag set to false.
                    user.put(Configs.USER_IS_REPORTED, false);

                    user.signUpInBackground(new SignUpCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {

                                //We must create the Avatar ParseFile
                                Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                byte[] imageByte = stream.toByteArray();
                                ParseFile imageFile = new ParseFile("image.jpg", imageByte);

                                //Add it
                                user.put(Configs.USER_AVATAR, imageFile);

                                // This save is not awaited: Home opens right away, and SignUp
                                // stays on the back stack because it is not finished.
                                user.saveInBackground();
                                //Now that the user is saved in Parse, let's go to the new Screen
                                Configs.hidePD();
                                Intent goToHome = new Intent(SignUp.this, Home.class);
                                startActivity(goToHome);
                            }
                            else {
                                Configs.hidePD();
                                Configs.simpleAlert(e.getMessage(), SignUp.this);
                            }
                        }
                    });
                }
            }
        });

        //Set the touButt
        Button touButt = findViewById(R.id.touButt);
        touButt.setTypeface(Configs.titSemibold);
        touButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToTOU = new Intent(SignUp.this, TermsOfUse.class);
                startActivity(goToTOU);
            }
        });

        //Initialize the Dismiss Button
        Button signupDismissButt = findViewById(R.id.signupDismissButt);
        signupDismissButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    //method to hide the soft keyboard
    public void dismisskeyboard() {
        // The soft keyboard is hidden using each field's window token in turn before the sign-up
        // request starts.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(usernameTxt.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordTxt.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(emailTxt.getWindowToken(), 0);
    }
}
