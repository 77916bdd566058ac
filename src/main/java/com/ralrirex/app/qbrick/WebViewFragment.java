/*
 * Fragment that shows one server page in a WebView, chosen by a view type plus either a category
 * or profile index or a search or tag query. The newInstance factories pack these into arguments.
 * onCreate injects settings, reads the arguments or a restored state, and builds a SavedLink for
 * the favorites star. onCreateView configures the WebView and loads the page if the user is
 * already logged in, and loginSuccess handles a later login. The nested WebViewClient and the
 * JavaScript bridge turn post, avatar, login and logout URLs into MainActivity actions, so the
 * host must be a MainActivity for those paths.
 */
package com.ralrirex.app.qbrick;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.ralrirex.app.qbrick.model.SavedLink;

import java.util.Map;

import javax.inject.Inject;

public class WebViewFragment extends QbrickBaseFragment
        implements LoginInterface.LoginListener,
                SearchView.OnQueryTextListener,
                SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "WebViewFragment";

    /**
     * The if-chains in getLoadUrl, buildSavedLink and getViewTypeString compare by equality, so
     * each value must stay distinct; the values are also stored in argument and state bundles.
     */
    public static final int VIEW_TYPE_LIST_ALL = 1;
    public static final int VIEW_TYPE_LIST_EACH = 8;
    public static final int VIEW_TYPE_PROFILE = 9;
    public static final int VIEW_TYPE_FEEDBACK = 10;
    public static final int VIEW_TYPE_NOTIFICATION = 11;
    public static final int VIEW_TYPE_LIST_SEARCH = 74;
    public static final int VIEW_TYPE_LIST_TAG = 75;

    /**
     * Bundle keys shared by the factories, onCreate and onSaveInstanceState.
     */
    private static final String KEY_VIEW_TYPE = "keyViewType";
    private static final String KEY_INDEX = "keyIndex";
    private static final String KEY_QUERY = "keyQuery";
    private static final String KEY_TITLE = "keyTitle";

    /**
     * Set by the inject adapter during getApp().inject in onCreate, and null before that.
     */
    @Inject QbrickSettings qbrickSettings;

    private int viewType;
    /**
     * -1 when unused. For VIEW_TYPE_PROFILE, 0 means the user's own profile and a positive value a
     * profile id. For VIEW_TYPE_LIST_EACH, it is a position in the category list.
     */
    private int index;
    private String query;
    private String title;
    private WebView webView;
    private SwipeRefreshLayout swipeContainer;

    private SearchView searchView = null;
    private SavedLink savedLink = null;
    /**
     * Mirrors whether savedLink is in the starred list. It is set in buildSavedLink, addStar and
     * removeStar, and it picks the star icon in onCreateOptionsMenu.
     */
    private boolean starred = false;

    /**
     * Stores index -1 and a null query without checking viewType. A profile type therefore fails
     * getLoadUrl's index check, and search or tag types fail its query check, when onCreate builds
     * the saved link.
     */
    public static WebViewFragment newInstance(int viewType) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle params = new Bundle();
        params.putInt(KEY_VIEW_TYPE, viewType);
        params.putInt(KEY_INDEX, -1);
        params.putString(KEY_QUERY, null);
        fragment.setArguments(params);
        return fragment;
    }

    public static WebViewFragment newInstance(int viewType, int idx) {
        // Throws IllegalArgumentException for any other type. No query key is stored, so onCreate
        // reads a null query.
        Preconditions.checkArgument((viewType == VIEW_TYPE_LIST_EACH)
                                || (viewType == VIEW_TYPE_PROFILE));
        WebViewFragment fragment = new WebViewFragment();
        Bundle params = new Bundle();
        params.putInt(KEY_VIEW_TYPE, viewType);
        params.putInt(KEY_INDEX, idx);
        fragment.setArguments(params);
        return fragment;
    }

    public static WebViewFragment newInstance(int viewType, String query) {
        // Only the type is checked here; an empty or null query is rejected later by getLoadUrl
        // during onCreate.
        Preconditions.checkArgument((viewType == VIEW_TYPE_LIST_SEARCH)
                || (viewType == VIEW_TYPE_LIST_TAG));
        WebViewFragment fragment = new WebViewFragment();
        Bundle params = new Bundle();
        params.putInt(KEY_VIEW_TYPE, viewType);
        params.putInt(KEY_INDEX, -1);
        params.putString(KEY_QUERY, query);
        fragment.setArguments(params);
        return fragment;
    }

    /**
     * Must be called before onCreate for the title to reach the SavedLink, because buildSavedLink
     * copies it only then.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    private String getTitle() {
        return title;
    }

    /**
     * Reuses getLoadUrl, so every precondition there applies here. The short URL is the full URL
     * minus the server prefix: with prefix P and URL P + "/messages", it is "/messages". When the
     * prefix does not match, the short URL is left unset and only logged. The star state is looked
     * up only for links that can be starred, otherwise starred keeps its previous value.
     */
    private void buildSavedLink() {
        savedLink = new SavedLink();
        savedLink.setTitle(title);

        String url = getLoadUrl();
        savedLink.setFullUrl(url);
        String urlPrefix = qbrickSettings.getServerUrlPrefix();
        if (url.startsWith(urlPrefix)) {
            savedLink.setShortUrl(url.substring(urlPrefix.length()));
        } else {
            LogUtils.wtf(TAG, "buildSavedLink(): Wrong URL Prefix!!! " + url);
        }
        if (viewType == VIEW_TYPE_LIST_ALL) {
            savedLink.setLinkType("LIST_ALL");
        } else if (viewType == VIEW_TYPE_LIST_SEARCH) {
            savedLink.setLinkType("SEARCH");
            savedLink.setQuery(query);
        } else if (viewType == VIEW_TYPE_LIST_TAG) {
            savedLink.setLinkType("TAG");
            savedLink.setQuery(query);
        } else if (viewType == VIEW_TYPE_LIST_EACH) {
            savedLink.setLinkType("CATEGORY");
            savedLink.setIndex(index);
        } else if (viewType == VIEW_TYPE_FEEDBACK) {
            savedLink.setLinkType("FEEDBACK");
        } else if (viewType == VIEW_TYPE_NOTIFICATION) {
            savedLink.setLinkType("NOTIFICATION");
        } else if (viewType == VIEW_TYPE_PROFILE) {
            savedLink.setLinkType("PROFILE");
            savedLink.setIndex(index);
        } else {
            LogUtils.wtf(TAG, "buildSavedLink(): Not Supported Link Type!!! " + getViewTypeString());
            savedLink = null;
            return;
        }
        if (savedLink.canBeStarred()) {
            starred = QbrickScreenManager.getInstance().isStarredScreen(savedLink);
        }
    }

    @Override
    public SavedLink getScreenLink() {
        return savedLink;
    }

    /**
     * On success it updates the flag, swaps the icon, refreshes the drawer and opens it to show
     * the new favorite. On failure it only logs, so the icon and flag stay as they were.
     */
    private void addStar(MenuItem starMenuItem) {
        boolean success = QbrickScreenManager.getInstance().appendStarredScreen(savedLink);
        if (!success) {
            LogUtils.wtf(TAG, "addStar() failed!!!");
        } else {
            Toast.makeText(getActivity(),
                    getString(R.string.message_add_page_to_favorite),
                    Toast.LENGTH_SHORT).show();
            starred = true;
            starMenuItem.setIcon(R.drawable.ic_action_star_on);
            getMainActivity().updateDrawerListView();
            getMainActivity().openDrawer();
        }
    }

    /**
     * Same as addStar but leaves the drawer closed.
     */
    private void removeStar(MenuItem starMenuItem) {
        boolean success = QbrickScreenManager.getInstance().deleteStarredScreen(savedLink);
        if (!success) {
            LogUtils.wtf(TAG, "removeStar() failed!!!");
        } else {
            Toast.makeText(getActivity(),
                    getString(R.string.message_remove_page_from_favorite),
                    Toast.LENGTH_SHORT).show();
            starred = false;
            starMenuItem.setIcon(R.drawable.ic_action_star_off);
            getMainActivity().updateDrawerListView();
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only hosts that provide logins get this fragment registered, and onDetach removes it
        // again from the same host.
        if (activity instanceof LoginInterface.LoginProvider) {
            LoginInterface.LoginProvider loginProvider = (LoginInterface.LoginProvider) activity;
            loginProvider.addLoginListener(this);
        }
    }

    @Override
    public void onDetach() {
        if (getActivity() instanceof LoginInterface.LoginProvider) {
            LoginInterface.LoginProvider loginProvider =
                    (LoginInterface.LoginProvider) getActivity();
            loginProvider.removeLoginListener(this);
        }
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come before buildSavedLink, which reads the server prefix from
        // qbrickSettings; setHasOptionsMenu makes the host call onCreateOptionsMenu.
        getApp().inject(this);
        setHasOptionsMenu(true);
        // A restored state takes precedence over the creation arguments. Both carry the same three
        // keys, so either source yields the same fields; only a restored state carries the title,
        // which setTitle gives a new fragment.
        Bundle bundle = (savedInstanceState == null) ? getArguments() : savedInstanceState;
        if (bundle != null) {
            viewType = bundle.getInt(KEY_VIEW_TYPE);
            index = bundle.getInt(KEY_INDEX);
            query = bundle.getString(KEY_QUERY);
            title = bundle.getString(KEY_TITLE, title);
        }
        // Throws here if the stored type, index or query breaks a precondition in getLoadUrl.
        buildSavedLink();
    }

    /**
     * Saves all four fields so that onCreate can rebuild the same page, title and link after the
     * fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_VIEW_TYPE, viewType);
        outState.putInt(KEY_INDEX, index);
        outState.putString(KEY_QUERY, query);
        outState.putString(KEY_TITLE, title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeContainer.setOnRefreshListener(this);

        webView = (WebView) rootView.findViewById(R.id.webview);
        webView.setWebViewClient(new QbrickFragmentWebViewClient());
        // Page scripts reach the inner bridge as window.TangoAndroid; only its
        // @JavascriptInterface methods are callable.
        webView.addJavascriptInterface(new QbrickWebAppInterface(getActivity()), "TangoAndroid");
        webView.setWebChromeClient(new QbrickWebChromeClient(getActivity()));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The cache setting is read each time the view is created, so a changed preference takes
        // effect on the next view.
        if (qbrickSettings.getPrefUseWebviewCache()) {
            Utils.enableWebViewCache(webView,
                    Utils.getQbrickWebViewCacheDir(getActivity().getApplicationContext()));
        } else {
            Utils.disableWebViewCache(webView);
        }

        // Load only when it's already logged-in.
        // Or, it's future-logged-in when the login process has finished.
        if (qbrickSettings.isLoggedIn()) {
            loadUrl();
        }
        return rootView;
    }

    @Override
    public boolean hasProgressBar() { return true; }

    @Override
    public void onRefresh() {
        reloadUrl();
    }

    @Override
    public void showProgressBar() {
        swipeContainer.setRefreshing(true);
    }

    @Override
    public void hideProgressBar() {
        swipeContainer.setRefreshing(false);
    }

    public void reloadUrl() {
        loadUrl();
    }

    @Override
    public void onPause() {
        // The view may not exist yet; stopping the spinner keeps it from showing again when the
        // fragment resumes.
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(false);
            swipeContainer.destroyDrawingCache();
            swipeContainer.clearAnimation();
        }
        super.onPause();
    }

    private boolean isMyProfilePage() {
        // Index 0 on a profile is the user's own page, loaded as "/profiles/me".
        return (viewType == VIEW_TYPE_PROFILE) && (index == 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean optionsMenuChanged = false;
        if (isMyProfilePage()) {
            inflater.inflate(R.menu.menu_profile, menu);
            optionsMenuChanged = true;
        }
        // A null savedLink or one that cannot be starred gets no star item, so
        // onOptionsItemSelected only sees action_favorite when savedLink is set.
        if ((savedLink != null) && savedLink.canBeStarred()) {
            if (starred) {
                inflater.inflate(R.menu.menu_star_on, menu);
            } else {
                inflater.inflate(R.menu.menu_star_off, menu);
            }
            optionsMenuChanged = true;
        }
        if (optionsMenuChanged) {
            setHasOptionsMenu(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Preconditions.checkNotNull(searchView);
        searchView.clearFocus();
        this.query = query;
        getMainActivity().showBrickListPage("search", query, true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; anything else goes to the superclass.
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.action_favorite:
                if (starred) {
                    removeStar(item);
                } else {
                    addStar(item);
                }
                break;
            case R.id.action_webview_go_back:
                goBack();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    @Override
    public void loginSuccess() {
        LogUtils.d(TAG, "loginSuccess()");
        loadUrl();
    }

    private String getViewTypeString() {
        return (viewType == VIEW_TYPE_LIST_ALL) ? "VIEW_TYPE_LIST_ALL"
                : (viewType == VIEW_TYPE_LIST_EACH) ? "VIEW_TYPE_LIST_EACH"
                : (viewType == VIEW_TYPE_PROFILE) ? "VIEW_TYPE_PROFILE"
                : (viewType == VIEW_TYPE_FEEDBACK) ? "VIEW_TYPE_FEEDBACK"
                : (viewType == VIEW_TYPE_NOTIFICATION) ? "VIEW_TYPE_NOTIFICATION"
                : (viewType == VIEW_TYPE_LIST_SEARCH) ? "VIEW_TYPE_LIST_SEARCH"
                : (viewType == VIEW_TYPE_LIST_TAG) ? "VIEW_TYPE_LIST_TAG"
                : "VIEW_TYPE_UNKNOWN";
    }

    /**
     * Builds the page URL from the server prefix. A tag query "java" gives path /posts with
     * tag=java, and a search query uses q instead. For a profile, index 0 adds "me" and index 7
     * adds 7 after "/profiles/". For a category, the list position is turned into a category id
     * through QbrickCategoryManager. Unknown types throw IllegalStateException from checkState.
     */
    private String getLoadUrl() {
        String url;
        UrlBuilder builder = new UrlBuilder(qbrickSettings.getServerUrlPrefix());
        if (viewType == VIEW_TYPE_LIST_SEARCH) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(query));
            builder.addPath("/posts");
            builder.addParam("q", query);
            url = builder.build();
        } else if (viewType == VIEW_TYPE_LIST_TAG) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(query));
            builder.addPath("/posts");
            builder.addParam("tag", query);
            url = builder.build();
        } else if (viewType == VIEW_TYPE_FEEDBACK) {
            builder.addPath("/feedbacks/new");
            url = builder.build();
        } else if (viewType == VIEW_TYPE_NOTIFICATION) {
            builder.addPath("/messages");
            url = builder.build();
        } else if (viewType == VIEW_TYPE_PROFILE) {
            // Rejects the index -1 that the single-argument factory stores.
            Preconditions.checkState(index >= 0);
            builder.addPath("/profiles/");
            if (index == 0) {
                builder.addPath("me");
            } else {
                builder.addPath(index);
            }
            url = builder.build();
        } else {
            builder.addPath("/posts");
            int categoryId;
            switch (viewType) {
                case VIEW_TYPE_LIST_ALL:
                    builder.addParam("category", "all");
                    break;
                case VIEW_TYPE_LIST_EACH:
                    categoryId = QbrickCategoryManager.getInstance().getCategoryByListIndex(index).getId();
                    builder.addParam("category", categoryId);
                    break;
                default:
                    Preconditions.checkState(false, "Unknown View Type: " + getViewTypeString());
                    return null;
            }
            url = builder.build();
        }
        return url;
    }

    /**
     * Returns false when there is no view yet; clearCache(true) also removes the disk cache files.
     */
    public boolean clearCache() {
        boolean success = true;
        if (webView == null) {
            success = false;
        } else {
            webView.clearCache(true);
        }
        return success;
    }

    /**
     * Returns false when there is no view or no back history, letting the caller handle the back
     * action itself.
     */
    public boolean goBack() {
        boolean success = false;
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
                success = true;
            }
        }
        return success;
    }

    /**
     * Safe to call before onCreateView: it only logs when the WebView does not exist yet.
     */
    private void loadUrl() {
        if (webView == null) {
            LogUtils.d(TAG, getViewTypeString() + " loadUrl(), but webView == null");
        } else {
            String url = getLoadUrl();
            if (url == null) {
                LogUtils.d(TAG, getViewTypeString() + " loadUrl(), but getLoadUrl() == null");
            } else {
                LogUtils.d(TAG, getViewTypeString() + " loadUrl(): " + url);
                loadUrlWithExtraHeaders(url);
            }
        }
    }

    /**
     * Intercepts navigation and resource loads so that certain server URLs trigger app actions
     * instead of loading in the page.
     */
    private class QbrickFragmentWebViewClient extends QbrickWebViewClient {

        private static final String TAG = "QbrickFragWebViewClient";

        public QbrickFragmentWebViewClient() {
            setTag(TAG);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogUtils.d(TAG, "onPageStarted(): " + url);
            showProgressBar();
            // A logout URL is stopped and replaced by the app's own logout flow.
            if (qbrickSettings.isTangoLogoutUrl(url)) {
                view.stopLoading();
                logout();
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            hideProgressBar();
            super.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // A non-negative id means a post detail URL. It opens in its own activity, and this
            // page stops loading.
            int idx = UrlUtils.getIdFromBrickDetailUrl(url);
            if (idx >= 0) {
                String anchor = UrlUtils.getAnchorFromBrickDetailUrl(url);
                LogUtils.d(TAG, "onLoadResource(): Need to open a post page. idx=" + idx + " anchor=" + anchor);
                view.stopLoading();
                openDetailPostPage(idx, anchor);
            } else if (qbrickSettings.isTangoEditAvatarUrl(url)) {
                LogUtils.d(TAG, "Need to change profile image!!");
                view.stopLoading();
                startAvatarImageChange();
            } else {
                // A request ending in /read.json refreshes MainActivity's notification circle and
                // is still passed on to the superclass.
                if (url.endsWith("/read.json")) {
                    updateNotificationCircle();
                }
                super.onLoadResource(view, url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from navigating. That happens for post URLs, opened
            // in their own activity, and for the login URL, which starts the app logout flow.
            boolean hasOverridden = true;
            LogUtils.d(TAG, "shouldOverrideUrlLoading(): " + url);
            int idx = UrlUtils.getIdFromBrickDetailUrl(url);
            if (idx >= 0) {
                String anchor = UrlUtils.getAnchorFromBrickDetailUrl(url);
                LogUtils.d(TAG, "shouldOverrideUrlLoading(): Need to open a post page. idx=" + idx + " anchor=" + anchor);
                view.stopLoading();
                openDetailPostPage(idx, anchor);
            } else if (qbrickSettings.isTangoLoginUrl(url)) {
                LogUtils.d(TAG, "shouldOverrideUrlLoading(): url=" + url);
                logout();
            } else {
                hasOverridden = false;
            }
            return hasOverridden;
        }
    }

    private MainActivity getMainActivity() {
        Activity activity = getActivity();
        // Throws IllegalStateException when the host is not a MainActivity, including when the
        // fragment is detached and getActivity is null.
        Preconditions.checkState(activity instanceof MainActivity);
        return (MainActivity) activity;
    }

    private void openDetailPostPage(int idx, String anchor) {
        MainActivity mainActivity = getMainActivity();
        mainActivity.startBrickDetailWebActivity(idx, anchor, true);
    }

    private void startAvatarImageChange() {
        LogUtils.d(TAG, "startAvatarImageChange()");
        // The request code tells the host that the chosen image is for the avatar.
        getMainActivity().startImageChooseActivity(QbrickBaseActivity.REQUEST_CODE_IMAGE_AVATAR, 0);
    }

    public void onSuccessUploadAvatarImage() {
        showShortToastMsg(getString(R.string.message_upload_image_success));
        // Reloads so the page shows the new avatar.
        reloadUrl();
    }

    public void onFailureUploadAvatarImage() {
        showShortToastMsg(getString(R.string.message_upload_image_failure));
    }

    public void onCancelUploadAvatarImage() {
        showShortToastMsg(getString(R.string.message_upload_image_cancel));
    }

    /**
     * Runs the script in the current page through a javascript: URL; the WebView must exist.
     */
    private void callJavascript(String js) {
        LogUtils.d(TAG, "javascript call: " + js);
        webView.loadUrl("javascript:" + js);
    }

    protected void loadUrlWithExtraHeaders(String url) {
        // Sends the app-wide extra headers with this page request.
        Map<String, String> extraHeadersMap = getApp().getExtraHeaders();
        webView.loadUrl(url, extraHeadersMap);
    }

    private void logout() {
        getMainActivity().startLogout();
    }

    private void updateNotificationCircle() {
        getMainActivity().updateNotificationCircle();
    }

    /**
     * Methods exposed to page JavaScript under the name given in onCreateView.
     */
    private class QbrickWebAppInterface {

        private static final String TAG = "QbrickWebAppInterface";

        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        QbrickWebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Show a toast from the web page
         */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void handleAvatarImageClick() {
            LogUtils.d(TAG, "handleAvatarImageClick()");
            startAvatarImageChange();
        }
    }
}
