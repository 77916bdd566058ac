package com.ralrirex.app.qbrick;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the page's JavaScript alerts and confirms as dialogs. A confirm accepted by the user is
 * recorded in the ConfirmResult handed in, so the activity can act on it later.
 */
public class QbrickWebChromeClient extends WebChromeClient {
    private static final String TAG = "QbrickWebChromeClient";

    public static class ConfirmResult {
        public boolean confirmed = false;
    }

    private final Context context;
    private final ConfirmResult confirmResult;

    public QbrickWebChromeClient(Context context) {
        this(context, null);
    }

    public QbrickWebChromeClient(Context context, ConfirmResult confirmResult) {
        this.context = context;
        this.confirmResult = confirmResult;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        LogUtils.d(TAG, "onJsAlert(): " + message);
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        LogUtils.d(TAG, "onJsConfirm(): " + message);
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (confirmResult != null) {
                            confirmResult.confirmed = true;
                        }
                        result.confirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                })
                .show();
        return true;
    }
}
