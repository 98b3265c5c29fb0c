/*
 * Service exception whose default HTTP status is 403; its message, optional cause and account id
 * go to ServiceException.
 */
package exceptions;

public class ForbiddenException extends ServiceException{

	private final int HTTP_STATUS = 403;
	
	public ForbiddenException(String message, String accountId) {
	    super(message,accountId);
	}
	
	public ForbiddenException(String message, Exception e, String accountId) {
        super(message, e, accountId);
    }
	
	@Override
	public int getDefaultHttpStatusCode() {
        return HTTP_STATUS;
    }
}
