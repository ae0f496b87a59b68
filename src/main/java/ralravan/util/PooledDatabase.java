/*
 * Wraps a DBCP connection pool and runs plain SQL updates, row queries and stored routines against
 * it. initialiseConnPool must be called first: it turns the connection fields, or built-in MySQL
 * defaults when no type was set, into a JDBC URL and stores the pooled DataSource that every other
 * method draws from. Each call borrows a connection and hands it back by closing it, so no
 * connection is held between calls. SQL failures are logged or printed and turned into return
 * codes or null rather than thrown.
 */
package ralravan.util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

public class PooledDatabase
{
	// Database parameters
	String db_type = null;
	String db_name = null;
	String host = null;
	String username = null;
	String password = null;
	
	private static Log log = LogFactory.getLog(PooledDatabase.class.getName());
	/**
	 * Null until initialiseConnPool succeeds; each successful call replaces it with a new pool.
	 */
	DataSource dataSource;
	private static Trace trace = new Trace();
	/**
	 * Static, so every constructor replaces the helper shared by all instances.
	 */
	private static GetDate gt;
	private String date;
	
	public PooledDatabase()
	{
		gt = new GetDate();
	}
	
	public PooledDatabase(String _db_type, String _db_name, String _host, String _username, String _password )
	{
		db_type = _db_type;
		db_name     = _db_name;
		host        = _host;
		username    = _username;
		password    = _password;
		gt = new GetDate();
		date = gt.getDateTime();
	}
	
	public int initialiseConnPool(int maxActive)
	{
		int ret = 1;
		date = gt.getDateTime();

		// Defaults apply only when the type is unset; a type set with other fields left null skips
		// them and then fails the check below.
		if(db_type == null)
		{
			// Default Database settings
			db_type     = "mysql";
			db_name     = "registration";
			host        = "localhost";
			username    = "root";
			password    = "CHANGE_ME";
		}

		String jdbcDriver = "com.mysql.jdbc.Driver";
		String url = "jdbc:mysql://"+host+"/"+db_name;

		if(db_type != null && db_name != null && username != null && password != null)
		{
			if(db_type.equals("oracle"))
			{
				jdbcDriver = "oracle.jdbc.driver.OracleDriver";
				url = "jdbc:oracle:thin:@//"+host+"/"+db_name;
			}
			else if(db_type.equals("mysql"))
			{
				jdbcDriver = "com.mysql.jdbc.Driver";
				url = "jdbc:mysql://"+host+"/"+db_name;
			}

			try
			{
				// Load the driver and set up the pooled data source.
				DbUtils.loadDriver(jdbcDriver);
				log.info("Setting up data source.");
				dataSource = setupDataSource(url, username, password, maxActive);
				log.info(date+": Executed initialise_connection successfully to database: @"+host+"/"+db_name+" user: "+ username);
				trace.out(date+": Executed initialise_connection successfully to database: @"+host+"/"+db_name+" user: "+ username);
				// 0 means the pool was built; both failure branches return 1.
				ret = 0;
			}
			catch(Exception e)
			{
				log.fatal(date+": SQLException on connect: "+e.toString());
				trace.out(date+": SQLException on connect: "+e.toString());

				return 1;
			}
		}
		else
		{
			log.fatal(date+": Missing parameters in database request!");
			trace.out(date+": Missing parameters in database request!");
			return 1;
		}

		return ret;
	}
	
	public int genericSql(String query)
	{
		int ret = 1;
		
		// The runner borrows a pooled connection for the statement and returns it afterwards; 0
		// means the update ran, 1 that it raised SQLException.
		QueryRunner qr = new QueryRunner(dataSource);
    try
		{
			 qr.update(query);  
			 ret = 0;
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		} 
		
		return ret;
	}
	
