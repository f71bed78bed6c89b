/*
 * Parsed SELECT statement holding a column list, a table list, a where clause, and optional sort
 * and group-by vectors. Delete, Update and Union extend this class to reuse these fields, each
 * passing null or empty parts it does not need.
 */
package parsing.sql;

import execute.SelectHelper;

import java.util.Vector;

public class Select implements ActionInterFace{
    protected Vector colList ;
    protected Vector tableList;
    protected Object whereClause;
    /**
     * Delete and Update declare their own type field, which hides this one, and each overrides
     * getActionType to return its own code.
     */
    protected int type = ActionInterFace.SELECT;
    protected Vector sortClause = null;
    protected Vector groupByClause;
    /**
     * With this constructor, sort and group-by are left null, so toString omits them.
     */
    public Select(Vector colList, Vector tableList, Object whereClause){
      this(colList, tableList, whereClause, null, null);
    }

    public Select(Vector colList, Vector tableList, Object whereClause,
                    Vector sortClause, Vector groupByClause){
      this.colList = colList;
      this.tableList = tableList;
      this.whereClause = whereClause;
      this.sortClause = sortClause;
      this.groupByClause = groupByClause;
    }

    public Vector getSortClause(){
      return sortClause;
    }

    public Vector getColList(){
      return colList;
    }

    public Vector getTableList(){
      return tableList;
    }
    
    public Object  getWhereClause(){
      return whereClause;
    }

    /**
     * Declared to return Object even though the field is a Vector, so callers must cast.
     */
    public Object getGroupByClause(){
        return groupByClause;
    }
        
    public int getActionType(){
        return type;
    }

    /**
    * Override the toString method from class Object;
    */
    public String toString() {
      // The text lists the tables after "select" and leaves out the column list. The where part is
      // always appended, printing "null" when there is no clause, while the group and order parts
      // appear only when set.
      StringBuffer select = new StringBuffer("select ");
      select.append(SelectHelper.collectionToString(tableList, ','));
      select.append(" where ").append(whereClause);
      if (groupByClause != null) {
        select.append(" group by ").append(groupByClause);
      }
      if (sortClause != null) {
        select.append(" order ").append(sortClause);
      }
      return select.toString();
    }
}
