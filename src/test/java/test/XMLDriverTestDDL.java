/*
 * Builds an ordered suite of DDL test methods that share one static connection opened with
 * autocommit off, and closes that connection after the whole suite through a TestSetup wrapper.
 * Tests run in the order they are added, so the drop and unload tests near the end run after the
 * create, insert and select tests.
 */
package test;

import java.sql.DriverManager;

import junit.extensions.TestSetup;
import junit.framework.Test;
import junit.framework.TestSuite;

public class XMLDriverTestDDL extends XMLDriverTest{
       
    public static Test suite() throws Exception{
        Class.forName("com.mysql.jdbc.XMLDriver");
        String url = "jdbc:mysql://localhost/test";
        // Stored in the static field inherited from XMLDriverTest, so the connection stays open
        // for the lifetime of the suite.
        con = DriverManager.getConnection(url, "root", "");
        TestSuite suite = new TestSuite();
        // With autocommit off, changes become durable only when something commits on this
        // connection.
        con.setAutoCommit(false);    
        
        suite.addTest(new DDL("testXMLTablePresent"));
      	suite.addTest(new DDL("testLoadSchema"));	
      	
    	suite.addTest(new DDL("testLoadRoleSchema"));
    	suite.addTest(new DDL("testLoadRoleSchemaDirect"));
    	
    	suite.addTest(new DDL("testCreateTableNoXML")); 
    	suite.addTest(new DDL("testInsertTableNoXml"));
    	suite.addTest(new DDL("testSelectTableNoXml"));
    	suite.addTest(new DDL("testDropTableNoXml"));
    
    	suite.addTest(new DDL("testCreateRoleTable1"));
    	suite.addTest(new DDL("testDropTableRole"));
    	
   	    suite.addTest(new DDL("testCreateTable1"));
   	    
    	suite.addTest(new DDL("testCreateTableUpdaXmlLeaves"));
    	suite.addTest(new DDL("testUpdaXmlLeaves"));
    	
    	suite.addTest(new DDL("testMinGoupBy"));
    	
      	suite.addTest(new DDL("testInsertElementaryTableXml"));
      	suite.addTest(new DDL("testInsertElementaryParralelXml"));
      	suite.addTest(new DDL("testInsertParallelXML"));
      	suite.addTest(new DDL("testSelectElementaryXml"));
      	
        suite.addTest(new DDL("testOrderByXml"));
        
        suite.addTest(new DDL("testInsertDeleteElementaryTableXml"));
        
        suite.addTest(new DDL("testCreateTablePrep"));
        suite.addTest(new DDL("testInsertPrep"));
        suite.addTest(new DDL("testUpdateNoPrep"));
        
        suite.addTest(new DDL("testDroptestxml"));
        suite.addTest(new DDL("testUnLoadSchema"));
        
        
    	suite.addTest(new DDL("testUnLoadRoleSchema"));
    	
        // TestSetup runs tearDown once after all tests, so the shared connection is closed only at
        // the end of the suite.
        return new TestSetup(suite) {
            protected void tearDown() throws Exception { con.close(); }
        };
    }
}
