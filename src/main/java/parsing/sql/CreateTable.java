/*
 * Parsed CREATE TABLE statement, built either from a vector of column definitions or from a select
 * query, with the select form optionally temporary.
 */
package parsing.sql;

import java.util.Vector;

public class CreateTable implements ActionInterFace{
    protected Vector colDef = null;
    protected String tableName = null;
    private boolean temporary = false;
    private Select select = null;

    public CreateTable(String tableName, Vector colDef){
        this.colDef = colDef;
        this.tableName = tableName;
    }

    /**
     * colDef stays null in this form and select stays null in the other, so withSelect tells which
     * one was built.
     */
    public CreateTable(String tableName, Select select, boolean temporary){
      this.tableName = tableName;
      this.select = select;
      this.temporary = temporary;
    }

    public int getActionType(){
        return ActionInterFace.CREATE_TABLE;
    }

    public String getTableName(){
        return tableName;
    }

    public Vector getColDef(){
        return colDef;
    }

    public boolean isTemporary() {
      return temporary;
    }

    public Select getSelect() {
      return select;
    }

  /**
   * True only for an object built by the select-based constructor.
   */
  public boolean withSelect() {
    if(select != null)
      return true;
    else
      return false;
  }
}
