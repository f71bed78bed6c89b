/*
 * Parsed request to unload the schema at the given location; its action type is always
 * UNLOADSCHEMA.
 */
package parsing.sql;

public class UnloadSchema implements ActionInterFace {
    protected int type = UNLOADSCHEMA;
    protected String schemaUrl;
    
    public UnloadSchema(String structureUrl){
        this.schemaUrl = structureUrl;
    } 

    public int getActionType(){
        return type;
    }

    public String getSchemaUrl() {
      return schemaUrl;
    }
}
