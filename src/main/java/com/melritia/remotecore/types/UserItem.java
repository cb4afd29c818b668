/*
 * User profile: first and last name, age, country, language and gender.
 */
package com.melritia.remotecore.types;

public class UserItem extends PlayerItem {
	public String m_firstName;
	public String m_lastName;
	public int m_age;
	public String m_country;
	public String m_language;
	public String m_gender;
}
