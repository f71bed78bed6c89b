/*
 * Parsed request to load a form definition. It holds the schema location, the form definition
 * location and a vector of expressions to save.
 */
package parsing.sql;

import java.util.Vector;

public class LoadFormDef implements ActionInterFace {
  private int actionType = LOAD_FORMDEF;
  private String formDefUrl = null;
  private String schemaUrl = null;
  private Vector listOfExpressionsToSave;

  public LoadFormDef(String schemaUrl, String formDefUrl, Object listOfterminals) {
    this.formDefUrl = formDefUrl;
    this.schemaUrl = schemaUrl;
    // The terminal list arrives as an Object and is cast here, so any value other than a Vector or
    // null throws ClassCastException during construction.
    listOfExpressionsToSave = (Vector)listOfterminals;
  }

  public int getActionType() {
    return actionType;
  }

  public String getSchemaName() {
    return schemaUrl;
  }

  public String getFormDefUrl() {
    return formDefUrl;
  }

  public Vector getListOfExpressionsToSave() {
    return listOfExpressionsToSave;
  }



}
