/*
 * A checked IOException subtype with no message, built only through its no-argument constructor.
 */
package com.minedor.susugo.encoder;

import java.io.IOException;

public class CEStreamExhausted extends IOException{
	
	public CEStreamExhausted(){
		super();
	}

}
