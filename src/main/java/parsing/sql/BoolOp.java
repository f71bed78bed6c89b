/*
 * Holds one binary node of a parsed boolean condition: a left and a right operand of any type,
 * joined by an operator string kept exactly as given.
 */
package parsing.sql;

public class BoolOp {
    protected Object left = null;
    protected Object right = null;
    protected String operator = null;
    
    /**
     * The argument order is left, operator, right, which differs from the field order.
     */
    public BoolOp(Object left, String op, Object right){
        this.left = left;
        this.right = right;
        this.operator = op;
    }
    
    public Object getLeft(){
        return left;
    }
    
    public Object getRight(){
        return right;
    }
    
    public String getOp(){
        return operator;
    }
}
