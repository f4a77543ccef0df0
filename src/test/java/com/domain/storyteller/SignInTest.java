/*
 * Robolectric tests for logging in, signing up and requesting a password reset, checking both the
 * alerts the screens show and what the server stores or sends. Each test drives the Login, SignUp
 * or Settings activity through its views and polls with waitFor, because the Parse calls complete
 * after the click returns. Server errors are matched by the exact message text, and the reset mail
 * by the text standInLog returns for mail.log.
 */
package com.domain.storyteller;

import static com.domain.storyteller.Backend.alertMessage;
import static com.domain.storyteller.Backend.latestAlert;
import static com.domain.storyteller.Backend.standInLog;
import static com.domain.storyteller.Backend.started;
import static com.domain.storyteller.Backend.unique;
import static com.domain.storyteller.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Log in, sign up and password reset, against the Parse Server of server/start.sh. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void loginOpensHomeAsThatUserAndAWrongPasswordShowsTheServersMessage() throws Exception {
        // Logging out right after signUp makes Login start with no current user; the later login
        // uses the password secret, which the test expects the account to have.
        String name = Backend.signUp("reader").getUsername();
        ParseUser.logOut();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.usernameTxt)).setText(name);
        ((EditText) login.findViewById(R.id.passwordTxt)).setText("wrong");
        // A wrong password first, so the server's error text reaches the alert.
        login.findViewById(R.id.loginButt).performClick();
        waitFor("the login error", () -> alertMessage() != null);
        // The alert text doubles as the failure message, so a different server message shows up in
        // the report.
        assertTrue(alertMessage(), alertMessage().contains("Invalid username/password"));

        ((EditText) login.findViewById(R.id.passwordTxt)).setText("secret");
        // Same name with the right password must start Home and leave that user current.
        login.findViewById(R.id.loginButt).performClick();
        started(login, Home.class);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void signUpCreatesAnUnreportedUserWithTheLogoAvatar() throws Exception {
        ParseUser.logOut();
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        final String name = unique("writer");
        ((EditText) signUp.findViewById(R.id.usernameTxt2)).setText(name);
        ((EditText) signUp.findViewById(R.id.passwordTxt2)).setText("secret");
        signUp.findViewById(R.id.signUpButt2).performClick();
        // With email still empty the screen shows this alert at once, so no wait is needed.
        assertEquals("يجب عليك ملء جميع الحقول للاشتراك!", alertMessage());
        // The test expects a current user object with no username here, meaning nothing was signed
        // up.
        assertNull(ParseUser.getCurrentUser().getUsername());

        ((EditText) signUp.findViewById(R.id.emailTxt2)).setText(name + "@example.com");
        // With all three fields filled, sign-up succeeds and starts Home.
        signUp.findViewById(R.id.signUpButt2).performClick();
        started(signUp, Home.class);
        final ParseQuery<ParseUser> byName = ParseUser.getQuery().whereEqualTo("username", name);
        // The avatar is saved after sign-up, so the test polls the server until the new user row
        // carries a file.
        waitFor("the saved avatar", () -> byName.getFirst().getParseFile(Configs.USER_AVATAR) != null);
        ParseUser saved = byName.getFirst();
        assertFalse(saved.getBoolean(Configs.USER_IS_REPORTED));
        // The avatar file must hold data, not just a reference.
        assertTrue(saved.getParseFile(Configs.USER_AVATAR).getData().length > 0);

        // Clears the previous alert so alertMessage reflects only the next attempt.
        latestAlert().dismiss();
        // Same fields again: the name is now taken, and the server's duplicate-username message
        // must be shown.
        signUp.findViewById(R.id.signUpButt2).performClick();
        waitFor("the taken-name error", () -> alertMessage() != null);
        assertEquals("Account already exists for this username.", alertMessage());

        signUp.findViewById(R.id.touButt).performClick();
        started(signUp, TermsOfUse.class);
    }

    @Test
    public void passwordResetMailsALinkToARegisteredEmailOnly() throws Exception {
        final String email = Backend.signUp("forgetful").getEmail();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();

        requestReset(settings, email);
        waitFor("the sent alert", () -> "لقد أرسلنا لك رسالة بريد إلكتروني لإعادة تعيين كلمة المرور الخاصة بك!".equals(alertMessage()));
        waitFor("the reset mail", () -> standInLog("mail.log").contains(email));
        String mail = standInLog("mail.log");
        // Only the log text from the email onward is searched, so the reset request found belongs
        // to this address.
        assertTrue(mail, mail.substring(mail.indexOf(email)).contains("request_password_reset"));

        latestAlert().dismiss();
        // Prefixing nobody gives an address no user has, so the server must answer with its
        // not-found error.
        requestReset(settings, "nobody" + email);
        waitFor("the server's error", () -> alertMessage() != null);
        assertTrue(alertMessage(), "A user with that email does not exist.".equals(alertMessage()));
    }

    /**
     * Opens the change-password dialog from Settings, types the email into the EditText that
     * Backend.find returns from the dialog's views, and confirms.
     */
    private static void requestReset(Settings settings, String email) {
        settings.findViewById(R.id.settChangePasswButt).performClick();
        android.support.v7.app.AlertDialog dialog = latestAlert();
        assertNotNull(dialog);
        Backend.find(dialog.getWindow().getDecorView(), EditText.class).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
