package com.pb.spectrum.common.repository.driver;

import com.pb.spectrum.api.persistence.DatabaseConnectionException;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.neo4j.driver.AccessMode;
import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Bookmark;
import org.neo4j.driver.Config;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Record;
import org.neo4j.driver.Result;
import org.neo4j.driver.Session;
import org.neo4j.driver.SessionConfig;
import org.neo4j.driver.Transaction;
import org.neo4j.driver.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiHostClient {
    private static final Logger logger = LoggerFactory.getLogger(MultiHostClient.class);
    private static final String DIRECT_DRIVER = "bolt";
    private static final String ROUTING_DRIVER = "bolt+routing";
    private static final String NEO4J_PROTOCOL="neo4j";
    /**
     * Each entry is host:port, [ipv6]:port, or a bare host that testHost probes on port 7687; list
     * order decides which host is tried first.
     */
    private List<String> hosts;
    private String username;
    private String password;
    private int poolSize;
    /**
     * Seconds; used both as the socket probe timeout and as the driver connection timeout.
     */
    private long timeout;
    /**
     * Cached current driver, guarded by the synchronized methods; null means the next
     * getWorkingDriver call must run discovery.
     */
    private Driver driver;
    /**
     * Host the current driver was opened on; only used in the connect log line.
     */
    private String host;
    private ClusterMode mode;
    // drivers replaced by resetDriver; sessions may still use them until close
    private final List<Driver> replacedDrivers = new ArrayList<>();

    public void setHostList(List<String> hosts) {
        this.hosts = hosts;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Splits on commas only, so "db1:7687,db2:7688" gives two entries; spaces are kept as typed,
     * and null leaves the current list in place.
     */
    public void setHosts(String commaSeparatedList) {
    	
        if (commaSeparatedList != null) {
            String[] tokens = commaSeparatedList.split( "[,]" );
            setHostList(Arrays.asList(tokens));
        }

    }

    public void setMode(ClusterMode mode) {
    	this.mode = mode;
    }
    
    /**
     * Parks the current driver instead of closing it, so sessions already opened on it keep
     * working until close(). Clearing driver forces getWorkingDriver to rediscover, which throws
     * DatabaseConnectionException if no host answers.
     */
    synchronized void resetDriver() {
        if (driver != null)
            replacedDrivers.add(driver);
        driver = null;
        driver = getWorkingDriver();
    }

    Session getSession(AccessMode accessMode, Iterable<String> bookmarks) {
    	// Copying into a set drops duplicate bookmark strings before they are combined into one
    	// Bookmark.
    	Set<String> bookmarksSet = new HashSet<>();
    	bookmarks.forEach(bookmarksSet::add);
    	
        // May trigger host discovery and so throw DatabaseConnectionException.
        return getDriver().session(SessionConfig.builder()
                .withDefaultAccessMode(accessMode)
                .withBookmarks(Bookmark.from(bookmarksSet) )
                .build());
    }

    Driver getDriver() {
        return getWorkingDriver();
    }

    /**
     * Does nothing when no driver has been opened yet.
     */
    void shutdown() {
        if (driver != null) {
            logger.info("Stopping Repository instance");
            // shut down through the first configured host
            if(hosts.size() >= 1) {
            	driver.close();
            	driver = configureDriver(hosts.get(0));
            }
            Session session = driver.session();
            Transaction tx = session.beginTransaction();
            // A RuntimeException rolls back and is rethrown; either way the session is closed
            // quietly and close() releases every driver.
            try {
                tx.run("call spectrum.manage.shutdown()");
                tx.commit();
            } catch ( RuntimeException e ) { 
            	tx.rollback();
            	throw e;
            }finally {
            	try {
            		if( session.isOpen())
            				session.close();
            	}catch(Exception e){}
	            close();
            }
        }
    }

    /**
     * Closes the parked drivers, then the current one; the next getDriver call opens a new driver
     * through discovery.
     */
    synchronized void close() {
        replacedDrivers.forEach(Driver::close);
        replacedDrivers.clear();
        if (driver != null) {
            driver.close();
            driver = null;
        }
    }

    /**
     * Closes only the current driver and does not wait; parked drivers in replacedDrivers are left
     * as they are.
     */
    void closeAsync() {
        if (driver != null) {
            driver.closeAsync();
            driver = null;
        }
    }

    /**
     * Synchronized and lazy, so concurrent first callers wait for one discovery. It is re-entered
     * through getDriver from findWorkingDriver while the lock is held; by then elect has set
     * driver, so no second discovery runs.
     */
    private synchronized Driver getWorkingDriver() {
        if (driver == null) {
            driver = findWorkingDriver();
            if (driver != null) {
                logger.info("Connecting to Repository at {}", host);
            }
        }
        if (driver == null) {
            throw new DatabaseConnectionException("Unable to connect to Spectrum repository");
        }

        return driver;
    }

    /**
     * Returns null when no host accepts a socket, which getWorkingDriver turns into
     * DatabaseConnectionException.
     */
    private Driver findWorkingDriver() {
        Driver workingDriver = null;
        for (String host : hosts) {
            if (!testHost(host)) {
                logger.debug("Socket connection failed for host:" + host);
                continue;
            }
            logger.debug("Connection successful");
            
            workingDriver = configureDriver(host);
            this.host = host;
            
			// elect has already stored a driver in this.driver, and getDriver returns that one. In
			// causal mode that is the routing driver, and workingDriver has been closed; on false
			// the direct driver is kept.
			if( elect(workingDriver, host) )
				workingDriver = getDriver(); // we may have updated the driver
            /*
             *  stop at the first reachable host; elect may have
             *  replaced the driver as a side effect
             */
            break;
        } 
        
        return workingDriver;
    }

    private Driver configureDriver(String host) {

    	// un-encrypted direct driver
    	String databaseURL = DIRECT_DRIVER + "://" + host;
    	
        return GraphDatabase.driver(databaseURL, AuthTokens.basic(username, password),getConfig());
    }

    /**
     * Addresses that do not form a valid URI are logged and dropped rather than failing the call.
     */
    private Driver configureDriverPre(List<String> addresses) {

    	// un-encrypted routing driver
    	List <URI> routing = new ArrayList <URI>();
    	addresses.forEach(a -> {
    		try {
				routing.add(new URI(ROUTING_DRIVER + "://" + a));
			} catch (URISyntaxException e) {
				logger.error(e.getMessage());
			}
    	});
    	
        return GraphDatabase.routingDriver(routing, AuthTokens.basic(username, password),getConfig());
    }

    

    private Driver configureDriver(List<String> addresses) {
        
    	logger.debug("configuring driver for addresses : " + addresses);
    	List <URI> hostsURI = new ArrayList <URI>();
    	addresses.forEach(h -> {
    		// route through the neo4j:// scheme
        	String databaseURL = NEO4J_PROTOCOL + "://" + h;
        	hostsURI.add(URI.create(databaseURL));
    	});
    	
    	logger.debug("hosturi: : " + hostsURI );
        
    	Driver driver = GraphDatabase.routingDriver(hostsURI, AuthTokens.basic(username, password),getConfig());
    	logger.debug("obtained multi host uri  tostring:" + driver.toString() );
    	return driver;
    } 
    
   

    /**
     * Builds a new Config on each call, so setter changes affect only drivers created afterwards.
     */
    private Config getConfig() {
        return Config.builder()
                .withMaxConnectionPoolSize(poolSize)
                .withoutEncryption() // TODO need to support encryption
                .withLogging( new Slf4jLogging() )
                .withConnectionTimeout(timeout, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Test if the host is listening for connections
     * @param hostPort host:port to test socket to
     * @return true if host is listening for connections
     */
    private boolean testHost(String hostPort) {
    	
    	String host;
    	int port;
    	
        // Splits host from port, using the Bolt default 7687 when no port is given. For example,
        // "[::1]:7688" gives host "[::1]" and port 7688, and "db1" gives "db1" and 7687. A
        // non-numeric port throws NumberFormatException before any connect.
        if (hostPort.contains( "[" ) && hostPort.contains( "]" )) {
            // ipv6 address
            host = hostPort.substring( 0, hostPort.indexOf( "]" ) + 1 );
            port = host.length() == hostPort.length() ? 7687 : Integer.valueOf(
                    hostPort.substring( host.length() + 1 ) );
        } else {
            String[] hostTokens = hostPort.split( "[:]" );
            // ipv4 address or hostname
            host = hostTokens[0];
            port = hostTokens.length > 1 ? Integer.valueOf(hostTokens[1]) : 7687;
        }
        
        Socket s = null;
        try {
            s = new Socket();
            // The timeout in seconds is converted to milliseconds, and per Socket.connect a value
            // of 0 waits without limit. Any failure, including an unresolved name, counts as
            // unreachable.
            s.connect(new InetSocketAddress(host, port), (int) TimeUnit.SECONDS.toMillis(timeout));
            return true;
        }catch(Exception e) {
        	return false;
        }finally {
        	if( s != null ) {
        		try {
        			s.close();
        		}catch(Exception e) {
        			// ignore
        		}
        	}
        }
    }

    protected boolean elect(Driver driver, String host) {
    	
    	boolean ret = false;
    	// Runs before the mode check, so on a false return the direct driver stays current.
    	this.driver = driver;
    	this.host = host;
    	
		// no election in ha cluster mode, we are using the primary
		if(mode == ClusterMode.HA)
			return true;
		
		// Reached when mode is not HA, which includes a null mode; the routing table is read
		// through the direct driver.
		Result result;
    	Session session = driver.session();
    	
    	/*
         * Attempt to discover the routing node through the 
         * dbms.routing.getRoutingTable(routingContext, databaseName) procedure call
         */
    	try {
			try (Transaction tx = session.beginTransaction()) {
					
				logger.debug("caling CALL dbms.routing.getRoutingTable({}, graphdb)");
				// Uses an empty routing context and database graphdb; the servers column is a list
				// of maps with role and addresses keys.
				result = tx.run("CALL dbms.routing.getRoutingTable({}, \"graphdb\")");
				
				while (result.hasNext()) {
					Record record = result.next();
					Value value = record.get("servers");
					
					for (int i = 0; i < value.size(); ++i) {
					
						Map<String, Object> server = value.get(i).asMap();
						if ( server != null ) {
							
							if(server.containsKey("role") && server.get("role").equals("ROUTE")) {
								
					        	@SuppressWarnings("unchecked")
								List <String>	addresses = (List <String>)server.get("addresses");

					        	
					        	logger.debug("configure addresses for driver :" +  addresses);
					        	
					            // The routing driver becomes current here; once ret is true,
					            // finally closes the direct driver that was passed in.
					            this.driver = configureDriver(addresses);
					            ret = true;
					            // Ends the scan of this record's servers after the first ROUTE
					            // entry.
					            break;
							}
							
						}
					}
				}
				
				// commit read transaction
				tx.commit();
			}
			
    	}catch(Exception e ) {
    		// Any failure leaves ret false, so the caller keeps the direct driver.
    		logger.error("Exeption during leader elections in casual cluster " + e.getMessage());
    		ret = false;
    	}
    	finally {
    		// The session is closed before the direct driver it came from.
    		session.close();
    		if (ret)
    			driver.close(); // replaced by the routing driver
    	}
    	
    	return ret;
    }
}
