/*
 * Numeric codes for each kind of parsed statement. Every statement object implements getActionType
 * to return one of these codes, so callers can branch on it without type checks.
 */
package parsing.sql;

public interface ActionInterFace {
    public static final int LOAD_SCHEMA = 1;
    public static final int LOAD_FORMDEF = 2;
    public static final int CREATE_TABLE = 3;
    public static final int INSERT = 4;
    public static final int SELECT = 5;
    public static final int DELETE = 6;
    public static final int UPDATE = 7;
    public static final int DROP = 8; 
    public static final int UNLOADSTRUCTURE = 9;
    public static final int UNLOADSCHEMA = 10;
    public static final int UNION = 11;
    
    public int getActionType();
}
