/*
 * Routes the driver's logging to SLF4J, wrapping each named SLF4J logger in Slf4jLogger.
 */
package com.pb.spectrum.common.repository.driver;

import org.neo4j.driver.Logger;
import org.neo4j.driver.Logging;
import org.slf4j.LoggerFactory;

public class Slf4jLogging implements Logging {

	@Override
	public Logger getLog(String name) {
		
		return new Slf4jLogger(LoggerFactory.getLogger(name));
			
	}

}
