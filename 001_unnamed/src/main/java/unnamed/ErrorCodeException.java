/*
 * Checked exception that carries an integer error code alongside the usual message and cause, read
 * back through getErrorCode.
 */
package unnamed;

/**
 * Exception carrying an error code.
 */
public class ErrorCodeException extends Exception 
{
  private static final long serialVersionUID = 1L;
  
  /**
   * Every constructor overwrites this default.
   */
  private int errorCode = 0;

  public ErrorCodeException(int errorCode, String message) 
  {
    super(message);
    this.errorCode = errorCode;
  }
  
  /**
   * This form sets no message, so getMessage returns null.
   */
  public ErrorCodeException(int errorCode) 
  {
    this.errorCode = errorCode;
  }
  
  public ErrorCodeException(int errorCode, String message, Throwable cause) 
  {
    super(message, cause);
    this.errorCode = errorCode;
  }
  
  public ErrorCodeException(int errorCode, Throwable cause) 
  {
    super(cause);
    this.errorCode = errorCode;
  }

  public int getErrorCode() 
  {
    return errorCode;
  }
}
