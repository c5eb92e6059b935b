package com.lordara.inisafenet.logger;

/**
 * NetLogger에 추가로 등록하여 로그를 함께 받는 로거.
 */
public interface CustomLogger {

  String getId();

  void info(Object message);

  void info(Object message, Throwable t);

  void warn(Object message);

  void warn(Object message, Throwable t);

  void debug(Object message);

  void debug(Object message, Throwable t);

  void error(Object message);

  void error(Object message, Throwable t);
}
