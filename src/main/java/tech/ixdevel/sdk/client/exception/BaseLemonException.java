/*
 * Checked exception with a message, raised when connection arguments are rejected.
 */
package tech.ixdevel.sdk.client.exception;

public class BaseLemonException extends Exception{
	public BaseLemonException(String msg) {
		super(msg);
	}
}
