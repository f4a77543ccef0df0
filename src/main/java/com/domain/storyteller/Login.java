/*
 * Login screen: it reads a username and password and signs in with ParseUser.logInInBackground
 * while the shared Configs progress dialog is showing. It opens Home on success, or shows the
 * Parse error message in an alert on failure. A second button opens SignUp.
 */
package com.domain.storyteller;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Logs in through Parse with username and password, then opens Home.
 */
public class Login extends AppCompatActivity {

    EditText usernameTxt, passwordTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // Locks this screen to portrait.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();

        usernameTxt = findViewById(R.id.usernameTxt);
        passwordTxt = findViewById(R.id.passwordTxt);
        usernameTxt.setTypeface(Configs.titRegular);
        passwordTxt.setTypeface(Configs.titRegular);

        Button loginButt = findViewById(R.id.loginButt);
        loginButt.setTypeface(Configs.titSemibold);
        loginButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown before the request, so the user cannot tap again while it runs. hidePD
                // comes first in the callback, so the dialog closes on both outcomes.
                Configs.showPD("أرجو الإنتظار...", Login.this);
                ParseUser.logInInBackground(usernameTxt.getText().toString(), passwordTxt.getText().toString(), new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        Configs.hidePD();
                        if (user != null) {
                            // No finish() is called, so Login stays in the back stack under Home.
                            startActivity(new Intent(Login.this, Home.class));
                        } else {
                            // On failure Parse passes a null user together with the exception, and
                            // its message is shown as it is.
                            Configs.simpleAlert(e.getMessage(), Login.this);
                        }
                    }
                });
            }
        });

        Button signUpButt = findViewById(R.id.signUpButt);
        signUpButt.setTypeface(Configs.titSemibold);
        signUpButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Login.this, SignUp.class));
            }
        });
    }
}
