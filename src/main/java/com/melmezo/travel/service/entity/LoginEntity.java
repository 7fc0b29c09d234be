/*
 * Pairs a session id string with a UserEntity; UserDAO.setLogin reads both.
 */
package com.melmezo.travel.service.entity;

public class LoginEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;

	private String sessionId = "";
	/**
	 * Null until setUser is called, and setLogin reads it without a check.
	 */
	private UserEntity user;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public UserEntity getUser() {
		return user;
	}

	public void setUser(UserEntity user) {
		this.user = user;
	}
}
