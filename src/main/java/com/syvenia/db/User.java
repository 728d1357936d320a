/*
 * Holds one profile as loaded by UserDao, which overwrites every field from the row, so the
 * defaults only last until a stored user is read.
 */
package com.syvenia.db;

/**
 * One userInfo row: the signed-in user's own profile. A fresh User has an empty id, gender 0 and
 * country, speak and learn "0", the same defaults as Friend, so its callers can test them before
 * a stored user replaces it.
 */
public class User {
	private String userId = "";
	private String displayName;
	/**
	 * Integer, so setGender(null) is accepted; getGender then returns null, and unboxing it
	 * throws.
	 */
	private Integer gender = 0;
	private String describe;
	/**
	 * Country, speak and learn hold numbers as text, matched against the list positions of Country
	 * and Speak entries.
	 */
	private String country = "0";
	private String speak = "0";
	private String learn = "0";

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Integer getGender() {
		return gender;
	}

	public void setGender(Integer gender) {
		this.gender = gender;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getSpeak() {
		return speak;
	}

	public void setSpeak(String speak) {
		this.speak = speak;
	}

	public String getLearn() {
		return learn;
	}

	public void setLearn(String learn) {
		this.learn = learn;
	}
}
