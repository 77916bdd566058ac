/*
 * Holds an e-mail, a name, a password and an int terms-agreement value, all set once by the
 * constructor and never read back here.
 */
package com.ralrirex.app.qbrick.model;

public class UserWithName {
	private String email;
	private String name;
	private String password;
	private int agree_with_terms;

	public UserWithName(String email, String name, String password, int agree_with_terms) {
		this.email = email;
		this.name = name;
		this.password = password;
		this.agree_with_terms = agree_with_terms;
	}
}
