package COM.RalbeTo.Dbcp;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * The object of this class contains the login information parsed from
 * a url and properties.
 */
public class DbcLoginUrl extends DbcLogin {

    public static final String URL_PREFIX = "jdbc:";
    public static final String URL_BASE = "dbcp://";
    public static final int URL_PREFIX_LENGTH = URL_PREFIX.length();
    public static final int URL_BASE_LENGTH = URL_BASE.length();

    public static final char URL_PORT_DELIMITER = ':';
    public static final char URL_SEPARATOR = ';';

    public DbcLoginUrl() {
        super();
    }
/**
 * Sets the user, password or database for a non-empty value; other
 * parameters are appended to the options.
 * @param name  name of the parameter
 * @param value  value of the parameter
 */
    protected void parseParms(String name, String value) {
        // A null value is ignored. An empty user, password or database is ignored too, so earlier
        // values stay.
        if (value != null) {
            boolean enoughLen = (value.length() > 0);
            // Setup corresponding parameters
            if (name.equalsIgnoreCase("user")) {
                if (enoughLen) {
                    setUser(value);
                }
            } else if (name.equalsIgnoreCase("password")) {
                if (enoughLen) {
                    setPassword(value);
                }
            } else if (name.equalsIgnoreCase("database")) {
                if (enoughLen) {
                    setDatabaseName(value);
                }
            } else {
                // Unknown names are appended as name=value in arrival order, separated by ';'.
                setOptions( (getOptions() == null ? "" : getOptions() + ";") +
                           name + "=" + value);
            }
        }
    }
/**
 * Parses the properties as by DbcLoginUrl#parseParms.
 * @param prop properties to be parsed
 */
 public void parseProp(Properties prop) {
     if (prop != null) {
         Enumeration p = prop.propertyNames();
         while (p.hasMoreElements()) {
             try {
                 String name = (String) p.nextElement();
                 parseParms(name, prop.getProperty(name));
             } catch (NoSuchElementException exception) {
                 break;
             }
         }
     }
 }
/**
 * Parses the url and sets the server name, port number and the
 * parameters following the ';' separator.
 * @param url to be parsed
 * @return DbcLoginUrl  parsed login or null if the url is not recognized
 * @exception SQLException
 *              the port number is invalid
 */
    public static DbcLoginUrl parseUrl(String url) throws SQLException {
        DbcLoginUrl ret = null;
        if (url != null) {
            int p = 0;
            int urlLength = url.length();
            if (urlLength >= URL_PREFIX_LENGTH && //jdbc
                url.substring(0, URL_PREFIX_LENGTH).equalsIgnoreCase(
                URL_PREFIX)) {
                p = URL_PREFIX_LENGTH;
            }
            if (urlLength - p >= URL_BASE_LENGTH &&
                url.substring(p, p + URL_BASE_LENGTH).equalsIgnoreCase(
                    URL_BASE)) {
                p += URL_BASE_LENGTH;
                ret = new DbcLoginUrl();
                int pdelim = url.indexOf(DbcLoginUrl.URL_SEPARATOR, p);
                if (pdelim >= p) {
                    // Each pair after the first ';' is parsed; a pair without '=' or with an empty
                    // name is skipped.
                    for (int start = pdelim + 1, end = start;
                         start < urlLength; start = end) {
                        String v;
                        int next = url.indexOf(DbcLoginUrl.URL_SEPARATOR, start);
                        if (next >= start) {
                            end = next + 1;
                            v = url.substring(start, next);
                        } else {
                            v = url.substring(start);
                            end = urlLength;
                        }
                        int eq = v.indexOf('=');
                        if (eq > 0) {
                            ret.parseParms(v.substring(0, eq).trim(),
                                    v.substring(eq + 1).trim());
                        }
                    }
                    // The stored url keeps everything before the parameters, including the "jdbc:"
                    // prefix.
                    url = url.substring(0, pdelim);
                }
                ret.setUrl(url);
                pdelim = url.indexOf(DbcLoginUrl.URL_PORT_DELIMITER, p);
                if (pdelim >= 0) {
                  ret.setServerName(url.substring(p, pdelim));
                  p = 0;
                  try {
                      p = Integer.parseInt(url.substring(pdelim+1));
                  } catch (NumberFormatException dummy) {
                  }
                  // A non-numeric, zero or negative port is rejected with SQLState 08001.
                  if (p>0) {
                      ret.setPortNumber(p);
                  } else {
                      throw new SQLException("Invalid Port NumberDriver: " +
                                             url.substring(pdelim),
                                             "08001", 0);
                  }
                } else {
                    ret.setServerName(url.substring(p));
                }
            }
        }
        return ret;
    }
 /**
  * Parses the url and then the properties.
  * @param  url  for login information
  * @param  prop properties to use
  * @return DbcLoginUrl   parsed login or null if the url is not recognized
  * @see DbcLoginUrl#parseUrl
  * @see DbcLoginUrl#parseProp
  * @see DbcLoginUrl#parseParms
  * @exception  SQLException
  *              the port number is invalid
  */
     public static DbcLoginUrl parseUrl(String url, Properties prop) throws
         SQLException {
         DbcLoginUrl dbcLogin = parseUrl(url);
         if (dbcLogin != null) {
             // Properties are applied after the url, so they override its user, password and
             // database and add to its options.
             dbcLogin.parseProp(prop);
         }
         return dbcLogin;
     }
 }