	public List<Map<String,Object>> get_records(String query)
	{
		QueryRunner qr = new QueryRunner(dataSource);
		// Stays null on SQLException, so callers can tell a failed query from one with no rows,
		// which yields an empty list; each map is one row keyed by column.
		List<Map<String,Object>> results = null;
		
    try
		{
      results = qr.query(query, new MapListHandler());  
      
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}

		return results;
	}
	
	public int executeStoredProcedure(String name, ArrayList<Object> parameters)
	{
		int ret = 1;
		String query = "";
		// A null list throws NullPointerException here, before any connection is taken.
		ListIterator arrayListIterator = parameters.listIterator();
		boolean first = true;
		String type = "";
		int count = 1;
		Object temp = null;
		date = gt.getDateTime();
		Connection conn = null;
		CallableStatement cstmt = null;
		
		// With no pool, or when no connection can be had, all work is skipped and 1 is returned.
		if(dataSource != null)
		{
			try
			{
				conn = dataSource.getConnection();
			}
			catch(SQLException e)
			{
				e.printStackTrace();
			} 
		}
		
		if(conn != null)
		{
			try
			{
				// One placeholder per parameter in JDBC escape syntax: three parameters to proc
				// give {call proc (?,?,?)}, and none gives {call proc}.
				if(arrayListIterator.hasNext())
				{
					while(arrayListIterator.hasNext())
					{
						if(first)
						{
               query = "{call "+name+" (?";
							first = false;
						}
						else
						{
							query = query + ",?";
						}
						arrayListIterator.next();
					}
					query = query + ")}";
				}
				else
				{
					query = "{call "+name+"}";
				}
			
				cstmt = conn.prepareCall(query);
				// A fresh iterator is needed because the first pass consumed the old one.
				arrayListIterator = parameters.listIterator();
				
				while(arrayListIterator.hasNext())
				{
					temp = arrayListIterator.next();
					// Only an exact Integer binds with setInt; Long, Double and every other type
					// are bound as their toString text. A null element throws
					// NullPointerException, which is not caught and leaves the method after the
					// finally block closes statement and connection.
					type = temp.getClass().getName();
					
          if(type.equals("java.lang.Integer"))
          {
          	cstmt.setInt(count, Integer.parseInt(temp.toString()));
          }
          else
          {
          	cstmt.setString(count, temp.toString());
          }

					// JDBC parameter indexes start at 1, which is why count begins there.
					count++;
				}
				
				cstmt.executeUpdate();
				
				log.info(date+": Executed executeStoredProcedure ("+name+") successfully: "+query);
				trace.out(date+": Executed executeStoredProcedure ("+name+") successfully: "+query);
				ret =0;
			}
			catch(SQLException s)
			{
				log.error(date+": SQLException on executeStoredProcedure("+name+"): "+s.toString());
				trace.out(date+": SQLException on executeStoredProcedure("+name+"): "+s.toString());
			}
			finally
			{
				try
				{
          if (cstmt != null)   { cstmt.close(); }
          // Closing a pooled connection hands it back to the pool rather than ending it.
          if (conn != null)    { conn.close();  }
				}
				catch(SQLException e)
				{
					e.printStackTrace();
				}
			}
    }
		
		return ret;
	}
	
