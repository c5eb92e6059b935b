package com.lordara.inisafenet.exception;

/**
 * 예외처리시 throw하는 Exception객체
 */
public class INISAFENetException extends Exception {

  private static final long serialVersionUID = 8022309399153866109L;

  private String errorCode = "";

  private String errorMessage = null;

  /**
   * 기본 생성자
   */
  public INISAFENetException() {
    super();
  }

  /**
   * 생성자
   *
   * @param th Throwable
   */
  public INISAFENetException(Throwable th) {
    this(th.getMessage(), th);
  }

  /**
   * 생성자
   *
   * @param extStr
   */
  public INISAFENetException(String extStr) {
    super(extStr);
  }

  /**
   * 생성자
   *
   * @param th Throwable
   */
  public INISAFENetException(String extStr, Throwable th) {
    super(extStr, th);
  }

  /**
   * 생성자
   *
   * @param message 오류 메시지
   * @param errorCode 오류 코드
   */
  public INISAFENetException(String message, String errorCode) {
    super(message);
    this.errorMessage = message;
    this.errorCode = errorCode;
  }

  /**
   * 생성자
   *
   * @param message 오류 메시지
   * @param errorCode 오류 코드
   * @param th Throwable
   */
  public INISAFENetException(String message, String errorCode, Throwable th) {
    super(message, th);

    this.errorMessage = message;
    this.errorCode = errorCode;
  }

  /**
   * @return Returns the errorCode.
   */
  public String getErrorCode() {
    return errorCode;
  }

  /**
   * @return Returns the errorMessage.
   */
  public String getErrorMessage() {
    return errorMessage;
  }

  /**
   * @param errorCode The errorCode to set.
   */
  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }
}
