/*
 * Suite base class holding one static connection that subclass suites share.
 */
package test;

import java.sql.Connection;

import junit.framework.TestSuite;

public class XMLDriverTest extends TestSuite{

    public static Connection con;
    
    
}
