/*
 * Wraps a single JDBC connection to one of three database kinds chosen by dbType, and runs plain
 * updates, parameterised updates, queries and stored procedure or function calls on it.
 * initialise_connection must succeed first, since every execution method checks conn and returns 1
 * or null without touching the database while it is null. Parameter lists are bound by position
 * from 1, Integer values with setInt and every other value as its toString text. Errors are logged
 * with a timestamp from GetDate and reported through the return value, not thrown.
 */
package ralravan.util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.ListIterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Database {

	/**
	 * Connection settings, given to the constructor or the setters; they are read only when
	 * initialise_connection runs, so changing them later does not affect an open connection.
	 */
	String dbType = null;
	String dbName = null;
	String host = null;
	String username = null;
	String password = null;
	private static Log log = LogFactory.getLog(Database.class.getName());
	/**
	 * Set by initialise_connection and used by every execution method; null until the first
	 * successful connect.
	 */
	private Connection conn = null;
	/**
	 * Static, so each constructor call replaces the instance used by all Database objects.
	 */
	private static GetDate gt;

	public Database() {
		gt = new GetDate();
	}

	public Database(String dbType, String dbName, String host, String username,
			String password) {
		this.dbType = dbType;
		this.dbName = dbName;
		this.host = host;
		this.username = username;
		this.password = password;
		gt = new GetDate();
	}

	/*
	 * Connect to the database return 1 if there is an error, otherwise 0
	 */
	public int initialise_connection() {

		int ret = 1; // error
		String jdbc_driver;
		String url;

		// default is for testing
		if (dbType == null) {

			dbType = "mysql";
			dbName = "registration";
			host = "localhost";
			username = "root";
			password = "changeme";
		}

		// These MySQL values are the fallback: a dbType other than oracle, mysql or mssql leaves
		// them in place.
		jdbc_driver = "com.mysql.jdbc.Driver";
		url = "jdbc:mysql://" + host + "/" + dbName;

		if (dbType == null || dbName == null || username == null
				|| password == null) {
			log.fatal(gt.getDateTime()+"|Missing parameters in database request!");
			return 1;
		} else {

			if (dbType.equals("oracle")) {

				jdbc_driver = "oracle.jdbc.driver.OracleDriver";
				// For example host db1 and dbName orcl give jdbc:oracle:thin:@//db1/orcl.
				url = "jdbc:oracle:thin:@//" + host + "/" + dbName;
			} else if (dbType.equals("mysql")) {

				jdbc_driver = "com.mysql.jdbc.Driver";
				url = "jdbc:mysql://" + host + "/" + dbName;
			} else if (dbType.equals("mssql")) {

				jdbc_driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
				url = "jdbc:sqlserver://" + host + ";databaseName=" + dbName;
			}

			try {
				// A missing driver class or a refused login both land in the catch below and give
				// 1.
				Class.forName(jdbc_driver);
				conn = DriverManager.getConnection(url, username, password);
				log.debug(gt.getDateTime()+"|Executed initialise_connection successfully to database: @"
								+ host + "/" + dbName + " user: " + username);
				ret = 0; // no error
				return ret;

			} catch (Exception e) {
				log.fatal(gt.getDateTime()+"|SQLException on connect to database: @"
						+ host + "/" + dbName + " user: " + username + ";"
						+ e.toString());
				return 1; // error
			}
		}
	}
	
	/**
	 * Returns false when no connect has succeeded, after close_connection, or when isClosed itself
	 * throws.
	 */
	public boolean isConnected(){
		try{
			if(conn == null || conn.isClosed()){
				return false;
			}
			return true;
		}
		catch(SQLException se){
			log.error(gt.getDateTime()+"|Error checking if connection is still valid!");
		}
		return false;
	}
	
	/*
	 * Close the connection to the database
	 */
	public void close_connection() {

		// Does nothing when never connected; conn is not reset to null, so isConnected relies on
		// isClosed afterwards.
		if (conn != null)
			try {
				conn.close();
				log.debug(gt.getDateTime()+"|Executed close_connection successfully");
			} catch (SQLException s) {
				log.warn(gt.getDateTime()+"|SQLException on close: "+ s.toString());
			}
	}


	/*
	 * execute a sql query e.g. update return 1 if there is an error, otherwise
	 * 0
	 */
	public int generic_sql(String query) {

		// Stays 1 when not connected; the query text runs as given, with no parameters bound.
		int ret = 1;

		if (conn != null) {
			try (PreparedStatement pstmt = conn.prepareStatement(query)) {

				pstmt.executeUpdate();
				log.debug(gt.getDateTime()+"|Executed generic_sql successfully: "+ query);
				pstmt.close();
				ret = 0;
			} catch (SQLException s) {
				log.error(gt.getDateTime()+"|SQLException on executeUpdate: "+ s.toString() + " : " + query);
				ret = 1;
			}
		}

		return ret;
	}
	
	public int generic_sql_prepared(String query, ArrayList<Object> parameters){
		
		int ret = 1;
		int count = 1;
		ListIterator iterator = parameters.listIterator();
		Object temp = null;
		String type = "";
		
		if (conn != null) {
			try (PreparedStatement pstmt = conn.prepareStatement(query)) {

				// Each list element fills the next placeholder: for [7, "abc"] placeholder 1 gets
				// setInt(7) and placeholder 2 gets setString("abc"); a Long or any other type goes
				// in as its text. A null element makes getClass throw NullPointerException, which
				// is not caught here.
				while(iterator.hasNext()){
			 		
					temp = iterator.next();
					type = temp.getClass().getName();
					if(type.equals("java.lang.Integer")){
				 				
						pstmt.setInt(count,Integer.parseInt(temp.toString()));
					}
					else{
						pstmt.setString(count,temp.toString());
					}
			 		count++;
				}
				
				pstmt.executeUpdate();
				log.debug(gt.getDateTime()+"|Executed generic_sql_prepared successfully: "+ query);
				pstmt.close();
				ret = 0;
			} catch (SQLException s) {
				log.error(gt.getDateTime()+"|generic_sql_prepared|SQLException: "+ s.toString() + " : " + query);
				ret = 1;
			}
		}

		return ret;
	}

	/*
	 * execute a sql query and return the result set handle. Returns null on
	 * error
	 */
	public ResultSet get_records(String query) {

		ResultSet rs = null;

		if (conn != null) {
			try {

				Statement stmt;

				// SQL Server statements are opened read-only; the others ask for an updatable
				// scrollable result set. The statement is not closed here, because closing it
				// would also close the returned result set.
				if (!dbType.equals("mssql")) {
					stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
											    ResultSet.CONCUR_UPDATABLE);

					  rs = stmt.executeQuery(query);
				}
				else {
					stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
											    ResultSet.CONCUR_READ_ONLY);

					rs = stmt.executeQuery(query);
				}
				log.debug(gt.getDateTime()+"|Executed get_records successfully: "+ query);

			} catch (SQLException s) {
				// A failed query gives the caller null, so callers must check before reading rows.
				log.debug(gt.getDateTime()+"|SQLException on executeQuery: "+ s.toString() + " : " + query);
				
			}
		}
		return rs;
	}

	/*
	 * execute a sql query and return the result set handle. Returns null on
	 * error
	 */
	public ResultSet get_prepared_records(String query, ArrayList<Object> parameters) {

		ResultSet rs = null;
		ListIterator iterator = parameters.listIterator();
		String type = "";
		int count = 1;
 		Object temp = null;
		
		if (conn != null) {
			try {
				
				// Unlike get_records, this always asks for an updatable result set, whatever
				// dbType is.
				PreparedStatement pstmt = conn.prepareStatement(query,
			 				 	ResultSet.TYPE_SCROLL_INSENSITIVE,
			 				 	ResultSet.CONCUR_UPDATABLE);

			 	while(iterator.hasNext()){
			 		
			 		temp = iterator.next();
			 		type = temp.getClass().getName();
			 		if(type.equals("java.lang.Integer")){
			 				
			 			pstmt.setInt(count,Integer.parseInt(temp.toString()));
			 		}
			 		else{
			 			pstmt.setString(count,temp.toString());
			 		}
			 		count++;
			 	}

			 	rs = pstmt.executeQuery();
				log.debug(gt.getDateTime()+"|Executed get_records successfully: "+ query);

			} catch (SQLException s) {
				log.error(gt.getDateTime()+"|SQLException on executeQuery: "+ s.toString() + " : " + query);
			}
		}
		return rs;
	}
	
	/*
	 * execute a stored procedure 
	 * return 1 on error
	 * return 0 on success
	 */
	public int executeStoredProcedure(String name, ArrayList<Object> parameters) {
		
		int ret = 1;
		String query = "";
		String params = "";
		ListIterator iterator = parameters.listIterator();
		boolean first = true;
		String type = "";
		int count = 1;
 		Object temp = null;
		
		if (conn != null) {
			try {
				
				// Builds the JDBC escape call with one ? per list element: name p with three
				// parameters gives {call p (?,?,?)}, and an empty list gives {call p}.
				if(iterator.hasNext()){
					while(iterator.hasNext()){
						if(first){
							query="{call "+name+" (?";
							first=false;
						}
						else{
							query+=",?";
						}
						iterator.next();
					}
					query+=")}";
				}
				else{
					query="{call "+name+"}";		
				}
				
				CallableStatement cstmt = conn.prepareCall(query);
				// The first loop used up the iterator, so a fresh one binds the values in the same
				// order.
				iterator = parameters.listIterator();  
				
			 	while(iterator.hasNext()){
			 		
			 		temp = iterator.next();
			 		type = temp.getClass().getName();
				 	if(type.equals("java.lang.Integer")){
				 				
				 		cstmt.setInt(count,Integer.parseInt(temp.toString()));
				 	}
				 	else{
				 		cstmt.setString(count,temp.toString());
				 	}
				 	// params collects the bound values as text like |a|b for the log lines only.
				 	params+="|"+temp.toString();
				 	count++;
			 	}
			 	
			 	cstmt.executeUpdate();
			 	cstmt.close();
				log.debug(gt.getDateTime()+"|Executed executeStoredProcedure ("+name+") successfully: "+ query+":"+params);
				ret = 0;
				return ret;
			 } catch (SQLException s) {
				log.error(gt.getDateTime()+"|SQLException on executeStoredProcedure("+name+"): ("+ params+")" + s.toString());
				ret = 1;
			 }
		}
		return ret;
	}

	/*
	 * execute a stored function 
	 * return the result set handle
	 * Returns null on error
	 */
	public Object executeStoredFunction(String name, ArrayList<Object> parameters) {
		
		// Stays null when not connected or when the call fails; the Object returned is this
		// ResultSet or null.
		ResultSet rs = null;
		String query = "";
		ListIterator iterator = parameters.listIterator();
		boolean first = true;
		String type = "";
		int count = 1;
 		Object temp = null;
		
		if (conn != null) {
			try {
				
				// Placeholders are built exactly as in executeStoredProcedure, but the call runs
				// with executeQuery so rows come back to the caller.
				if(iterator.hasNext()){
					while(iterator.hasNext()){
						if(first){
							query="{call "+name+" (?";
							first=false;
						}
						else{
							query+=",?";
						}
						iterator.next();
					}
					query+=")}";
				}
				else{
					query="{call "+name+"}";		
				}
				
				CallableStatement cstmt = conn.prepareCall(query);
				iterator = parameters.listIterator();  
				
			 	while(iterator.hasNext()){
			 		
			 		temp = iterator.next();
			 		type = temp.getClass().getName();
			 		if(type.equals("java.lang.Integer")){
			 				
				 		cstmt.setInt(count,Integer.parseInt(temp.toString()));
				 	}
				 	else{
				 		cstmt.setString(count,temp.toString());
				 	}
				 	count++;
				}
			 	
				// the statement stays open so the returned result set remains readable
				rs = cstmt.executeQuery();
				log.info(gt.getDateTime()+"|Executed executeStoredFunction successfully: "+ query);
				return rs;
				
			} catch (SQLException s) {
				log.error(gt.getDateTime()+"|SQLException on executeStoredFunction: " + s.toString());
			}
		}
		return rs;
	}

	public String getDbType() {
		return dbType;
	}

	public String getDbName() {
		return dbName;
	}

	public String getHost() {
		return host;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
	
	/**
	 * Hands out the live connection; if a caller closes it, isConnected here reports false from
	 * then on.
	 */
	public Connection getConnection(){
		return conn;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
