package com.ralrirex.app.qbrick;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.kakao.Session;
import com.ralrirex.app.qbrick.model.LoginUser;
import com.ralrirex.app.qbrick.model.SignupUser;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Logs the user in with e-mail and password, Kakao or Facebook, or signs a new user up. It
 * finishes with RESULT_OK once the server has handed a session.
 */
public class LoginActivity extends QbrickBaseActivity implements View.OnClickListener {
    private static final String TAG = "LoginActivity";

    @Inject QbrickSettings qbrickSettings;

    private EditText loginEmail;
    private EditText loginPassword;
    private EditText signupName;
    private EditText signupEmail;
    private EditText signupPassword;
    private CheckBox agreeCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        getApp().inject(this);
        setContentView(R.layout.activity_login);

        loginEmail = (EditText) findViewById(R.id.login_email);
        loginPassword = (EditText) findViewById(R.id.login_password);
        signupName = (EditText) findViewById(R.id.signup_name);
        signupEmail = (EditText) findViewById(R.id.signup_email);
        signupPassword = (EditText) findViewById(R.id.signup_password);
        agreeCheckBox = (CheckBox) findViewById(R.id.signup_agree_checkbox);

        findViewById(R.id.login_button).setOnClickListener(this);
        findViewById(R.id.signup_button).setOnClickListener(this);
        findViewById(R.id.terms_link).setOnClickListener(this);
        findViewById(R.id.kakao_login_button).setOnClickListener(this);
        findViewById(R.id.facebook_login_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
                getRestService().login(
                        new LoginUser(loginEmail.getText().toString(), loginPassword.getText().toString()),
                        new LoginCallback(QbrickSettings.PREF_VALUE_LOGIN_TYPE_NORMAL, R.string.message_login_failure));
                break;
            case R.id.signup_button:
                getRestService().signup(
                        new SignupUser(signupEmail.getText().toString(), signupName.getText().toString(),
                                signupPassword.getText().toString(), agreeCheckBox.isChecked() ? 1 : 0),
                        new LoginCallback(QbrickSettings.PREF_VALUE_LOGIN_TYPE_NORMAL, R.string.message_signup_failure));
                break;
            case R.id.terms_link:
                AgreeWithTermsWebViewDialog.newInstance(qbrickSettings)
                        .show(getSupportFragmentManager(), "terms");
                break;
            case R.id.kakao_login_button:
                Session.getCurrentSession().open(this, new Session.OpenCallback() {
                    @Override
                    public void onSessionOpened(String accessToken) {
                        getRestService().loginKakao(accessToken, new LoginCallback(
                                QbrickSettings.PREF_VALUE_LOGIN_TYPE_KAKAO, R.string.message_login_failure));
                    }
                });
                break;
            case R.id.facebook_login_button:
                LoginManager.getInstance().logIn(this, new LoginManager.Callback() {
                    @Override
                    public void onSuccess(String accessToken) {
                        getRestService().loginFacebook(accessToken, new LoginCallback(
                                QbrickSettings.PREF_VALUE_LOGIN_TYPE_FACEBOOK, R.string.message_login_failure));
                    }
                });
                break;
        }
    }

    /**
     * Called by AgreeWithTermsWebViewDialog's buttons.
     */
    public void setCheckBoxState(boolean checked) {
        agreeCheckBox.setChecked(checked);
    }

    /**
     * Keeps the session cookie and records the login type; a failure leaves the user here with
     * a message.
     */
    private class LoginCallback implements Callback<Response> {
        private final int loginType;
        private final int failureMessageId;

        LoginCallback(int loginType, int failureMessageId) {
            this.loginType = loginType;
            this.failureMessageId = failureMessageId;
        }

        @Override
        public void success(Response dummy, Response response) {
            LogUtils.d(TAG, "login success, type=" + loginType);
            setCookieFromResponse(response);
            if (loginType == QbrickSettings.PREF_VALUE_LOGIN_TYPE_KAKAO) {
                qbrickSettings.loginKakao();
            } else if (loginType == QbrickSettings.PREF_VALUE_LOGIN_TYPE_FACEBOOK) {
                qbrickSettings.loginFacebook();
            } else {
                qbrickSettings.loginNormal();
            }
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void failure(RetrofitError error) {
            LogUtils.w(TAG, "login failed: " + error);
            showShortToastMsg(failureMessageId);
        }
    }
}
