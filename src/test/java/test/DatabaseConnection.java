/*
 * Loads the driver class and reads connection settings once, when the class is initialized, then
 * opens a new JDBC connection per call from the url, user and password properties of a classpath
 * resource.
 */
package test;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DatabaseConnection {
	private static String driverClass="com.mysql.jdbc.XMLDriver";
	private static Properties props;
	private static final String PROPERTIES_FILE="test/test.properties";

	static {
		InputStream in = null;
		try {
			// Loads the driver class before any connection is requested; if it is absent, class
			// initialization fails with ExceptionInInitializerError.
			Class.forName(driverClass);
			props= new Properties();
			in=DatabaseConnection.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE);
			props.load(in);
			in.close();
		} catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	public static Connection getConnection() throws SQLException {
		return DriverManager.getConnection(props.getProperty("url"), props.getProperty("user"), props.getProperty("password"));
	}

}
