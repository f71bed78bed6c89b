/*
 * Parsed DROP statement naming the table to remove; its action type is always DROP.
 */
package parsing.sql;

public class Drop implements ActionInterFace {
    protected int type = ActionInterFace.DROP; 
    protected String tableName = null;
    
    public Drop(String tableName){
        this.tableName = tableName;
    }
    
    public int getActionType(){
        return type;
    }
    
    public String getTableName(){
        return tableName;
    }
}
