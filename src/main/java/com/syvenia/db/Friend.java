/*
 * Serializable value object for one contact: the ten columns of the friend table plus distance and
 * locationLastUploadTime, which FriendDao neither writes nor reads back. The no-argument
 * constructor leaves the field defaults in place, while the full constructor overwrites every
 * field, nulls included.
 */
package com.syvenia.db;

import java.io.Serializable;

public class Friend implements Serializable {
	/**
	 * Prints all twelve fields by name.
	 */
	@Override
	public String toString() {
		return "Friend [friendUserId=" + friendUserId + ", friendType="
				+ friendType + ", friendDisplayName=" + friendDisplayName
				+ ", headImage=" + headImage + ", gender=" + gender + ", age="
				+ age + ", describe=" + describe + ", country=" + country
				+ ", speak=" + speak + ", learn=" + learn + ", distance="
				+ distance + ", locationLastUploadTime="
				+ locationLastUploadTime + "]";
	}
	/**
	 * Primary key of the friend table; every FriendDao lookup by id, update and delete matches on
	 * it.
	 */
	private String friendUserId;
	/**
	 * Stored in the friendUserType column; the values Constants uses are FriendType 0,
	 * StrangerType 1 and BlockType 2.
	 */
	private Integer friendType;
	private String friendDisplayName;
	private String headImage;
	private Integer gender = 0;
	private Integer age;
	private String describe;
	/**
	 * These three default to the string "0" rather than null when the no-argument constructor is
	 * used.
	 */
	private String country = "0";
	private String speak = "0";
	private String learn = "0";
	
	/**
	 * Held only in memory; FriendDao always builds Friend objects with 0.0 here.
	 */
	private Double distance = 0.0 ;
	public Friend() {
	}
	/**
	 * Declared after the constructor but still set to "" before any constructor body runs, as all
	 * field initialisers are.
	 */
	private String locationLastUploadTime = "";
	
	/**
	 * Assigns every argument as given, so passing null replaces the defaults above.
	 */
	public Friend(String friendUserId, Integer friendType,
			String friendDisplayName, String headImage, Integer gender,
			Integer age, String describe, String country, String speak,
			String learn, Double distance, String locationLastUploadTime) {
		this.friendUserId = friendUserId;
		this.friendType = friendType;
		this.friendDisplayName = friendDisplayName;
		this.headImage = headImage;
		this.gender = gender;
		this.age = age;
		this.describe = describe;
		this.country = country;
		this.speak = speak;
		this.learn = learn;
		this.distance = distance;
		this.locationLastUploadTime = locationLastUploadTime;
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

	public Double getDistance() {
		return distance;
	}

	public void setDistance(Double distance) {
		this.distance = distance;
	}

	public String getLocationLastUploadTime() {
		return locationLastUploadTime;
	}

	public void setLocationLastUploadTime(String locationLastUploadTime) {
		this.locationLastUploadTime = locationLastUploadTime;
	}

	public String getFriendUserId() {
		return friendUserId;
	}
	public void setFriendUserId(String friendUserId) {
		this.friendUserId = friendUserId;
	}
	public Integer getFriendType() {
		return friendType;
	}
	public void setFriendType(Integer friendType) {
		this.friendType = friendType;
	}
	public String getFriendDisplayName() {
		return friendDisplayName;
	}
	public void setFriendDisplayName(String friendDisplayName) {
		this.friendDisplayName = friendDisplayName;
	}
	public String getHeadImage() {
		return headImage;
	}
	public void setHeadImage(String headImage) {
		this.headImage = headImage;
	}
	public Integer getGender() {
		return gender;
	}
	public void setGender(Integer gender) {
		this.gender = gender;
	}
	public Integer getAge() {
		return age;
	}
	public void setAge(Integer age) {
		this.age = age;
	}
}
