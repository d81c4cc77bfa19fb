/*
 * String constants for social login and sharing: help texts for the Tencent open SDK, the two
 * descriptors used to fetch Umeng controllers, and a sample social title, text, image and link.
 */
package com.minedor.susugo.third_login.umeng;

public class Constants {
	private static final String TIPS = "请移步官方网站";
	private static final String END_TIPS = ", 查看相关说明。";
	private static final String TENCENT_OPEN_URL = TIPS + "http://wiki.connect.qq.com/android_sdk使用说明" + END_TIPS;
	public static final String PERMISSION_URL = TIPS + "http://wiki.connect.qq.com/openapi权限申请" + END_TIPS;
	
	/**
	 * ThirdPartyLoginManager fetches its controller with DESCRIPTOR and ThirdPartyShare with
	 * SHARE_DESCRIPTOR.
	 */
	public static final String DESCRIPTOR = "com.umeng.login"; // 用户登陆的descriptor

	public static final String SHARE_DESCRIPTOR = "com.umeng.share"; // 用户转发的descriptor
	
	public static final String SOCIAL_TITLE = "友盟社会化组件帮助应用快速整合分享功能";
	public static final String SOCIAL_CONTENT = "友盟社会化组件（SDK）让移动应用快速整合社交分享功能，"
			+ "我们简化了社交平台的接入，为开发者提供坚实的基础服务："
			+ "（一）支持各大主流社交平台，"
			+ "（二）支持图片、文字、gif动图、音频、视频；"
			+ "@好友，关注官方微博等功能"
			+ "（三）提供详尽的后台用户社交行为分析。"
			+ "http://www.umeng.com/social";
	public static final String SOCIAL_IMAGE = "http://www.umeng.com/images/pic/banner_module_social.png";
	public static final String SOCIAL_LINK = "http://www.umeng.com/social";
}
