/*
 * Wraps a session taken from MultiHostClient and remembers its access mode and bookmarks so it can
 * be reopened. Only beginTransaction() without a config recovers from ServiceUnavailableException.
 * It closes the session, makes the client rediscover a host, opens a new session with the same
 * settings and retries once. Every other call goes straight to the current wrapped session.
 */
package com.pb.spectrum.common.repository.driver;

import java.util.Map;

import org.neo4j.driver.AccessMode;
import org.neo4j.driver.Bookmark;
import org.neo4j.driver.Query;
import org.neo4j.driver.Record;
import org.neo4j.driver.Result;
import org.neo4j.driver.Session;
import org.neo4j.driver.Transaction;
import org.neo4j.driver.TransactionConfig;
import org.neo4j.driver.TransactionWork;
import org.neo4j.driver.Value;
import org.neo4j.driver.exceptions.ServiceUnavailableException;

public class MultiHostSession implements Session {
    private Session session;
    private MultiHostClient multiHostClient;
    private AccessMode accessMode;
    /**
     * The bookmarks given at creation; a reopened session starts from these, not from lastBookmark
     * of the closed one.
     */
    private Iterable<String> bookmarks;

    MultiHostSession (MultiHostClient multiHostClient, AccessMode accessMode, Iterable<String> bookmarks) {
        this.multiHostClient = multiHostClient;
        this.accessMode = accessMode;
        this.bookmarks = bookmarks;
        // Opening may run host discovery and throw DatabaseConnectionException.
        this.session = multiHostClient.getSession(accessMode, bookmarks);
        if(session == null) {
            throw new IllegalStateException( "Unable to create session" );
        }
    }

    @Override
    public Transaction beginTransaction() {
        try {
            return session.beginTransaction();
        } catch (ServiceUnavailableException e) {
            // resetDriver parks the old driver rather than closing it, so other sessions on it are
            // not closed by this reset.
            resetSession();
            if(session != null) {
                return session.beginTransaction();
            }
            // Reached only when no replacement session was obtained.
            throw new ServiceUnavailableException( "Unable to connect to any repository node" );
        }
    }

    @Override
    public Transaction beginTransaction( TransactionConfig transactionConfig ) {
        // This overload does not reconnect; a ServiceUnavailableException reaches the caller.
        return session.beginTransaction( transactionConfig );
    }

    @Override
    public <T> T readTransaction( TransactionWork<T> transactionWork ) {
        return session.readTransaction( transactionWork );
    }

    @Override
    public <T> T readTransaction( TransactionWork<T> transactionWork, TransactionConfig transactionConfig ) {
        return session.readTransaction( transactionWork, transactionConfig );
    }

    @Override
    public <T> T writeTransaction( TransactionWork<T> transactionWork ) {
        return session.writeTransaction( transactionWork );
    }

    @Override
    public <T> T writeTransaction( TransactionWork<T> transactionWork, TransactionConfig transactionConfig ) {
        return session.writeTransaction( transactionWork, transactionConfig );
    }

    @Override
    public Result run( String statementTemplate, TransactionConfig transactionConfig ) {
        return session.run( statementTemplate, transactionConfig );
    }

    @Override
    public Result run( String statementTemplate, Map<String, Object> statementParameters, TransactionConfig transactionConfig ) {
        return session.run( statementTemplate, statementParameters, transactionConfig );
    }

    @Override
    public Result run( Query query, TransactionConfig transactionConfig ) {
        return session.run( query, transactionConfig );
    }

    @Override
    public Bookmark lastBookmark() {
        return session.lastBookmark();
    }

    @Override
    public void reset() {
        session.reset();
    }

    @Override
    public void close() {
        session.close();
    }

    @Override
    public Result run( String statementTemplate, Value parameters ) {
        return session.run( statementTemplate, parameters );
    }

    @Override
    public Result run( String statementTemplate, Map<String, Object> statementParameters ) {
        return session.run( statementTemplate, statementParameters );
    }

    @Override
    public Result run( String statementTemplate, Record statementParameters ) {
        return session.run( statementTemplate, statementParameters );
    }

    @Override
    public Result run( String statementTemplate ) {
        return session.run( statementTemplate );
    }

    @Override
    public Result run( Query query ) {
        return session.run( query );
    }

    @Override
    public boolean isOpen() {
        // False when there is no wrapped session.
        return session != null && session.isOpen();
    }

    private void resetSession() {
        // The old session is closed before the driver is replaced; if rediscovery throws, session
        // still refers to the closed session.
        session.close();
        multiHostClient.resetDriver();
        session = multiHostClient.getSession(accessMode, bookmarks);
    }
}
