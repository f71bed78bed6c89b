/*
 * Parsed INSERT statement holding the target table, a column list and a value list exactly as
 * passed; its action type is always INSERT.
 */
package parsing.sql;

import java.util.Vector;

public class Insert implements ActionInterFace{
    protected Vector col_list;
    protected Vector col_value;
    protected String table_name;
    
    /**
     * The vectors are stored by reference, so later changes made by the caller show through the
     * getters.
     */
    public Insert(String table_name, Vector col_list, Vector col_value){
        this.table_name = table_name;
        this.col_list = col_list;
        this.col_value = col_value;
    }
    
    public String getTableName(){
        return table_name;
    }
    
    public Vector getColList(){
        return col_list;
    }
    
    public Vector getColValue(){
        return col_value;
    }
    
    public int getActionType(){
        return ActionInterFace.INSERT;
    }
}
