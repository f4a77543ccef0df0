/*
 * Shows the bundled terms-of-use HTML asset in a WebView on a portrait-locked screen, with an
 * action-bar up button that closes it.
 */
package com.domain.storyteller;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;

public class TermsOfUse extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_of_use);
		// LOCK ACTIVITY TO PORTRAIT MODE
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle("Terms of Use");

		// INITIALIZE WEBVIEW
		WebView web = findViewById(R.id.webView);
		web.loadUrl("file:///android_asset/tou.html");
	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// HOME BUTTON
		if (id == android.R.id.home) {
			// finish returns to whichever screen started this one instead of navigating to a
			// declared parent.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
