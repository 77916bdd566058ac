package com.ralrirex.app.qbrick.model;

/**
 * Sign-in body; the credentials are nested under "user", as in SignupUser.
 */
public class LoginUser {
	private Credentials user;

	public LoginUser(String email, String password) {
		user = new Credentials(email, password);
	}

	private static class Credentials {
		private String email;
		private String password;

		Credentials(String email, String password) {
			this.email = email;
			this.password = password;
		}
	}
}
