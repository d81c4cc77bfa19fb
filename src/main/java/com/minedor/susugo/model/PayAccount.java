/*
 * Payment account record for a user in which every field is a String; toString prints all six
 * fields, usraccno among them, as name=value pairs.
 */
package com.minedor.susugo.model;

public class PayAccount {

	public String userid;
	public String usraccid;
	public String usraccno;//account number; 		
	public String usracctype;//account type;
 	public String usrstatus;
	public String usraccname;

	@Override
	public String toString() {
		return "PayAccount [userid=" + userid + ", usraccid=" + usraccid
				+ ", usraccno=" + usraccno + ", usracctype=" + usracctype
				+ ", usrstatus=" + usrstatus + ", usraccname=" + usraccname
				+ "]";
	}
	
}
