/*
 * Parsed UPDATE statement that reuses Select with a null column list and adds the list of SET
 * assignments.
 */
package parsing.sql;

import java.util.Vector;

public class Update extends Select {    
    /**
     * Hides Select.type; getActionType below reads this field, so it returns UPDATE.
     */
    protected int type = ActionInterFace.UPDATE;
    protected Vector set_member_list;
 
    public Update(Vector table_list, Vector set_member_list, Object where_clause){
        super(null, table_list, where_clause);
        this.set_member_list = set_member_list;
    }
    
     public int getActionType(){
       return type;
     }
     
     public Vector getSetMemberList(){
        return set_member_list;
     }
}
