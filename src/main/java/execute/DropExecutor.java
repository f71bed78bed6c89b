/*
 * Drops a table together with its XML bookkeeping. First, every XML column registered for the
 * table in xml_col_def has its node structure removed through TableStructureHandler. Then the
 * registry rows are deleted and committed, and the table itself is dropped and committed again.
 */
package execute;

import com.mysql.jdbc.XMLConnection;
import com.mysql.jdbc.XMLStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import parsing.sql.ActionInterFace;
import parsing.sql.Drop;

public class DropExecutor  {

  public DropExecutor(XMLConnection con, ActionInterFace d) throws SQLException {
    Drop drop = (Drop) d;
    Statement s = null;
    ResultSet rs = null;
    try {

      s = con.createStatement();
      ((XMLStatement) s).superExecute("select col_name from xml_col_def where table_name  = '" + escapeLiteral(drop.getTableName()) + "'");
      rs  = s.getResultSet();
      while (rs.next()){
        String col_name = rs.getString(1);
        // The table name is passed on exactly as parsed, without quote handling.
        TableStructureHandler tsh = new TableStructureHandler(con, drop.getTableName(), col_name);
        tsh.dropStruct();
      }
      rs.close();
      rs = null;
      s.close();
      s = null;
      s = con.createStatement();
      ((XMLStatement) s).superExecute("delete from xml_col_def where table_name = '" + escapeLiteral(drop.getTableName()) + "'");
      s.close();
      con.commit();
      s = null;
      s = con.createStatement();
      ((XMLStatement) s).superExecute("DROP TABLE IF EXISTS " + drop.getTableName());
      s.close();

      s = null;

      con.commit();
    }
    finally {
      // Closes whatever was left open when a step threw, since the success path nulls each closed
      // handle.
      if (rs != null){
        rs.close();
      }
      rs = null;
      if (s != null) {
        s.close();
      }
      s = null;
    }

}

  private static String escapeLiteral(String value) {
    if (value == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\\' || c == '\'') {
        sb.append(c);
      }
      sb.append(c);
    }
    return sb.toString();
  }

}
