package com.pb.spectrum.common.repository.driver;

public enum ClusterMode {
	
	/**
	 * High availability cluster
	 */
	HA,
	/**
	 * Causal cluster
	 */
	CAUSAL;
	
}
