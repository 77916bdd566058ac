package com.ralrirex.app.qbrick.model;

public class SignupUser {
	private UserWithName user;
	
	/**
	 * Wraps all signup fields in one nested UserWithName, keeping the same argument order.
	 */
	public SignupUser(String email, String name, String password, int agree_with_terms) {
		user = new UserWithName(email, name, password, agree_with_terms);
	}

	/**
	 * @return the user
	 */
	public UserWithName getUser() {
		return user;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(UserWithName user) {
		this.user = user;
	}
}
