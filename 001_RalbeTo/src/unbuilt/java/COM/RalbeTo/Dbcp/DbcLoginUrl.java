package COM.RalbeTo.Dbcp;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * This class parses a <code>String</code> url and properties into
 * an object and maps all login parameters.
 */

public class DbcLoginUrl extends DbcLogin
{
	public static final String URL_PREFIX	= "jdbc:";
	public static final String URL_BASE		= NETWORK_PROTOCOL + "://";

	public static final int URL_PREFIX_LENGTH	= URL_PREFIX.length();
	public static final int URL_BASE_LENGTH		= URL_BASE.length();

	public static final char URL_PORT_DELIMITER	= ':';
	public static final char URL_SEPARATOR		= ';';

	protected boolean schemaFound = false;

	/**
	 * DbcLoginUrl - parse name/value param
	 *
	 */
	protected void parseParms(String key, String value)
	{
		boolean	good;
		// Null values are ignored entirely. Empty values are ignored for known keys but still
		// appended for other keys, giving for example "x=" in options.
		if  (value != null)
		{
			good = value.length() > 0;
			if	(key.equalsIgnoreCase("user"))
			{
				if  (good)
					setUser(value);
			} else
			if	(key.equalsIgnoreCase("password"))
			{
				if  (good)
					setPassword(value);
			} else
			if	(key.equalsIgnoreCase("schema"))
			{
				if  (good)
				{
					schemaFound = true;
					setDatabaseName(value);
				}
			} else
			if	(key.equalsIgnoreCase("database"))
			{
				// schema wins whatever the order: once schemaFound is set, later database values
				// are dropped, while a later schema still replaces an earlier database.
				if  (good && !schemaFound)
					setDatabaseName(value);
			} else
				setOptions(
					(getOptions() == null ? "" 
						: getOptions() + ";") + key 
						+ "=" + value
						);
		}
	}

	/**
	 * DbcLoginUrl - parse the Properties
	 *
	 */
	public void parseProp(Properties info)
	{
		if	(info != null)
		{
			String key;
			for (Enumeration enuf = info.propertyNames(); 
			     enuf.hasMoreElements();)
				try
				{
					key = (String)enuf.nextElement();
					parseParms(key, info.getProperty(key));
				} catch (NoSuchElementException e)
				{
					break;
				}
		}
	}

	/**
	 * DbcLoginUrl - Parse the URL, parameters and properties
	 *
	 */
	public static DbcLoginUrl parseUrl(String url) throws SQLException
	{
		DbcLoginUrl log;
		if	(url == null)
			log = null;
		else
		{
			int beg = 0;
			int i;
			int len = url.length();
			if	(len >= URL_PREFIX_LENGTH
			&&	 url.substring(0, URL_PREFIX_LENGTH)
					.equalsIgnoreCase(URL_PREFIX))
				beg = URL_PREFIX_LENGTH;
			if	(len - beg >= URL_BASE_LENGTH
			&&	 url.substring(beg, beg + URL_BASE_LENGTH)
					.equalsIgnoreCase(URL_BASE))
			{
				beg += URL_BASE_LENGTH;
				log = new DbcLoginUrl();
				int sep = url.indexOf(URL_SEPARATOR, beg);
				if  (sep >= beg)
				{
					int pos = sep + 1;	//	pass ;
					//	Process string parameters first
					while (pos < len)
					{
						String str;
						i = url.indexOf(URL_SEPARATOR, pos);
						if 	(i >= pos)
						{
							str = url.substring(pos, i);
							pos = i + 1;	//	pass ;
						}	else
						{
							str = url.substring(pos);
							pos = len;
						}
						i = str.indexOf('=');
						// Entries with no '=' or an empty key are skipped, as in getOption.
						if 	(i <= 0)	// ignore invalid options
							continue;
						log.parseParms(	str.substring(0, i).trim(), 
								str.substring(i + 1).trim());
					}
					//	String parameters done
					url = url.substring(0, sep);
				}
				// The stored URL keeps the prefix and base but not the parameter part.
				log.setUrl(url);

				//	is there a port number ?
				i = url.indexOf(URL_PORT_DELIMITER, beg);
				if 	(i >= 0)
				{
					log.setServerName(url.substring(beg, i));
					int port;
					try
					{
						port = Integer.parseInt(url.substring(i + 1));
					}	catch (NumberFormatException e)
					{
						port = 0;
					}
					if 	(port <= 0)
						throw new SQLException
							("Invalid Port Number: " + url.substring(i), 
							 "08001");
					log.setPortNumber(port);
				}	else
					log.setServerName(url.substring(beg));
			}	else
				log = null;
		}
		return log;
	}

	/**
	 * DbcLoginUrl - Parse the URL, parameters and properties
	 *
	 */
	public static DbcLoginUrl parseUrl(String url, Properties info) 
		throws SQLException
	{
		// Properties are parsed only when the URL was recognized; otherwise null is returned.
		DbcLoginUrl log = parseUrl(url);
		if  (log != null)
			log.parseProp(info);
		return log;
	}

}
