/*
 * Settings screen with three buttons: one opens the terms of use, one asks for an email and
 * requests a password reset for that address, and one closes the screen. The reset dialog's text
 * field is created on each click, so every dialog starts empty.
 */
package com.domain.storyteller;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

public class Settings extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        
        
        // The screen is locked to portrait, and the action bar is hidden because the layout has
        // its own back button.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();
        
        
        /** Check TERMS OF USE */
        Button checkTermsButt = findViewById(R.id.settTOUbutt);
        checkTermsButt.setTypeface(Configs.titSemibold);
        checkTermsButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.this, TermsOfUse.class));
            }
        });
        
        
        /** Change  Password */
        Button changeButt = findViewById(R.id.settChangePasswButt);
        changeButt.setTypeface(Configs.titSemibold);
        changeButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                AlertDialog.Builder alert = new AlertDialog.Builder(Settings.this);
                
                alert.setTitle(R.string.app_name);
                alert.setMessage("Type the valid email address you've used to register on this app");
                
                final EditText inputtedEmailET = new EditText(Settings.this);
                // The combined flags give a text field with an email-style keyboard.
                inputtedEmailET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                alert.setView(inputtedEmailET).setNegativeButton("Cancel", null)
                        .setPositiveButton("Reset password", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The typed text is sent as is, with no format check here. Parse's
                                // result is shown in an alert: a confirmation on success or the
                                // error message on failure.
                                ParseUser.requestPasswordResetInBackground(inputtedEmailET.getText().toString(), new RequestPasswordResetCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if(e == null) {
                                            Configs.simpleAlert("لقد أرسلنا لك رسالة بريد إلكتروني لإعادة تعيين كلمة المرور الخاصة بك!", Settings.this);
                                        } else {
                                            Configs.simpleAlert(e.getMessage(), Settings.this);
                                        }
                                    }
                                });
                                
                            }
                        });
                // show builds the dialog and displays it in one step. Cancel only closes it.
                alert.show();
                
            }
        });
        
        
        Button backButt = findViewById(R.id.settBackButt);
        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish returns to whichever screen opened Settings.
                finish();
            }
        });
        
    }
}
