/*
 * Pairs a response code with a message; only IabHelper.OK, 0, counts as success, and toString
 * gives e.g. "Consume (0)".
 */
package de.valrivo.cordova.plugins.inAppPurchasements.Google.util;

public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return message + " (" + response + ")";
	}
}
