// Stand-in for the maker's com.galvitor.apis.SlfLogger: a class that exposes its slf4j logger.
package com.galvitor.apis;

import org.slf4j.Logger;

public interface SlfLogger {
  Logger getLogger();
}
