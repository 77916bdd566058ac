/*
 * Shows the terms-of-service page and the privacy-policy page together in one alert dialog, in two
 * JavaScript-enabled WebViews that load their URLs with the application's extra request headers.
 * Tapping the positive or negative button passes true or false to the hosting login activity's
 * checkbox setter.
 */
package com.ralrirex.app.qbrick;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;

import com.google.common.base.Preconditions;

import java.util.Map;

public class AgreeWithTermsWebViewDialog extends DialogFragment {

	/**
	 * Set only by newInstance, so it is lost when the system recreates the fragment;
	 * onCreateDialog then reads it from the application.
	 */
	private QbrickSettings qbrickSettings;
	
	/**
	 * Settings are assigned to the field directly, not put in an arguments Bundle, so they do not
	 * survive recreation.
	 */
	public static AgreeWithTermsWebViewDialog newInstance(QbrickSettings qbrickSettings) {
		AgreeWithTermsWebViewDialog dialog = new AgreeWithTermsWebViewDialog();
		
		dialog.qbrickSettings = qbrickSettings;
		
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Settings are set by newInstance. A dialog the system rebuilds, after a rotation for
		// example, takes the application's settings, because both URLs come from them.
		if (qbrickSettings == null) {
			qbrickSettings = getApp().qbrickSettings;
		}
		// Throws NullPointerException if neither newInstance nor the application supplied
		// settings.
		Preconditions.checkNotNull(qbrickSettings);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		View layout = getActivity().getLayoutInflater().inflate(
			R.layout.dialog_webview, null);
		
		WebView termsWebView = (WebView) layout.findViewById(R.id.agree_webview1);
		WebView privacyWebView = (WebView) layout.findViewById(R.id.agree_webview2);
		
		// The same header map goes with both requests, so both pages are fetched under the same
		// headers the app's other WebView loads use.
		Map<String, String> extraHeaders = getApp().getExtraHeaders();

		termsWebView.getSettings().setJavaScriptEnabled(true);
		termsWebView.loadUrl(qbrickSettings.getTangoTermsUrl(), extraHeaders);

		privacyWebView.getSettings().setJavaScriptEnabled(true);
		privacyWebView.loadUrl(qbrickSettings.getTangoPrivacyUrl(), extraHeaders);
		
		builder.setView(layout).
			setPositiveButton(R.string.dialog_postive_button_title, new DialogInterface.OnClickListener() {
	            // Casts the host activity to LoginActivity, so the dialog must only be shown from
	            // that activity or a ClassCastException follows; accepting ticks the terms
	            // checkbox.
	            @Override
				public void onClick(DialogInterface dialog, int id) {
	            	((LoginActivity) getActivity()).setCheckBoxState(true);
	            }
	        }).
	        setNegativeButton(R.string.dialog_negative_button_title, new DialogInterface.OnClickListener() {
	            // Declining clears the checkbox, so reopening the dialog and declining undoes an
	            // earlier acceptance.
	            @Override
				public void onClick(DialogInterface dialog, int id) {
	            	((LoginActivity) getActivity()).setCheckBoxState(false);
	            }
	        });
		
		builder.setTitle(getString(R.string.title_dialog_terms_and_policy));
		
		return builder.create();
	}


    /**
     * Valid only while the fragment is attached, because getActivity() returns null otherwise.
     */
    protected QbrickApplication getApp() {
        return (QbrickApplication) getActivity().getApplication();
    }

}
