/*
 * Wraps a condition operand with a flag telling whether the test is EXISTS or its negation.
 */
package parsing.sql;

public class ExistsOrNot {
    private Object val = null;
    private boolean exists;

    public ExistsOrNot(boolean exists, Object val){
        this.val = val;
        this.exists = exists;
    }

    public Object getVal(){
        return val;
    }
    
    public boolean isExists() {
        return exists;
    }
}
