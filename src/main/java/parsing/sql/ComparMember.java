/*
 * Represents one operand of a comparison, tagged with a type code from the constants below. Each
 * operand holds a value and, for XML operands, an XPath expression applied to the column named by
 * that value. The type can be reassigned after construction.
 */
package parsing.sql;
 
public class ComparMember {
    public final static int NUM =1;
    public final static int COL_IDENT =2;
    public final static int TEXT_STRING = 3;
    public final static int XML = 4;
    public final static int NULL = 5;
    public final static int DATE = 6;
    public final static int SYSDATE = 7;
    public final static int TERMLIST = 8;
    public final static int QUESTIONMARK = 9;
    public final static int SUBSQL = 10;
    
    protected int type = 0;
    protected Object val = null;
    protected String xpath = null;
    
    public ComparMember( int type, Object val){
        this.type = type;
        this.val = val;
    }
    
    /**
     * The two-string form always produces an XML operand whose value is the column identifier.
     */
    public ComparMember( String identCol, String xpath_expre){
        this.type = XML;
        this.val = identCol;
        this.xpath = xpath_expre;
    }
    
    public ComparMember( int type, String identCol, String xpath_expre){
        this.type = type;
        this.val = identCol;
        this.xpath = xpath_expre;
    }
    
    public int getType(){
        return type;
    }
    
    public void setType(int type){
        this.type = type;
    }
    
    public Object getVal(){
        return val;
    }
    
    /**
     * Casts the stored value, so it throws ClassCastException when that value is not a String.
     */
    public String getStringVal() {
        return (String)val;
    }
    
    public String getXpath(){
        return xpath;
    }
}