	public Object executeStoredFunction(String name, ArrayList<Object> parameters)
	{
		ResultSet rs=null;
		String query = "";
		ListIterator arrayListIterator = parameters.listIterator();
		boolean first = true;
		String type = "";
		int count = 1;
		Object temp = null;
		date = gt.getDateTime();
		Connection conn = null;
		CallableStatement cstmt = null;
		
		if(dataSource != null)
		{
			try
			{
				conn = dataSource.getConnection();
			}
			catch(SQLException e)
			{
				e.printStackTrace();
			} 
		}
		
		if(conn != null)
		{
			try
			{
				if(arrayListIterator.hasNext())
				{
					while(arrayListIterator.hasNext())
					{
						if(first)
						{
               query = "{call "+name+" (?";
							first = false;
						}
						else
						{
							query = query + ",?";
						}
						arrayListIterator.next();
					}
					query = query + ")}";
				}
				else
				{
					query = "{call "+name+"}";
				}
				
				// The call has no ? = return slot, so the routine's output is read as the result
				// set of executeQuery.
				cstmt = conn.prepareCall(query);
				arrayListIterator = parameters.listIterator();
				
				while(arrayListIterator.hasNext())
				{
					temp = arrayListIterator.next();
					type = temp.getClass().getName();
					
          if(type.equals("java.lang.Integer"))
          {
          	cstmt.setInt(count, Integer.parseInt(temp.toString()));
          }
          else
          {
          	cstmt.setString(count, temp.toString());
          }

					count++;
				}

        // copied out: closing the statement and connection below also closes the result set
        CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
        crs.populate(cstmt.executeQuery());
        rs = crs;
        // The finally block closes the statement again; JDBC defines closing an already closed
        // statement as having no effect.
        cstmt.close();

				
				log.info(date+": Executed executeStoredFunction successfully: "+ query);
				trace.out(date+": Executed executeStoredFunction successfully: "+ query);
			}
			catch(SQLException s)
			{
				log.error(date+": SQLException on executeStoredFunction: "+s.toString());
				trace.out(date+": SQLException on executeStoredFunction: "+s.toString());
			}
			finally
			{
				try
				{
          if (cstmt != null)   		{ cstmt.close(); 	}
          if (conn != null)    		{ conn.close();		}
				}
				catch(SQLException e)
				{
					e.printStackTrace();
				}
			}
    }
		
		// Null when there was no connection or the call failed; otherwise a CachedRowSet, which
		// the caller casts back from Object.
		return rs;
	}
	
	public static DataSource setupDataSource(String connectURI, String username, String password, int maxActive)
	{
    //
    // First, we'll need a ObjectPool that serves as the
    // actual pool of connections.
    //
    // We'll use a GenericObjectPool instance, although
    // any ObjectPool implementation will suffice.
    //
    GenericObjectPool connectionPool = new GenericObjectPool(null);
    // The pool starts without a factory; the PoolableConnectionFactory built below registers
    // itself as the pool's factory when constructed, which is why its reference is not kept.
    // maxActive caps how many connections can be borrowed at once.
    connectionPool.setMaxActive(maxActive);
    
    Properties p = new Properties();
    p.setProperty("user",username);
    p.setProperty("password",password);
    // These two are MySQL driver settings, passed whatever the database type.
    p.setProperty("useUnicode","true");
    p.setProperty("characterEncoding","UTF-8");

    //
    // Next, we'll create a ConnectionFactory that the
    // pool will use to create Connections.
    // We'll use the DriverManagerConnectionFactory,
    // using the connect string passed in.
    //
    ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(connectURI,p);

    //
    // Now we'll create the PoolableConnectionFactory, which wraps
    // the "real" Connections created by the ConnectionFactory with
    // the classes that implement the pooling functionality.
    //
    new PoolableConnectionFactory(connectionFactory, connectionPool, null, null, false, true);


    //
    // Finally, we create the PoolingDataSource itself,
    // passing in the object pool we created.
    //
    PoolingDataSource dataSource = new PoolingDataSource(connectionPool);

    // Connections from this source have autocommit on and read-only off, from the factory
    // arguments above, so each statement commits by itself.
    return dataSource;
}
	
	public String getDbType()
	{
		return db_type;
	}
	
	/**
	 * Setters only take effect at the next initialiseConnPool call, which builds a new pool.
	 */
	public void setDbType(String db_type)
	{
		this.db_type = db_type;
	}
	
	public String getDbName()
	{
		return db_name;
	}
	
	public void setDbName(String db_name)
	{
		this.db_name = db_name;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	public String getUsername()
	{
		return username;
	}
	
	public void setUsername(String username)
	{
		this.username = username;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	public void setPassword(String password)
	{
		this.password = password;
	}

}
