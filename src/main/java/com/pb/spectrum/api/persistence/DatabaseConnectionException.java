/*
 * Unchecked exception that holds only a message; the driver tests expect it when no host is
 * reachable.
 */
package com.pb.spectrum.api.persistence;

public class DatabaseConnectionException extends RuntimeException {

	public DatabaseConnectionException(String message) {
		super(message);
	}

}
