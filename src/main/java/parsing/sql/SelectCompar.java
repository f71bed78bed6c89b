package parsing.sql;

/**
 * A comparison: its left side is a ComparMember, the right side a ComparMember or null (IS NULL).
 */
public class SelectCompar extends BoolOp {

    public SelectCompar(ComparMember left, String op, Object right){
        super(left, op, right);
    }

    public ComparMember getLeft(){
        return (ComparMember) left;
    }

    public void setOp(String op){
        this.operator = op;
    }
}
