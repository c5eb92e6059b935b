/*
 * Stand-in for the maker's library class com.lordara.inibase.logger.spi.LoggerFactory (not available).
 * Makes the Logger instance that Logger.getLogger(name, factory) caches under a name; NetLogger supplies one.
 */
package com.lordara.inibase.logger.spi;

import com.lordara.inibase.logger.Logger;

public interface LoggerFactory {
  Logger makeNewLoggerInstance(String name);
}
