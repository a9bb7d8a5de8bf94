/*
 * Checked exception carrying only a message, with no cause constructor.
 */
package com.allavan.access.client.exception;

public class UserAuthorityException extends Exception {
	
	private static final long serialVersionUID = 0l;

	public UserAuthorityException(String message){
		super(message);
	}
	
}
