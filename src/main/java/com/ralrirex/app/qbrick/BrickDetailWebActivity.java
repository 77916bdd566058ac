/*
 * Shows one post's detail page in a WebView and keeps the activity in step with whatever detail
 * page the WebView last finished loading. Each finished detail page updates the current index and
 * anchor, rebuilds the share intent and asks the page for its clip state and twitter meta tags,
 * which are later read for a KakaoTalk share. Link taps inside the page are either opened in other
 * activities or end this activity with result extras that tell the caller what to open or reload.
 * Clip (favorite) toggling goes to the REST service and updates the star menu icon from the reply.
 */
package com.ralrirex.app.qbrick;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.kakao.KakaoLink;
import com.kakao.KakaoParameterException;
import com.kakao.KakaoTalkLinkMessageBuilder;
import com.ralrirex.app.qbrick.model.ClipStatus;
import com.ralrirex.app.qbrick.model.SavedLink;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BrickDetailWebActivity extends QbrickWebBaseActivity implements ShareActionProvider.OnShareTargetSelectedListener 
{	
	private static final String TAG = "BrickDetailWebActivity";
	
	/**
	 * Index and anchor from the launching intent; they are used for the first load and as the
	 * fallback until a detail page has finished loading.
	 */
	private int initialIdx;
	private String initialAnchor;
		
	/**
	 * Stays -1 until onPageFinished sees a detail URL; getCurrentIdx treats any negative value as
	 * "not yet known".
	 */
	private int currentIdx = -1;
	private String currentAnchor = null;
	
	private MenuItem starItem;
	private ShareActionProvider shareActionProvider;
	
	/**
	 * The same object is handed to QbrickWebChromeClient; its confirmed flag is read when the page
	 * navigates back to the posts list, to decide whether the caller must reload.
	 */
	private QbrickWebChromeClient.ConfirmResult deleted = new QbrickWebChromeClient.ConfirmResult();
	
	private String postTitle;
	private String postImageUrl;
	private int postImageWidth;
	private int postImageHeight;
	
	/**
	 * Guards getPostInfo; while false the post fields are re-read from the meta map, and
	 * invalidatePostInfo sets it back to false.
	 */
	private boolean postInfoRefreshed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		deleted.confirmed = false;
		
		// Setup initial URL
		initialIdx = getIntent().getExtras().getInt("POLL_IDX");
		// getExtras() must not be null; a missing POLL_IDX makes getInt return 0.
		initialAnchor = getIntent().getExtras().getString("POLL_ANCHOR");
		LogUtils.d(TAG, "onCreate() initialIdx="+initialIdx+", initialAnchor="+initialAnchor);
		
		postImageWidth = 0;
		postImageHeight = 0;
		
		super.onCreate(savedInstanceState);
		
		getApp().inject(this);
	}
	
	@Override
	protected void setWebViewAndLoadUrl(WebView webView) {
		
		Preconditions.checkNotNull(webView);
		
		// Setup WebViewClient to handle events more detailed 
		webView.setWebViewClient(new BrickDetailWebViewClient());

		// Setup WebChromeClient to handle JavaScript requests
		webView.setWebChromeClient(new QbrickWebChromeClient(this, deleted));
		
		// The first load uses the intent's index and anchor; later loads use the values taken from
		// the finished page URL.
		loadPostsDetailUrl(initialIdx, initialAnchor);
	}

	private void loadPostsDetailUrl(int idx, String anchor) {
		String url = qbrickSettings.getTangoPostsDetailUrl(idx, anchor);
		LogUtils.d(TAG, "loadPostsDetailUrl(): loading url = " + url);
		
		loadUrlWithExtraHeaders(url);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.menu_detail, menu);
		getMenuInflater().inflate(R.menu.menu_star_off, menu);

		starItem = menu.findItem(R.id.action_favorite);

		MenuItem shareItem = menu.findItem(R.id.action_share);

		// menu_detail must declare QbrickShareActionProvider, or this cast fails. The share text
		// is computed here, and again each time a detail page finishes loading.
		shareActionProvider = (QbrickShareActionProvider)MenuItemCompat.getActionProvider(shareItem);
		// The share text is built from getCurrentIdx, so before any page has finished it points at
		// the initial post.
		shareActionProvider.setShareIntent(getDefaultIntent());
	    shareActionProvider.setOnShareTargetSelectedListener(this);
		
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
		
		// True only when the chosen target's package is KakaoTalk and the Kakao message was built
		// and sent; every other target gets false.
		boolean result = false;
		
		if(intent != null) {
			
			String packageName = intent.getComponent().getPackageName();
			
			if(packageName != null) {
				LogUtils.d(TAG, "intent package: " + packageName);
				
				if(packageName.equals("com.kakao.talk")) {
					
					LogUtils.d(TAG, "Share via com.kakao.talk");
					result = sendKakaoLinkMessage();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * The shared text is the current post URL with https replaced by http, the same URL the Kakao
	 * button uses.
	 */
	private Intent getDefaultIntent() {
		
		// Construct intent for share action provider.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		
		String voteUrl = UrlUtils.replaceHttpsWithHttp(getCurrentBrickDetailUrl());
		
		intent.putExtra(Intent.EXTRA_TEXT, voteUrl);
		
	    return intent;
	}
	
	private boolean sendKakaoLinkMessage() {
		
		boolean result = false;
		
		try {
			
			// Copies title, image URL and size from the meta values that startToGetPostStatus
			// requested for the current page.
			getPostInfo();
			
			// KakaoLink 객체 획득
			final KakaoLink kakaoLink = KakaoLink.getKakaoLink(this);

			// 메시지 템플릿 생성
			final KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();
			
			// Add Text
			if(postTitle != null) {
				kakaoTalkLinkMessageBuilder.addText(postTitle);
			} else {
				// Falls back to a fixed title when the page gave no twitter:title value.
				kakaoTalkLinkMessageBuilder.addText("QBRICK");
			}
			
			// Add Image Url
			if(checkPostImageInfo()) {
				kakaoTalkLinkMessageBuilder.addImage(postImageUrl, postImageWidth, postImageHeight);
			}
			
			// Add Web Button
			String voteUrl = UrlUtils.replaceHttpsWithHttp(getCurrentBrickDetailUrl());
			kakaoTalkLinkMessageBuilder.addWebButton(getString(R.string.message_link_kakao), voteUrl);

			final String kakaoTalkLinkMessage = kakaoTalkLinkMessageBuilder.build();
			
			// 메시지 전송
			kakaoLink.sendMessage(kakaoTalkLinkMessage, this);

			result = true;
			
		} catch (KakaoParameterException e) {
			LogUtils.wtf(TAG, "KakaoParameterException: " + e.getMessage());
		    Toast.makeText(this, "Cannot send kakao message!!", Toast.LENGTH_SHORT).show();
		}
		
		return result;
	}
	
	/**
	 * Example: opened with POLL_IDX 42 before any page has finished, currentIdx is -1, so this
	 * logs an error and returns 42.
	 */
	private int getCurrentIdx() {
		
		int result = 0;
		
		if(currentIdx >= 0) {
			result = currentIdx;
		} else {
			LogUtils.e(TAG, "Current Index has not been initialized!!!! Please check!!!");
			result = initialIdx;
		}
		
		return result;
	}
	
	private String getCurrentBrickDetailUrl() {
		// Rebuilt from the main URL, so the anchor is dropped; index 42 gives a URL ending in
		// "posts/42".
		return qbrickSettings.getTangoMainUrl() + "posts/" + getCurrentIdx();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		// Handle item selection
		switch (item.getItemId()) {

			case R.id.action_favorite:
				toggleClipStatus();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	private void toggleClipStatus() {
		
		// Asynchronous; on success the server's result decides the icon, where true means the post
		// is now clipped. On failure only a toast appears and the icon keeps its old state.
		getRestService().toggleClipStatus(getCurrentIdx(), new Callback<ClipStatus>() {

			@Override
			public void success(ClipStatus clipStatus, Response response) {

				boolean status = clipStatus.isResult();
				
				LogUtils.d(TAG, "Clip Toggle Success!! result=" + status);

				if(status) {
					starItem.setIcon(R.drawable.ic_action_star_on);
					Toast.makeText(BrickDetailWebActivity.this, getString(R.string.message_add_to_favorite), Toast.LENGTH_SHORT).show();
				} else {
					starItem.setIcon(R.drawable.ic_action_star_off);
					Toast.makeText(BrickDetailWebActivity.this, getString(R.string.message_remove_from_favorite), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void failure(RetrofitError e) {
				Toast.makeText(BrickDetailWebActivity.this, getString(R.string.message_fail_to_update_favorite), Toast.LENGTH_SHORT).show();
			}
			
		});
	}
	
	/**
	 * Clears image data and the refresh flag; postTitle stays until getPostInfo overwrites it.
	 */
	private void invalidatePostInfo() {
		postInfoRefreshed = false;
		postImageUrl = null;
		postImageWidth = 0;
		postImageHeight = 0;
	}
	
	/**
	 * Example: a URL with 640 by 0 fails the check, and so does a missing URL with 640 by 480.
	 */
	private boolean checkPostImageInfo() {
		boolean result = false;
		
		if(postImageUrl != null && postImageWidth >= 1 && postImageHeight >= 1) {
			result = true;
		}
		
		return result;
	}

	/**
	 * The meta map and post fields are cleared first so that values from the previously shown post
	 * cannot be shared for the new one. The page is then asked for its clip state, and the four
	 * twitter meta tags are requested by name.
	 */
	private void startToGetPostStatus() {
		
		// Invalidate post info
		clearMetaMap();
		invalidatePostInfo();
		
		callTurnOnStarIcon();
		
		// Post twitter:title for the current post
		storeMetaContent("twitter:title");
		
		// Post twitter:image for the current post
		storeMetaContent("twitter:image");
		
		// Post twitter:image:width for the current post
		storeMetaContent("twitter:image:width");
		
		// Post twitter:image:height for the current post
		storeMetaContent("twitter:image:height");
	}
	
	/**
	 * Width and height arrive as strings; text that is missing or not numeric becomes 0, which
	 * later disables the Kakao image.
	 */
	private void getPostInfo() {
		
		if(postInfoRefreshed == false) {
			postTitle = getMetaValue("twitter:title");
			postImageUrl = getMetaValue("twitter:image");
			
			String imageWidth = getMetaValue("twitter:image:width");
			String imageHeight = getMetaValue("twitter:image:height");
			
			postImageWidth = parseStringToInt(imageWidth);
			postImageHeight = parseStringToInt(imageHeight);
		}
	}
	
	/**
	 * Describes the shown post as a DETAIL link, giving a relative path "/posts/<idx>" and the
	 * full URL from getCurrentBrickDetailUrl.
	 */
	private SavedLink getCurrentScreenInfo() {
		
		SavedLink currentScreen = new SavedLink();
		
		currentScreen.setLinkType("DETAIL");
		currentScreen.setIndex(getCurrentIdx());
		currentScreen.setTitle(postTitle);
		currentScreen.setShortUrl("/posts/" + getCurrentIdx());
		currentScreen.setFullUrl(getCurrentBrickDetailUrl());
		
		return currentScreen;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for bad text, so both
	 * yield 0; e.g. "480" gives 480 and "480px" gives 0.
	 */
	private int parseStringToInt(String s) {
		
		int result = 0;
		
		try {
			result = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			LogUtils.wtf(TAG, "parseStringToInt() s="+s);
		}
		
		return result;
	}

	private void callTurnOnStarIcon() {
		// The page evaluates isClippedPost() itself and hands the answer to the TangoAndroid
		// JavaScript object.
		callJavascript("window.TangoAndroid.turnOnStarIcon(isClippedPost())");
	}
	
	/**
	 * Icon changes are posted with runOnUiThread, so this may be called from a thread other than
	 * the UI thread.
	 */
	@Override
	protected void setStarIcon(boolean enabled) {
		
		if(enabled == true) {
			runOnUiThread(new Runnable() {
		        @Override
		        public void run() {		        	
					starItem.setIcon(R.drawable.ic_action_star_on);
				}
			});
			
		} else {
			runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
					starItem.setIcon(R.drawable.ic_action_star_off);
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		
		// Steps back through WebView history first and leaves the activity only when there is no
		// page to go back to.
		if(goBackWebView()) {
			LogUtils.d(TAG, "onBackPressed() -> goBackWebView()");
		} else {
			LogUtils.d(TAG, "onBackPressed() -> super.onBackPressed()");
			super.onBackPressed();
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Applied after finish so that the closing transition replaces the default animation.
		overridePendingTransition(R.animator.hold_300, R.animator.slide_out_to_right_300);
	}
	
	private class BrickDetailWebViewClient extends QbrickWebViewClient 
	{
		private static final String TAG = "BrickDetailWebViewClient";
		
		public BrickDetailWebViewClient() {
			super();
			setTag(TAG);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			
			LogUtils.d(TAG, "onPageFinished() url = " + url);

			super.onPageFinished(view, url);

			// Only detail URLs update the index, anchor and post status. shareActionProvider is
			// null until the options menu has been created, so the share intent is refreshed only
			// after that.
			if(UrlUtils.isBrickDetailUrl(url) == true) {
				
				currentIdx = UrlUtils.getIdFromBrickDetailUrl(url);
				currentAnchor = UrlUtils.getAnchorFromBrickDetailUrl(url);
				
				startToGetPostStatus();
				if (shareActionProvider != null) {
					shareActionProvider.setShareIntent(getDefaultIntent());
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			LogUtils.d(TAG, "shouldOverrideUrlLoading(): " + url);
			
			boolean result = false;
			
			// Checked in this order: external URLs open ExternalWebActivity, the posts list ends
			// this activity, a form URL opens the form, a list URL of type "tag" returns that tag,
			// and a profile URL returns the user id. Anything else returns false and the WebView
			// loads it.
			if(qbrickSettings.isExternalUrl(url) == true) {
				
				view.stopLoading();
				
				startExternalWebActivity(url);
				
				result = true;
				
			} else if(qbrickSettings.isTangoPostsUrl(url) == true) {
				
				// RELOAD_NEEDED is sent only after the chrome client marked a deletion confirmed;
				// otherwise the caller gets RESULT_OK with no data.
				if(deleted.confirmed == true) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("RELOAD_NEEDED", "true");
					
					setResult(Activity.RESULT_OK, resultIntent);
				} else {
					setResult(Activity.RESULT_OK);
				}
				
				finish();
				
				result = true;
				
			} else if(UrlUtils.isBrickFormUrl(url) == true) {
				
				view.stopLoading();
				
				int parent = UrlUtils.getParentFromBrickFormUrl(url);
				startBrickFormWebActivity(parent);
				
				result = true;
				
			} else {
				
				// Null when the URL is not a list URL; group 3 holds the list type and group 4 its
				// value.
				List<String> paramsList = UrlUtils.getGroupsFromBrickListUrl(url);
				
				if(paramsList != null && paramsList.get(3).equals("tag")) {
					
					try {
						// Tags come percent-encoded in the URL, e.g. "a%20b" is returned as "a b";
						// if decoding fails the activity still finishes, but with no tag.
						String tag = URLDecoder.decode(paramsList.get(4), "UTF-8");
						
						Intent intent = new Intent();
						intent.putExtra("OPEN_BRICK_LIST_TAG", tag);
						setResult(Activity.RESULT_OK, intent);
					} catch (UnsupportedEncodingException e) {
						setResult(Activity.RESULT_OK);
					}
					
					finish();
					
					result = true;
					
				} else {
					
					// A negative id means the URL is not a profile URL, so the method returns
					// false and the WebView loads it.
					int userId = UrlUtils.getUserIdFromProfileUrl(url);
					
					if(userId >= 0) {
						
						Intent intent = new Intent();
						intent.putExtra("OPEN_PROFILE", userId);
						setResult(Activity.RESULT_OK, intent);
						finish();
						
						result = true;
					}
				}
			}

			return result;
		}
	}

	private void startExternalWebActivity(String url) {
		
		LogUtils.d(TAG, "startExternalWebActivity() url="+url);
		
		Intent intent = new Intent(this, ExternalWebActivity.class);
		
		intent.putExtra("EXTERNAL_URL", url);
		intent.putExtra("TITLE", getString(R.string.title_activity_external_web));
		
		startActivity(intent);
		overridePendingTransition(R.animator.slide_in_from_right_300, R.animator.hold_300);
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		
		LogUtils.d(TAG, "onActivityResult()");
		LogUtils.d(TAG, "    requestCode="+requestCode);
		LogUtils.d(TAG, "    resultCode="+Utils.getActivityResultCodeString(resultCode));
		
		// Only REQUEST_CODE_BRICK_FORM with RESULT_OK reloads the page. All other codes go to the
		// base class.
		if(requestCode == REQUEST_CODE_BRICK_FORM) {
			
			if(resultCode == RESULT_OK) {
				reloadScreen();
			}
			
		} else {
			super.onActivityResult(requestCode, resultCode, resultData);
		}
	}
	
	@Override
	protected void reloadScreen() {
		
		// Reloads the current post by index only; any anchor from the earlier URL is not
		// reapplied.
		loadUrlWithExtraHeaders(getCurrentBrickDetailUrl());
	}
}
