/*
 * Unregisters an XML schema. The constructor casts the action to UnloadSchema, strips single
 * quotes from its URL, deletes the matching xml_form_sch rows through a bound parameter, closes
 * the statement even on failure, then commits.
 */
package execute;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import parsing.sql.ActionInterFace;
import parsing.sql.Helper;
import parsing.sql.UnloadSchema;

public class UnloadSchemaExecutor {
	
	public UnloadSchemaExecutor(Connection con,ActionInterFace action) throws SQLException{
		//Cast the action to get the unload schema action 
	UnloadSchema unloadSchema = (UnloadSchema) action;
		String schemaKey = Helper.removeSingleQuote(unloadSchema.getSchemaUrl());
		PreparedStatement statement = con.prepareStatement("delete from xml_form_sch where url_xml_form_sch = ? ");
		try {
			statement.setString(1,schemaKey);
			statement.execute();
		} finally {
			statement.close();
		}
		con.commit();
		}

}
