/*
 * User found by a search, with id, avatar, nickname and the attuseridbynum and attuseridnum
 * Strings.
 */
package com.minedor.susugo.model;

public class SearchedUser {
	public String userid; 
	public String userhead;
	public String usernickname;
	public String attuseridbynum;
	public String attuseridnum;
}
