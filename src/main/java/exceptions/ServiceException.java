/*
 * Unchecked exception carrying an account id plus HTTP status 500, reason code 901 and a fixed
 * description, exposed through getters that subclasses override to report their own values.
 */
package exceptions;

public class ServiceException extends RuntimeException {

	private final int HTTP_STATUS = 500;
	private final int reasonCode = 901;
	private final String description = "Service exception";
	private final String accountId;

	public ServiceException(String message, String accountId) {
		super(message);
		this.accountId = accountId;
	}

	public ServiceException(String message, Throwable t, String accountId) {
		super(message, t);
		this.accountId = accountId;
	}

	public int getDefaultHttpStatusCode() {
		return HTTP_STATUS;
	}

	public int getReasonCode() {
		return reasonCode;
	}

	public String getDescription() {
		return description;
	}

	public String getAccountId() {
		return accountId;
	}
}
