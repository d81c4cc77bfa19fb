/*
 * Purchase order record that extends Product with buyer, quantity, price, delivery, logistics and
 * evaluation fields. Its fields are package-private behind plain getters and setters, so code in
 * the same package can also read or write them directly. It is Serializable through Product, and
 * toString prints its own fields before appending Product's output.
 */
package com.minedor.susugo.model;

/*
 * 购买单
 */
public class Order extends Product {
	/**
	 * Deserialization rejects a stream whose id differs from this one, so changing the value makes
	 * Orders serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Fields initialized to null here start out the same way as the uninitialized ones further
	 * down, because Java defaults reference fields to null.
	 */
	String predetailid = null;// 购买单ID。
	String usersid = null;// 购买人。
	String processingstate = null;// 订单状态。
	String completionstatus = null;// 入库状态。
	/**
	 * Primitive int, so an order that was never given a quantity reports 0 rather than null.
	 */
	int predetailqty;// 购买数量。
	String predetailtype = null;// 购买类型
	String predetailaddress = null;// 购买地址
	String predetaillogistics = null;// 物流公司
	String predetailexpressno = null;// 物流单号
	/**
	 * The total is stored as a float, which keeps about seven significant digits; 0.1f, for
	 * example, is held only approximately.
	 */
	float predetailprice;// 购买总金额(人民币)
	String sellersnickname = null;// 销售人呢称
	String predetaildata = null;// 购买时间
	String predetailnote;// 购买备注
	/**
	 * userphone, username, postcode and isevaluation have no initializer and start as null until
	 * their setters are called.
	 */
	String userphone;
	String username;
	String postcode;
	String isevaluation;
	/**
	 * Kept as a String, unlike the int predetailqty, so callers must parse it before doing
	 * arithmetic.
	 */
	String flowerqty;//花朵数目


	

	public String getFlowerqty() {
		return flowerqty;
	}

	public void setFlowerqty(String flowerqty) {
		this.flowerqty = flowerqty;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public String getIsevaluation() {
		return isevaluation;
	}

	public void setIsevaluation(String isevaluation) {
		this.isevaluation = isevaluation;
	}

	public String getUserphone() {
		return userphone;
	}

	public void setUserphone(String userphone) {
		this.userphone = userphone;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPredetailnote() {
		return predetailnote;
	}

	public void setPredetailnote(String predetailnote) {
		this.predetailnote = predetailnote;
	}

	public String getPredetailid() {
		return predetailid;
	}

	public void setPredetailid(String predetailid) {
		this.predetailid = predetailid;
	}

	public String getUsersid() {
		return usersid;
	}

	public void setUsersid(String usersid) {
		this.usersid = usersid;
	}

	public String getProcessingstate() {
		return processingstate;
	}

	public void setProcessingstate(String processingstate) {
		this.processingstate = processingstate;
	}

	public String getCompletionstatus() {
		return completionstatus;
	}

	public void setCompletionstatus(String completionstatus) {
		this.completionstatus = completionstatus;
	}

	public int getPredetailqty() {
		return predetailqty;
	}

	public void setPredetailqty(int predetailqty) {
		this.predetailqty = predetailqty;
	}

	public String getPredetailtype() {
		return predetailtype;
	}

	public void setPredetailtype(String predetailtype) {
		this.predetailtype = predetailtype;
	}

	public String getPredetailaddress() {
		return predetailaddress;
	}

	public void setPredetailaddress(String predetailaddress) {
		this.predetailaddress = predetailaddress;
	}

	public String getPredetaillogistics() {
		return predetaillogistics;
	}

	public void setPredetaillogistics(String predetaillogistics) {
		this.predetaillogistics = predetaillogistics;
	}

	public String getPredetailexpressno() {
		return predetailexpressno;
	}

	public void setPredetailexpressno(String predetailexpressno) {
		this.predetailexpressno = predetailexpressno;
	}

	public float getPredetailprice() {
		return predetailprice;
	}

	public void setPredetailprice(float predetailprice) {
		this.predetailprice = predetailprice;
	}

	public String getSellersnickname() {
		return sellersnickname;
	}

	public void setSellersnickname(String sellersnickname) {
		this.sellersnickname = sellersnickname;
	}

	public String getPredetaildata() {
		return predetaildata;
	}

	public void setPredetaildata(String predetaildata) {
		this.predetaildata = predetaildata;
	}

	@Override
	public String toString() {
		// The output is this class's bracketed fields followed at once by Product's, for example
		// "Order [predetailid=7, ...]Product [preorderid=3, ...]", with no separator; null fields
		// print as "null".
		return "Order [predetailid=" + predetailid + ", usersid=" + usersid
				+ ", processingstate=" + processingstate
				+ ", completionstatus=" + completionstatus + ", predetailqty="
				+ predetailqty + ", predetailtype=" + predetailtype
				+ ", predetailaddress=" + predetailaddress
				+ ", predetaillogistics=" + predetaillogistics
				+ ", predetailexpressno=" + predetailexpressno
				+ ", predetailprice=" + predetailprice + ", sellersnickname="
				+ sellersnickname + ", predetaildata=" + predetaildata
				+ ", userphone=" + userphone + ", username=" + username
				+ ", predetailnote=" + predetailnote + ", isevaluation="+isevaluation+", postcode="+postcode+", flowerqty="+flowerqty+"]" + super.toString();
	}

}
