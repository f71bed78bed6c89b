/*
 * Creates or drops the MySQL tables that hold XML nodes and their typed values for one column of
 * one table. Each string in the two arrays is a template. The constructor stores the table name,
 * the column name and the connection. createStruct or dropStruct then puts both names into every
 * template and runs the templates in array order on that connection. main connects to a local
 * database, reads a flag and the two names from the command line, and runs one of the two
 * operations.
 */
package execute;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class TableStructureHandler {
    
    /**
     * Eight DDL templates with <tname> and <cname> placeholders. The node table comes first
     * because each later value table has a foreign key to it. The node table itself references
     * <tname>(<cname>), so that table and column must already exist. For example, table orders and
     * column items give CREATE TABLE node_orders_items with key ID_XML_NODE_orders_items. Each
     * value table has its own id, the node id, a typed VALUE and ID_XML_COL_VALUES. ON DELETE
     * CASCADE removes value rows together with their node. Only lt uses MyISAM, which its FULLTEXT
     * index on VALUE requires.
     */
    public final String[] createStruct = {
		"CREATE TABLE node_<tname>_<cname> ("+
            "ID_XML_NODE_<tname>_<cname> varchar(22) NOT NULL,"+
            "ID_XML_COL_VALUES varchar(22) NOT NULL,"+
            "X INTEGER NOT NULL,"+
            "Y INTEGER NOT NULL,"+
            "OWNER varchar(22) NOT NULL,"+
            "DEPTH INTEGER NOT NULL,"+
            "DEPTH_ID INTEGER NULL,"+
            "NAME_DEPTH_ID INTEGER NULL,"+
            "GEN_ID INTEGER NOT NULL,"+
            "NAME_ID INTEGER NULL,"+
            "NAMESPACE VARCHAR(45) NULL,"+
            "NODE_NAME VARCHAR(45) NULL,"+
            "NODE_TYPE INTEGER NULL,"+
            "XML_TYPE INTEGER NULL,"+
            "VALUE_TYPE INTEGER NULL,"+
            "TERMINAL TINYINT(1) NOT NULL,"+	
            "PRIMARY KEY(ID_XML_NODE_<tname>_<cname>),"+	
            "INDEX node_<tname>_<cname>_index1201(X),"+	
            "INDEX node_<tname>_<cname>_index1202(Y),"+	
            "INDEX node_<tname>_<cname>_index1211(GEN_ID),"+	
            "INDEX node_<tname>_<cname>_index1224(NODE_NAME),"+	
            "INDEX node_<tname>_<cname>_index1237(NODE_TYPE),"+	
            "INDEX node_<tname>_<cname>_index1418(ID_XML_COL_VALUES),"+
            "INDEX node_<tname>_<cname>_index1419(owner),"+	
            "FOREIGN KEY (ID_XML_COL_VALUES) REFERENCES <tname>"+
            "(<cname>) ON DELETE CASCADE) DEFAULT character set 'utf8' ENGINE=InnoDB ",

		/* Float*/
		"CREATE TABLE f_<tname>_<cname> ("+
            "ID_F_<tname>_<cname> varchar(22) NOT NULL,"+
            "ID_XML_NODE_<tname>_<cname> varchar(22) NOT NULL,"+
            "VALUE DOUBLE NOT NULL,"+
            "ID_XML_COL_VALUES varchar(22) NOT NULL,"+
			"PRIMARY KEY(ID_F_<tname>_<cname>),"+	
            "INDEX f_<tname>_<cname>_index1265(VALUE),"+	
            "INDEX f_<tname>_<cname>_index1266(ID_XML_NODE_<tname>_<cname>),"+
			"INDEX ID_XML_COL_VALUES_index1267(ID_XML_COL_VALUES),"+
			"FOREIGN KEY (ID_XML_NODE_<tname>_<cname>) REFERENCES node_<tname>_<cname>"+
			"(ID_XML_NODE_<tname>_<cname>) ON DELETE CASCADE) "+
			"DEFAULT character set 'utf8' ENGINE=InnoDB",
		
		/*String*/
		"CREATE TABLE st_<tname>_<cname> ("+
            "ID_ST_<tname>_<cname> varchar(22) NOT NULL,"+
            "ID_XML_NODE_<tname>_<cname> varchar(22) NOT NULL,"+
            "VALUE VARCHAR(255) NOT NULL,"+
            "ID_XML_COL_VALUES varchar(22) NOT NULL,"+
			"PRIMARY KEY(ID_ST_<tname>_<cname>),"+	
            "INDEX st_<tname>_<cname>_index1279(VALUE),"+	
            "INDEX st_<tname>_<cname>_index1266(ID_XML_NODE_<tname>_<cname>),"+
			"INDEX ID_XML_COL_VALUES_index1268(ID_XML_COL_VALUES),"+
			"FOREIGN KEY (ID_XML_NODE_<tname>_<cname>) REFERENCES node_<tname>_<cname>"+
			"(ID_XML_NODE_<tname>_<cname>) ON DELETE CASCADE) "+
			"DEFAULT character set 'utf8'ENGINE=InnoDB",

		/*Date*/
		"CREATE TABLE d_<tname>_<cname> ("+
            "ID_D_<tname>_<cname> varchar(22) NOT NULL,"+
            "ID_XML_NODE_<tname>_<cname> varchar(22) NOT NULL,"+
            "VALUE DATE NULL,"+
            "ID_XML_COL_VALUES varchar(22) NOT NULL,"+
			"PRIMARY KEY(ID_D_<tname>_<cname>),"+	
            "INDEX d_<tname>_<cname>_index1288(VALUE),"+	
            "INDEX d_<tname>_<cname>_index1266(ID_XML_NODE_<tname>_<cname>),"+
			"INDEX ID_XML_COL_VALUES_index1269(ID_XML_COL_VALUES),"+
			"FOREIGN KEY (ID_XML_NODE_<tname>_<cname>) REFERENCES node_<tname>_<cname>"+
			"(ID_XML_NODE_<tname>_<cname>) ON DELETE CASCADE) "+
			"DEFAULT character set 'utf8'ENGINE=InnoDB",

		/*Boolean*/
		"CREATE TABLE b_<tname>_<cname> ("+
            "ID_B_<tname>_<cname> varchar(22) NOT NULL,"+
            "ID_XML_NODE_<tname>_<cname> varchar(22) NOT NULL,"+
            "VALUE BOOL NULL,"+
            "ID_XML_COL_VALUES varchar(22) NOT NULL,"+
			"PRIMARY KEY(ID_B_<tname>_<cname>),"+	
            "INDEX b_<tname>_<cname>_index1376(VALUE),"+	
            "INDEX b_<tname>_<cname>_index1266(ID_XML_NODE_<tname>_<cname>),"+
			"INDEX ID_XML_COL_VALUES_index1270(ID_XML_COL_VALUES),"+
			"FOREIGN KEY (ID_XML_NODE_<tname>_<cname>) REFERENCES node_<tname>_<cname>"+
			"(ID_XML_NODE_<tname>_<cname>) ON DELETE CASCADE) "+
			"DEFAULT character set 'utf8'ENGINE=InnoDB",

		/*Time*/
		"CREATE TABLE t_<tname>_<cname> ("+
            "ID_T_<tname>_<cname> varchar(22) NOT NULL,"+
            "ID_XML_NODE_<tname>_<cname> varchar(22) NOT NULL,"+
            "VALUE TIME NULL,"+
            "ID_XML_COL_VALUES varchar(22) NOT NULL,"+
			"PRIMARY KEY(ID_T_<tname>_<cname>),"+	
            "INDEX t_<tname>_<cname>_index1390(VALUE),"+	
            "INDEX t_<tname>_<cname>_index1266(ID_XML_NODE_<tname>_<cname>),"+
			"INDEX ID_XML_COL_VALUES_index1271(ID_XML_COL_VALUES),"+
			"FOREIGN KEY (ID_XML_NODE_<tname>_<cname>) REFERENCES node_<tname>_<cname>"+
			"(ID_XML_NODE_<tname>_<cname>) ON DELETE CASCADE) "+
			"DEFAULT character set 'utf8'ENGINE=InnoDB",    
		
        /*LongString*/
		"CREATE TABLE lt_<tname>_<cname> ("+
            "ID_LT_<tname>_<cname> varchar(22) NOT NULL,"+
            "ID_XML_NODE_<tname>_<cname> varchar(22) NOT NULL,"+
            "VALUE LONGTEXT NOT NULL,"+
            "ID_XML_COL_VALUES varchar(22) NOT NULL,"+
			"PRIMARY KEY(ID_LT_<tname>_<cname>),"+	
            "FULLTEXT INDEX lt_<tname>_<cname>_index1298(VALUE), "+	
            "INDEX ID_XML_COL_VALUES_index1272(ID_XML_COL_VALUES),"+
            "INDEX lt_<tname>_<cname>_index1266(ID_XML_NODE_<tname>_<cname>),"+
			"FOREIGN KEY (ID_XML_NODE_<tname>_<cname>) REFERENCES node_<tname>_<cname>"+
			"(ID_XML_NODE_<tname>_<cname>) ON DELETE CASCADE)"+ 
			" DEFAULT character set 'utf8'ENGINE=MyIsam",
		
        /*No_Value*/
		"CREATE TABLE nv_<tname>_<cname> (idnv_<tname>_<cname> varchar(22) NOT NULL,"+
            "ID_XML_NODE_<tname>_<cname> varchar(22) NOT NULL,"+
            "VALUE VARCHAR(255) NULL,"+
            "ID_XML_COL_VALUES varchar(22) NOT NULL,"+
			"PRIMARY KEY(idnv_<tname>_<cname>),"+	
            "INDEX nv_<tname>_<cname>_index1266(ID_XML_NODE_<tname>_<cname>),"+
			"INDEX ID_XML_COL_VALUES_index1273(ID_XML_COL_VALUES),"+
			"FOREIGN KEY (ID_XML_NODE_<tname>_<cname>) REFERENCES node_<tname>_<cname>"+
			"(ID_XML_NODE_<tname>_<cname>) ON DELETE CASCADE) "+
			"DEFAULT character set 'utf8'ENGINE=InnoDB"		
	};
	
	/**
	 * The tables are dropped in reverse dependency order: the seven value tables come before
	 * node_<tname>_<cname>, because their foreign keys point to it. IF EXISTS lets a drop go on
	 * past tables that were never created.
	 */
	public final String[] dropStruct = {
		"DROP TABLE IF EXISTS f_<tname>_<cname>",
		"DROP TABLE IF EXISTS st_<tname>_<cname>",
		"DROP TABLE IF EXISTS d_<tname>_<cname>;",
		"DROP TABLE IF EXISTS b_<tname>_<cname>;",
		"DROP TABLE IF EXISTS t_<tname>_<cname>;",
		"DROP TABLE IF EXISTS lt_<tname>_<cname>;",
		"DROP TABLE IF EXISTS nv_<tname>_<cname>;",
		"DROP TABLE IF EXISTS node_<tname>_<cname>;"
		}; 
    /**
     * These names are substituted into every template and are set only by the constructor.
     */
    protected String tname;
    protected String cname;
    /**
     * Every statement runs on this connection. The instance methods never close it; main does.
     */
    protected Connection con;
    
    /** Creates a new instance of TableStructureHandler */
    public TableStructureHandler(Connection con,String tname,String cname) {
        
        this.cname = cname;
        this.tname = tname;
		this.con = con;
    }
    
    
    /**
     * Runs the templates one at a time in array order. A failing statement throws SQLException out
     * of the loop, so tables created before it stay in place and later templates are not
     * attempted.
     */
    public void createStruct() throws SQLException{
       PreparedStatement pst = null; 
       for(int i=0;i<createStruct.length;i++){
	   // Replaces every occurrence of each placeholder, including those inside index names and
	   // constraint targets, so all eight tables carry the same name suffix.
	   String localCreate = createStruct[i].replaceAll("<tname>",this.tname);
	   localCreate = localCreate.replaceAll("<cname>",this.cname);
	    try{
		pst = this.con.prepareStatement(localCreate);
		pst.execute();
		// Closing pst and setting it to null after success means the finally block closes it only
		// when prepare or execute threw.
		pst.close();
		pst = null;
			}finally{
			if(pst != null){
			    pst.close();
			    pst = null;
				}
			}
	    }
	
    }

    public void dropStruct() throws SQLException {
	PreparedStatement pst = null;
	// The loop is bounded by createStruct.length. Both arrays hold eight statements, so each drop
	// template runs exactly once.
	for(int i=0;i<createStruct.length;i++){
	    String localDrop = dropStruct[i].replaceAll("<tname>",this.tname);
	    localDrop = localDrop.replaceAll("<cname>",this.cname);
	    try{
		pst = this.con.prepareStatement(localDrop);
		pst.execute();
		pst.close();
		pst = null;
	    }finally{
		if(pst != null){
		    pst.close();
		    pst = null;
		}
	    }
	}
    }

    /**
     * Opens a connection to the local MySQL database named test with UTF-8 encoding and turns
     * auto-commit off. If the driver class is missing or an SQL error occurs, it prints the cause
     * to stderr and returns null instead of throwing.
     */
    protected static Connection connect() {
    
	// create a mysql database connection
	Connection con = null;
	    try
	    {
            String driverName = "com.mysql.jdbc.Driver"; // MySQL MM JDBC driver
			// Loading the driver class registers it with DriverManager before getConnection is
			// called.
			Class.forName(driverName); 

	    String serverName = "localhost";
	    String mydatabase = "test";
			
			
			
	    String url = new StringBuffer("jdbc:mysql://").append(serverName).append("/").
			append(mydatabase).append("?useUnicode=true&characterEncoding=utf8").toString(); // a JDBC url
         
			String username = "root";
	    String password = "";
				
	    con = DriverManager.getConnection(url, username, password);
	    con.setAutoCommit(false);
	    }
	    
	    catch(ClassNotFoundException e) {
    		
		System.err.println(new StringBuffer("Cant connect: ").append(e.toString()).toString());
            }
	    catch(SQLException e) {
    		
		System.err.println(new StringBuffer("Cant connect: ").append(e.toString()).toString());
	    }
	   
	    return con;
    }
    public static void printUsage() {
	System.out.println("Usage : java TableStructureHandler -c <tname> <cname>  to create the structure OR");    	
	System.out.println("Usage : java TableStructureHandler -d <tname> <cname>  to delete the structure");    		
    }	

    /**
     * Expects a flag followed by the table name and the column name. With fewer than three
     * arguments it prints the usage and exits with status 1. A flag other than -c or -d still
     * connects and closes, but runs no statement.
     */
    public static void main(String args[])throws Exception{
		
		if(args.length < 3)
		    {
			printUsage();
			System.exit(1);
		    }
		Connection con = connect(); 
		// connect has printed why it could not connect
		if (con == null) System.exit(1);
		TableStructureHandler tsh = new TableStructureHandler(con,args[1],args[2]);
		if(args[0].equals("-c")) tsh.createStruct();

		if(args[0].equals("-d")) tsh.dropStruct();
		con.close();
    }
}
