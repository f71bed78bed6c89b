/*
 * Describes one column of a table definition: a type code from the constants below, a name, and
 * optional extra text, length and nullability. The two richer constructors each delegate to the
 * two-argument one and then set their single extra value.
 */
package parsing.sql;

public class ColDefElem{
    public static final int INT = 1;
    public static final int VARCHAR = 2;
    public static final int XMLTYPE = 3;
    public static final int DATE = 4;
    public static final int TIMESTAMP = 5;
    
    protected int type;
    protected String name;
    protected String info;
    protected int len;
    protected boolean nullable;
    
    /**
     * Defaults are empty info, length 0 and nullable true, so the other constructors only override
     * the one value they receive.
     */
    public ColDefElem(int type, String name){
        this.info = "";
        len = 0;
        nullable = true;
        
        this.type = type;
        this.name = name;
    }
    
    public ColDefElem(int type, String name, String info) {
        this(type, name);
        this.info = info;
    }
    
    public ColDefElem(int type, String name, int len){
        this(type, name); 
        this.len = len;
    }
    
    public int getType(){
        return type;
    }
    
    public String getName(){
        return name;
    }
    
    public int getLen(){
        return len;
    }
    
    public String getInfo() {
        return info;
    }
    
    /**
     * Nullability is the only property that can change after construction.
     */
    public void setNullAble(boolean nullable){
        this.nullable = nullable;
    }
    public boolean getNullAble(){
        return nullable;
    }
}
