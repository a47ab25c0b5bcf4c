/*
 * Shows one web page in a WebView, taking the title, the URL and an optional parent activity class
 * name from intent extras that the static open helper sets. onCreate reads those extras, loads the
 * URL with JavaScript enabled, and maps page-load progress onto the window progress bar. The up
 * arrow is enabled only when getParentActivityIntent can build an intent from the class name in
 * the "parentClass" extra.
 */
package com.fenrozo.epx.scanning.now;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenrozo.epx.scanning.internal.Debug;

public class GenericWebView extends Activity {
	private static final String TAG = "GenericWebView";

	/**
	 * Builds the explicit intent whose three extras are read back by onCreate and
	 * getParentActivityIntent; parentClass must be a fully qualified class name for up navigation
	 * to work.
	 */
	public static void open(Context context, String parentClass, String title, String url) {
		Intent intent = new Intent(context, GenericWebView.class);
		intent.putExtra("parentClass", parentClass);
		intent.putExtra("title", title);
		intent.putExtra("URL", url);
		context.startActivity(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Debug.debug(TAG, "onNewIntent()");
		super.onNewIntent(intent);
	}

	@Override
	protected void onRestart() {
		Debug.debug(TAG, "onRestart()");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Debug.debug(TAG, "onResume()");
		super.onResume();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Debug.debug(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		intent.getBooleanExtra("standalone", false);
		String title = intent.getStringExtra("title");
		if (title != null)
			this.setTitle(title);
		String url = intent.getStringExtra("URL");
		if (url == null) {
			Log.e(TAG, "No URL!");
			finish();
		}

		final Activity activity = this;
		// requestFeature has to run before setContentView, otherwise the framework throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.generic_webview);

		WebView webView = (WebView) findViewById(R.id.generic_webview);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to a browser app.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The chrome client reports 0 to 100, while the window progress bar runs 0 to
				// 10000, so 45 percent becomes 4500.
				activity.setProgress(progress * 100);
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);

		setProgressBarVisibility(true);

		// The up arrow appears only when a parent intent can be resolved.
		if (getParentActivityIntent() != null) {
			ActionBar ab = getActionBar();
			if (ab != null)
				ab.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public Intent getParentActivityIntent() {
		Intent intent = getIntent();
		String parentClassName = intent.getStringExtra("parentClass");
		if (parentClassName == null)
			return null;
		try {
			// An unknown class name is logged and yields null, so no up navigation is offered.
			return new Intent(this, Class.forName(parentClassName));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}
