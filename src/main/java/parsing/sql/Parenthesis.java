/*
 * Wraps a parsed expression to record that it appeared inside parentheses.
 */
package parsing.sql;

public class Parenthesis {
    protected Object val = null;
    
    public Parenthesis(Object o){
        val = o;
    }
    public Object getVal(){
        return val;
    }
}
