/*
 * Robolectric tests that run two activities in a simulated Android runtime: one checks that Home
 * starts Login when no Parse user is signed in, the other checks that TermsOfUse loads its page
 * from the app assets and finishes when Up is pressed.
 */
package com.domain.storyteller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.webkit.WebView;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void homeWithNobodyLoggedInOpensLogin() {
        // Clears any cached Parse session so Home finds no current user.
        ParseUser.logOut();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // The shadow records started intents instead of launching them, so the one Home sent is
        // read back here.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void termsOfUseLoadsBundledPageAndUpCloses() {
        ActivityController<TermsOfUse> controller = Robolectric.buildActivity(TermsOfUse.class).setup();
        TermsOfUse terms = controller.get();
        WebView web = terms.findViewById(R.id.webView);
        assertEquals("file:///android_asset/tou.html", shadowOf(web).getLastLoadedUrl());
        // A fake menu item carrying android.R.id.home mimics a tap on the Up button.
        MenuItem up = new RoboMenuItem(android.R.id.home);
        assertTrue(terms.onOptionsItemSelected(up));
        assertTrue(terms.isFinishing());
    }
}
