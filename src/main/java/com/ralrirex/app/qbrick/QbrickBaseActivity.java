/*
 * Base activity that locks the screen to portrait, reports every lifecycle step and screen view to
 * QbrickApplication's analytics methods, and gives subclasses toast helpers and REST access
 * through the application. It launches settings, the brick form and an image picker, each with its
 * own request code, and onActivityResult routes the picker results into two upload paths. Post
 * images go through uploadPostImage and the overridable hooks callPreImageUpload,
 * callPostImageUpload and callFailImageUpload. Avatar images go through updateProfileImage and
 * report success, failure or cancel to whatever getWebViewFragment returns. The imageIndex field
 * is shared state: it is set when the picker starts and read back when its result arrives.
 */
package com.ralrirex.app.qbrick;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrirex.app.qbrick.model.Image;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class QbrickBaseActivity extends AppCompatActivity {
    private static final String TAG = "QbrickBaseActivity";

    /**
     * Request codes tell results apart in onActivityResult; any code not matched there is passed
     * to the superclass.
     */
    public static final int REQUEST_CODE_SETTINGS = 111;
    public static final int REQUEST_CODE_BRICK_FORM = 112;
    public static final int REQUEST_CODE_IMAGE = 271;
    public static final int REQUEST_CODE_IMAGE_AVATAR = 272;
    private TextView toolbarTitle;
    /**
     * Slot index of the pending post-image pick, kept here because the picker's result intent does
     * not carry it; a second pick started before the first returns overwrites it.
     */
    private int imageIndex;

    /**
     * Casts the application context, so the manifest's application class must be QbrickApplication
     * or this throws ClassCastException.
     */
    protected QbrickApplication getApp() {
        return (QbrickApplication) getApplicationContext();
    }

    public void showShortToastMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showShortToastMsg(int resId) {
        showShortToastMsg(getString(resId));
    }

    public void showLongToastMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    public void showLongToastMsg(int resId) {
        showLongToastMsg(getString(resId));
    }

    public QbrickRestApi getRestService() {
        return getApp().getRestService();
    }

    public boolean setCookieFromResponse(Response response) {
        return getApp().setCookieFromResponse(response);
    }

    /**
     * Returns null by default, so avatar upload outcomes are only logged unless a subclass
     * supplies its fragment.
     */
    protected WebViewFragment getWebViewFragment() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The class's simple name is the event label, so each subclass reports under its own name.
        getApp().sendAndroidEvent("Lifecycle", "onCreate", getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        // Teardown callbacks send their event before calling super, while start-up callbacks send
        // it after.
        getApp().sendAndroidEvent("Lifecycle", "onDestory", getClass().getSimpleName());
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getApp().sendAndroidEvent("Lifecycle", "onStart", getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        getApp().sendAndroidEvent("Lifecycle", "onStop", getClass().getSimpleName());
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getApp().sendAndroidEvent("Lifecycle", "onResume", getClass().getSimpleName());
        // A screen view is sent on every resume, so returning to this activity counts again.
        getApp().sendAndroidScreenView(getClass().getSimpleName());
    }

    @Override
    protected void onPause() {
        getApp().sendAndroidEvent("Lifecycle", "onPause", getClass().getSimpleName());
        super.onPause();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);

        // Stays null until setToolbarTitle is called; until then only the framework title changes.
        if (toolbarTitle != null) {
            toolbarTitle.setText(title);
            toolbarTitle.setTextColor(getResources().getColor(R.color.action_bar_text));
        }
    }

    /**
     * Empty hooks; the avatar upload shows the bar before the request and hides it in both
     * callback outcomes.
     */
    protected void showProgressBar() {
    }

    protected void hideProgressBar() {
    }

    protected void setCloseButtonAsUpIndicator() {
        // The support action bar must already be set up, or the close icon is not applied and only
        // a log is written.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.btn_close);
        } else {
            LogUtils.wtf(TAG, "Cannot setCloseButtonAsUpIndicator since getSupportActionBar returns null!!!");
        }
    }

    protected void startSettingsActivity() {
        LogUtils.d(TAG, "startSettingsActivity()");
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SETTINGS);
    }

    protected void startBrickFormWebActivity() {
        // Passes -1 as the parent id when there is none.
        startBrickFormWebActivity(-1);
    }

    protected void startBrickFormWebActivity(int parentId) {
        LogUtils.d(TAG, "startBrickFormWebActivity()");
        Intent intent = new Intent(this, BrickFormWebActivity.class);
        intent.putExtra("PARENT_ID", parentId);
        startActivityForResult(intent, REQUEST_CODE_BRICK_FORM);
        // The new screen slides in from the bottom while this one holds in place, both over 300 ms
        // per the resource names.
        overridePendingTransition(R.animator.slide_in_from_bottom_300, R.animator.hold_300);
    }

    public void startImageChooseActivity(int requestCode, int imageIdx) {
        LogUtils.d(TAG, "startImageChooseActivity()");
        // Stored before launching so onActivityResult knows which slot the picked image belongs
        // to.
        this.imageIndex = imageIdx;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d(TAG, "onActivityResult(): requestCode=" + requestCode
                + ", resultCode=" + Utils.getActivityResultCodeString(resultCode));
        switch (requestCode) {
            case REQUEST_CODE_SETTINGS:
                break;
            case REQUEST_CODE_IMAGE:
                if (resultCode == RESULT_OK) {
                    LogUtils.d(TAG, "REQUEST_CODE_IMAGE -> RESULT_OK");
                    // On an OK result with null data only a log is written; no pre or fail hook
                    // runs.
                    if (data == null) {
                        LogUtils.d(TAG, "But, null returned");
                    } else {
                        Uri fileUri = data.getData();
                        showShortToastMsg(getString(R.string.message_upload_image_start));
                        LogUtils.d(TAG, "starts to upload image idx=" + imageIndex);
                        // The pre-upload hook runs before the file is built and the request is
                        // sent.
                        callPreImageUpload(imageIndex);
                        TypedFile imageData = FileUtils.createRetrofitTypedFile(this, fileUri);
                        // The callback receives imageIndex by value at this moment, so a later
                        // pick that changes the field does not change which slot this result
                        // reports to.
                        getRestService().uploadPostImage(imageData, new UploadImageCallback(imageIndex));
                    }
                } else {
                    LogUtils.d(TAG, "REQUEST_CODE_IMAGE -> NOT RESULT_OK!");
                    LogUtils.d(TAG, "Image selection cancelled!!");
                }
                break;
            case REQUEST_CODE_IMAGE_AVATAR:
                if (resultCode == RESULT_OK) {
                    LogUtils.d(TAG, "REQUEST_CODE_IMAGE_AVATAR -> RESULT_OK");
                    if (data == null) {
                        LogUtils.d(TAG, "But, null returned");
                    } else {
                        Uri fileUri = data.getData();
                        showShortToastMsg(getString(R.string.message_upload_image_start));
                        // Shown here and hidden by UploadAvatarImageCallback in both success and
                        // failure.
                        showProgressBar();
                        TypedFile imageData = FileUtils.createRetrofitTypedFile(this, fileUri);

                        getRestService().updateProfileImage(
                                "upload",
                                imageData,
                                new UploadAvatarImageCallback());
                        // This break is reached only once the request is sent, so it skips the
                        // cancel notification; cancelled picks and null data fall through to
                        // onCancelUploadAvatarImage below.
                        break;
                    }
                } else {
                    LogUtils.d(TAG, "REQUEST_CODE_IMAGE_AVATAR -> NOT RESULT_OK!");
                    LogUtils.d(TAG, "Image selection cancelled!!");
                }
                onCancelUploadAvatarImage();
                break;
            default:
                // Results this class does not own go to the framework so fragments and other
                // handlers still get them.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Forwards the upload outcome to the web view fragment; with no fragment it only logs.
     */
    protected void onSuccessUploadAvatarImage() {
        WebViewFragment webViewFragment = getWebViewFragment();
        if (webViewFragment == null) {
            LogUtils.wtf(TAG, "onSucceedToUploadAvatarImage(): WebViewFragment is null!!!!");
        } else {
            webViewFragment.onSuccessUploadAvatarImage();
        }
    }

    protected void onFailureUploadAvatarImage() {
        WebViewFragment webViewFragment = getWebViewFragment();
        if (webViewFragment == null) {
            LogUtils.wtf(TAG, "onFailToUploadAvatarImage(): WebViewFragment is null!!!!");
        } else {
            webViewFragment.onFailureUploadAvatarImage();
        }
    }

    protected void onCancelUploadAvatarImage() {
        WebViewFragment webViewFragment = getWebViewFragment();
        if (webViewFragment == null) {
            LogUtils.wtf(TAG, "onCancelUploadAvatarImage(): WebViewFragment is null!!!!");
        } else {
            webViewFragment.onCancelUploadAvatarImage();
        }
    }

    /**
     * Empty default hooks for post-image uploads, keyed by the slot index passed to
     * startImageChooseActivity.
     */
    protected void callPreImageUpload(int imageIdx) {
    }

    protected void callPostImageUpload(Image image, int imageIdx) {
    }

    protected void callFailImageUpload(int imageIdx) {
    }

    protected void setToolbarTitle(TextView textView) {
        // Once set, every later setTitle call also updates this view and applies the action bar
        // text color.
        toolbarTitle = textView;
    }

    protected void reloadScreen() {
    }

    /**
     * The first success parameter is typed Response too and is ignored; both outcomes hide the
     * progress bar first.
     */
    private class UploadAvatarImageCallback implements Callback<Response> {
        @Override
        public void success(Response dummy, Response response) {
            LogUtils.d(TAG, "UploadAvatarImageCallback.success()");
            hideProgressBar();
            onSuccessUploadAvatarImage();
        }

        @Override
        public void failure(RetrofitError error) {
            LogUtils.wtf(TAG, "UploadAvatarImageCallback.failure()");
            LogUtils.wtf(TAG, "RetrofitError: " + error.toString());
            hideProgressBar();
            onFailureUploadAvatarImage();
        }
    }

    /**
     * Keeps its own copy of the slot index so success and failure report to the slot the upload
     * started for.
     */
    private class UploadImageCallback implements Callback<Image> {
        private int imageIdx;
        public UploadImageCallback(int imageIdx) {
            this.imageIdx = imageIdx;
        }

        @Override
        public void success(Image image, Response response) {
            LogUtils.d(TAG, "UploadImageCallback.success()");
            callPostImageUpload(image, imageIdx);
        }

        @Override
        public void failure(RetrofitError error) {
            LogUtils.wtf(TAG, "UploadPostImageCallback.failure()");
            LogUtils.wtf(TAG, "RetrofitError: " + error.toString());
            callFailImageUpload(imageIdx);
        }
    }

}
