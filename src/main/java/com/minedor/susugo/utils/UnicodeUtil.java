/*
 * Its one method hands back its argument; resetSessionIDinURL passes session ids through it.
 */
package com.minedor.susugo.utils;

/**
 * 目前不做转码，原样返回
 * @ClassName UnicodeUtil
 */
public class UnicodeUtil {
	public static String toUnicode(String s) {
		return s;
	}
	
}
