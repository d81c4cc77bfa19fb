/*
 * A checked IOException subtype that only passes its message on to IOException.
 */
package com.minedor.susugo.encoder;

import java.io.IOException;

public class CEFormatException extends IOException {

	public CEFormatException(String message) {
		super(message);
		
	}
	
}
