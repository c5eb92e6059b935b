/* Stand-in for the maker's com.lordara.core.exception.INICoreException: written from the callers in this project. */
package com.lordara.core.exception;

public class INICoreException extends Exception {
  public INICoreException() {
    super();
  }

  public INICoreException(String m) {
    super(m);
  }
}
