/*
 * Shows an about screen with the installed package's version name, and opens an email chooser or
 * in-app web pages from its click handlers.
 */
package com.fenrozo.epx.scanning.now;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		// If the package lookup fails, the stack trace is printed and the version view keeps
		// whatever text the layout gave it.
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView)findViewById(R.id.about_version)).setText("Version: " + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	
	public void contactUsClicked(View v) {
		// The chooser lists only apps that can handle this SENDTO URI, and the message body starts
		// empty.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(getString(R.string.now_contact_us_url)));
		intent.putExtra(Intent.EXTRA_TEXT, "");
		startActivity(Intent.createChooser(intent, "Send Email"));
	}
	
	public void faqClicked(View v) {
		GenericWebView.open(v.getContext(), ScanNow.class.getName(), v.getContext().getString(R.string.now_faq), getString(R.string.now_faq_url));
	}

	public void logoClicked(View v) {
		GenericWebView.open(v.getContext(), ScanNow.class.getName(), v.getContext().getString(R.string.now_sdg_community), getString(R.string.now_sdg_url));		
	}
	
}
