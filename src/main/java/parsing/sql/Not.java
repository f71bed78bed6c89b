/*
 * Wraps one parsed condition operand to mark it as negated.
 */
package parsing.sql;

public class Not {
    protected Object val = null;
    
    public Not(Object val) {
        this.val = val;
    }
    public Object getVal() {
        return val;
    }
}
