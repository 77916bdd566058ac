package com.ralrirex.app.qbrick;

/**
 * The activity that runs the login (LoginProvider) tells the screens waiting for it
 * (LoginListener) when the user has logged in.
 */
public interface LoginInterface {
    interface LoginListener {
        void loginSuccess();
    }

    interface LoginProvider {
        void addLoginListener(LoginListener listener);

        void removeLoginListener(LoginListener listener);
    }
}
