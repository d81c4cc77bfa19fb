/*
 * Declares User_DBHelper, a class with no fields or methods.
 */
package com.minedor.susugo.db;

public class User_DBHelper {
}
