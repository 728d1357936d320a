/*
 * Holds just a country's display name, set by whoever builds the list and read back for showing.
 */
package com.syvenia.db;

/**
 * One entry of the country list XmlService reads from assets; its position in the list is the
 * number a profile stores.
 */
public class Country {
	private String country_name;

	public String getCountry_name() {
		return country_name;
	}

	public void setCountry_name(String country_name) {
		this.country_name = country_name;
	}
}
