/*
 * Parsed request to load a schema by name, optionally with its XML text; getSchemaValue returns
 * null when only the name was given.
 */
package parsing.sql;

public class LoadSchema implements ActionInterFace {
  private int actionType = LOAD_SCHEMA;
  private String schemaName = null;
  private String schemaXML = null;

  public LoadSchema(String schemaName) {
    this.schemaName = schemaName;
  }

  public LoadSchema(String schemaName, String schemaXML) {
    this.schemaName = schemaName;
    this.schemaXML = schemaXML;
  }

  public int getActionType() {
    return actionType;
  }


  public String getSchemaName() {
    return schemaName;
  }

  public String getSchemaValue() {
    return schemaXML;
  }

}
