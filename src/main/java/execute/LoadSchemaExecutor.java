package execute;

import java.sql.Connection;
import java.sql.SQLException;

import parsing.sql.ActionInterFace;
import parsing.sql.Helper;
import parsing.sql.LoadSchema;

public class LoadSchemaExecutor extends SchemaLoader {

    /**
     * Lance la recuperation du XML SCHEMA + 
     * le STORE
     * @param con
     * @param action
     * @throws java.sql.SQLException
     */
	public LoadSchemaExecutor(Connection con, ActionInterFace action)
			throws SQLException {
		// Only an action of type 1 is accepted; any other throws before anything is stored.
		super();
		
		//test si l'action correspond
		if (!(action.getActionType()==ActionInterFace.LOAD_SCHEMA))
			throw new SQLException("Load schema asked but given action is not LOAD_SCHEMA");
		
		
		
		//lancement
		String schema=null;
		
		//test si schema given
		if ( ((LoadSchema)action).getSchemaValue()!=null )
			schema=((LoadSchema)action).getSchemaValue();
		else
			schema=loadSchema(((LoadSchema)action).getSchemaName());
		
		// An inline schema value takes precedence over loading by name. Single quotes are stripped
		// from the name and the content before the insert.
		StoreSchema(con,"insert into xml_form_sch(url_xml_form_sch, content_xml_form_sch) values (?,?)",Helper.removeSingleQuote(((LoadSchema)action).getSchemaName()),Helper.removeSingleQuote(schema));
		
		// The insert becomes durable only with this commit.
		con.commit();
		
	}

}
