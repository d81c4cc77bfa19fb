/*
 * Builds request URLs and validates form input. The POST form embeds the JSON text after "?json="
 * so it can be split out later. Every validator returns false on null. All of them trim before
 * checking except checkPwd, which counts spaces.
 */
package com.minedor.susugo.utils;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 接口地址拼接和输入校验。
 * Not android.webkit.URLUtil: same simple name, different members.
 */
public class URLUtil {

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	// 大陆手机号：1 + [3-9] + 9位数字
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
	// 邮编：6位数字
	private static final Pattern POSTCODE = Pattern.compile("^\\d{6}$");

	private static final int PWD_MIN = 6;
	private static final int PWD_MAX = 16;
	private static final int ADDR_NAME_MAX = 20;

	/**
	 * POST 地址：url?json={...}。NetworkUtil 在 "?json=" 处拆分，后面部分作为表单字段 json 发送。
	 */
	public static String createURL(String url, JSONObject json) {
		// The JSON text is appended raw, not URL-encoded. For example, {"a":1} gives
		// url?json={"a":1}.
		return url + "?json=" + json.toString();
	}

	/**
	 * GET 地址：基础地址后直接跟参数，例如 .../retrieve/ + 邮箱。
	 */
	public static String createURL(String base, String param) {
		return base + param;
	}

	public static boolean checkEmail(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/**
	 * 密码 6-16 位
	 */
	public static boolean checkPwd(String pwd) {
		// Length counts chars, spaces included. "secret1" (7) passes and "12345" (5) fails.
		return pwd != null && pwd.length() >= PWD_MIN && pwd.length() <= PWD_MAX;
	}

	public static boolean checkPhoneNumber(String phone) {
		return phone != null && PHONE.matcher(phone.trim()).matches();
	}

	public static boolean checkPostcode(String postcode) {
		return postcode != null && POSTCODE.matcher(postcode.trim()).matches();
	}

	/**
	 * 收货人姓名：不能为空白，最多 20 个字符
	 */
	public static boolean checkAddrName(String name) {
		if (name == null) {
			return false;
		}
		String n = name.trim();
		// A name of whitespace only trims to length 0 and fails.
		return n.length() > 0 && n.length() <= ADDR_NAME_MAX;
	}
}
