/*
 * ServiceException variant reporting status 401, reason code 501 and its own description.
 */
package exceptions;

public class UnauthorizedException extends ServiceException{

	private final int HTTP_STATUS = 401;
	private final int reasonCode = 501;
	private final String description = "Token has been expired";
	
	public UnauthorizedException(String message, String accountId) {
	    super(message,accountId);
	}
	
	public UnauthorizedException(String message, Exception e, String accountId) {
        super(message, e, accountId);
    }
	
	/**
	 * The fields above hide the parent's fields rather than replace them, so these overrides are
	 * what make callers see 401 instead of 500.
	 */
	@Override
	public int getDefaultHttpStatusCode() {
        return HTTP_STATUS;
    }

    @Override
    public int getReasonCode() {
        return reasonCode;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
