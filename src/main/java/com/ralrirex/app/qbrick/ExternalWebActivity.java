/*
 * Shows one arbitrary web page whose URL and screen title come from the EXTERNAL_URL and TITLE
 * intent extras, behind a close button. The page is loaded with a plain loadUrl call, without the
 * extra headers used by the other activities.
 */
package com.ralrirex.app.qbrick;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.google.common.base.Preconditions;

public class ExternalWebActivity extends QbrickWebBaseActivity
{
	private static final String TAG = "ExternalWebActivity";
	
	private String url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		url = getIntent().getExtras().getString("EXTERNAL_URL");
		String title = getIntent().getExtras().getString("TITLE");
		
		LogUtils.d(TAG, "onCreate() url="+url);
		LogUtils.d(TAG, "onCreate() title="+title);
		
		// The title is taken from the TITLE extra and set before the base activity is created.
		setTitle(title);
		
		super.onCreate(savedInstanceState);
		setCloseButtonAsUpIndicator();
			
		getApp().inject(this);
	}
	
	@Override
	protected void setWebViewAndLoadUrl(WebView webView) {
		
		Preconditions.checkNotNull(webView);
		
		webView.setWebViewClient(new ExternalWebViewClient());
		
		// Plain loadUrl, so the app's extra headers are not sent to the external site.
		webView.loadUrl(url);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		
		// Back moves through this page's own history and leaves the activity only when no earlier
		// page is left.
		if(!goBackWebView()) {
			LogUtils.d(TAG, "onBackPressed() -> super.onBackPressed()");
			super.onBackPressed();
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.animator.hold_300, R.animator.slide_out_to_right_300);
	}
	
	/**
	 * Sets only a log tag and keeps every other behavior of QbrickWebViewClient.
	 */
	private class ExternalWebViewClient extends QbrickWebViewClient 
	{
		private static final String TAG = "ExternalWebViewClient";
		
		public ExternalWebViewClient() {
			super();
			setTag(TAG);
		}
	}
}
