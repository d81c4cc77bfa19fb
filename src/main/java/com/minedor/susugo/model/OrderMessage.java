/*
 * Plain holder for the instancemsg* fields of a message, all kept as Strings; the key
 * instancemsgmessage is the word MessageAcceptManager looks for when it marks a body as an order
 * message.
 */
package com.minedor.susugo.model;

public class OrderMessage {

	public String instancemsgfrom;
	public String instancemsgtype;
	public String instancemsgobj;
	public String instancemsgfromnickname;
	public String instancemsgstatus;
	public String instancemsgto;
	public String instancemsgtonickname;
	public String instancemsgid;
	public String instancemsgmessage;
	public String instancemsgimg;
	public String instancemsgdate;
	public String instancemsgop;

}
