/*
 * Parsed DELETE statement stored as a Select over one table, with an empty column list and the
 * given where clause.
 */
package parsing.sql;

import java.util.Vector;

public class Delete extends Select implements ActionInterFace{  
    protected int type = ActionInterFace.DELETE;
    
    public Delete(String table_name, Object where_clause){
        // The anonymous Vector subclass adds the table name and returns itself, which builds a
        // one-element table list inline inside the super call.
        super(new Vector(), new Vector(){
            public Vector get(String tName) {
                add(tName);
                return this;
            }
        }.get(table_name), where_clause);
    }
    
    public int getActionType(){
        return type;
    }
}
