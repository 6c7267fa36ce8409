/*
 * Exposes a MultiHostClient through the Neo4j Driver interface so callers can use it like an
 * ordinary driver. Each session call returns a MultiHostSession, which takes its real session from
 * the client's shared current driver; driver-level calls go to that same driver. Only synchronous
 * sessions are offered, while the reactive and async variants throw UnsupportedOperationException.
 * setMultiHostClient must be called before any other method.
 */
package com.pb.spectrum.common.repository.driver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;

import org.neo4j.driver.AccessMode;
import org.neo4j.driver.Driver;
import org.neo4j.driver.Metrics;
import org.neo4j.driver.Session;
import org.neo4j.driver.SessionConfig;
import org.neo4j.driver.async.AsyncSession;
import org.neo4j.driver.internal.util.Futures;
import org.neo4j.driver.reactive.RxSession;
import org.neo4j.driver.types.TypeSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiHostDriver implements Driver {
    private static Logger logger = LoggerFactory.getLogger( MultiHostDriver.class );

    private MultiHostClient multiHostClient;

    public void setMultiHostClient(MultiHostClient multiHostClient) {
        this.multiHostClient = multiHostClient;
    }

    @Override
    public boolean isEncrypted() {
        // On a RuntimeException the client rediscovers a host once and the call is retried; a
        // second failure propagates.
        try {
            return getWorkingDriver().isEncrypted();
        } catch(RuntimeException e) {
            logger.debug( "Reconnecting to repository" );
            resetWorkingDriver();
            return getWorkingDriver().isEncrypted();
        }
    }

    @Override
    public Session session() {
        // A session created without a config defaults to write access.
        SessionConfig writeSessionConfig = SessionConfig.builder()
                .withDefaultAccessMode( AccessMode.WRITE )
                .build();
        return session(writeSessionConfig);
    }

    @Override
    public Session session( SessionConfig sessionConfig ) {
        // Only the access mode and bookmarks are passed on. Each Bookmark may hold several
        // strings, and all are flattened into one list; null bookmarks give an empty list.
        List<String> bookmarks = new ArrayList<>();
        if (sessionConfig.bookmarks() != null)
            sessionConfig.bookmarks().forEach(bookmark -> bookmarks.addAll(bookmark.values()));
        return new MultiHostSession(multiHostClient, sessionConfig.defaultAccessMode(), bookmarks);
    }

    @Override
    public RxSession rxSession() {
        throw new UnsupportedOperationException("RX Session not implemented");
    }

    @Override
    public RxSession rxSession( SessionConfig sessionConfig ) {
        throw new UnsupportedOperationException("RX Session not implemented");
    }

    @Override
    public AsyncSession asyncSession() {
        throw new UnsupportedOperationException("AsyncSession Session not implemented");
    }

    @Override
    public AsyncSession asyncSession( SessionConfig sessionConfig ) {
        throw new UnsupportedOperationException("AsyncSession Session not implemented");
    }

    @Override
    public void close() {
        // Closes the client's current and parked drivers; the client opens a new driver on its
        // next use.
        if(multiHostClient != null) {
            multiHostClient.close();
        }
    }

    @Override
    public CompletionStage<Void> closeAsync() {
        throw new UnsupportedOperationException("closeAsync Session not implemented");
    }

    @Override
    public Metrics metrics() {
    	// No metrics are exposed; callers get null.
    	return null;
    }

    @Override
    public boolean isMetricsEnabled() {
    	return false;
    }

    @Override
    public TypeSystem defaultTypeSystem() {
    	// No type system is exposed; callers get null.
    	return null;
    }

    @Override
    public void verifyConnectivity() {
        getWorkingDriver().verifyConnectivity();
    }

    @Override
    public CompletionStage<Void> verifyConnectivityAsync() {
    	// Completes at once without contacting any server.
    	return Futures.completedWithNull();
    }

    @Override
    public boolean supportsMultiDb() {
    	return false;
    }

	@Override
	public CompletionStage<Boolean> supportsMultiDbAsync() {
    	return Futures.completedWithNull();
	}

	/**
	 * Runs the server shutdown procedure through the client, which then closes its drivers.
	 */
	public void shutdown(){
        if(multiHostClient != null) {
            multiHostClient.shutdown();
        }
    }

    /**
     * Holds this driver's lock as well as the client's own lock during rediscovery.
     */
    private synchronized void resetWorkingDriver(){
       multiHostClient.resetDriver();
    }

    private Driver getWorkingDriver(){
        return multiHostClient.getDriver();
    }
}
