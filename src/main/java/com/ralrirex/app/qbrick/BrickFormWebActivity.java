/*
 * Shows the web form for adding a poll under a parent post and closes itself when the form leaves
 * for the posts list. A request for a posts URL seen while resources load marks the poll as added.
 * When navigation then turns to a posts URL, the activity finishes with RESULT_OK if a poll was
 * added and RESULT_CANCELED otherwise, which the detail screen uses to decide whether to reload.
 */
package com.ralrirex.app.qbrick;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.google.common.base.Preconditions;

public class BrickFormWebActivity extends QbrickWebBaseActivity
{
	private static final String TAG = "BrickFormWebActivity";
	
	/**
	 * -1 when the launching intent has no PARENT_ID extra; it is passed to getAddPollUrl as is.
	 */
	private int parentId = -1;
	/**
	 * Set in onLoadResource and read in shouldOverrideUrlLoading, so a posts-URL resource must
	 * load before the navigation for the result to be RESULT_OK.
	 */
	private boolean addedPoll = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		parentId = getIntent().getExtras().getInt("PARENT_ID", -1);
		LogUtils.d(TAG, "onCreate() parent="+parentId);
		
		super.onCreate(savedInstanceState);
		setCloseButtonAsUpIndicator();
			
		getApp().inject(this);
	}
	
	@Override
	protected void setWebViewAndLoadUrl(WebView webView) {
		
		Preconditions.checkNotNull(webView);
		
		webView.setWebViewClient(new BrickFormWebViewClient());
		
		String url = qbrickSettings.getAddPollUrl(parentId);
		LogUtils.d(TAG, "setWebViewAndLoadUrl(): loading url: " + url);
		
		loadUrlWithExtraHeaders(url);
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
		super.onBackPressed();
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.animator.hold_300, R.animator.slide_out_to_bottom_300);
	}
	
	private class BrickFormWebViewClient extends QbrickWebViewClient 
	{
		private static final String TAG = "BrickFormWebViewClient";
		
		public BrickFormWebViewClient() {
			super();
			setTag(TAG);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			
			// Any resource whose URL counts as a posts URL sets the flag, and nothing here resets
			// it to false.
			if(qbrickSettings.isTangoPostsUrl(url) == true) {
				LogUtils.d(TAG, "onLoadResource() url=" + url);
				
				LogUtils.d(TAG, "Posting POLL....");
				addedPoll = true;
			}
			
			super.onLoadResource(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			LogUtils.d(TAG, "shouldOverrideUrlLoading(): " + url);
			
			boolean result = false;
			
			// Navigation to a posts URL always ends the activity, and returning true stops the
			// WebView from loading that page.
			if(qbrickSettings.isTangoPostsUrl(url) == true) {
				
				Intent resultIntent = new Intent();
				
				if(addedPoll) {
					setResult(Activity.RESULT_OK, resultIntent);
				} else {
					setResult(Activity.RESULT_CANCELED, resultIntent);
				}
				
				finish();
				
				result = true;
			}

			return result;
		}
	}
}
