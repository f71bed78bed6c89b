/*
 * Reads the single value that an XPath expression selects inside one stored XML document. getValue
 * builds one SQL query. Its select list has one value column per storage type, taken from
 * left-joined value tables, followed by the value_type of the node the path owns. The where clause
 * combines the XPath conditions, the join to the main table and the root key as the only bound
 * parameter. The first row's value_type then picks which value column to return.
 */
package com.mysql.jdbc;

import de.elronia.XPath.Clause;
import de.elronia.XPath.Parser.ParseException;

import execute.SelectHelper;
import execute.StorageType;

import java.sql.SQLException;

public class XmlPartReader {

	/**
	 * Returns null when no row matches. A ParseException from the XPath is rethrown as an
	 * SQLException.
	 */
	public static String getValue (Connection conn, String table, String column, String root, String xpath) throws SQLException {
		String value = null;
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		StringBuffer sql = new StringBuffer("select ");

		StringBuffer where = new StringBuffer(" where ");
		try {

			// Build the xpath clause
			Clause xpathClause = SelectHelper.getClauseForXpath(table, column, xpath);
			where.append(xpathClause.getClause());
			where.append(" and ");
			where.append(SelectHelper.joinXpathClauseToMainTable(table, column, "t1"));
			where.append(" and ");
			where.append(table).append('.').append(column);
			where.append("=?");

                        // Build the select clause
                        String[] alias = new String[StorageType.STORAGE_TYPES.length];

                        // append the value-field of every table
                        for (int i = 1; i < StorageType.STORAGE_TYPES.length; i++) {
                                // The loop starts at 1 so that alias i lands at select position i,
                                // which is 1-based; this lets value_type later index the column
                                // directly.
                                alias[i] = SelectHelper.generateValueTableAlias();
				if (i != 1)
					sql.append(',');
				sql.append(alias[i]).append(".value");
                        }
			// value_type follows the value columns, read from the table alias t plus the clause
			// owner, e.g. t3 for owner 3.
			sql.append(',').append('t').append(xpathClause.getOwner());
			sql.append('.').append("value_type");
			sql.append(" from (");
			sql.append(table).append(',').append(SelectHelper.getTableListForXpathClause(xpathClause, table, column));
			sql.append(')');
                        for (int i = 1; i < StorageType.STORAGE_TYPES.length; i++) {
                                sql.append(' ').append(SelectHelper.leftJoinValueTableOnXpathClause(SelectHelper.getValueTableName(StorageType.STORAGE_TYPES[i], table, column), alias[i], table, column, new StringBuffer("t").append(xpathClause.getOwner()).toString()));
                        }
			// The where clause comes last, after the joins, and carries the single placeholder for
			// the root key.
			sql.append(where);
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, root);
                        rs = stmt.executeQuery();

			if (rs.next()) {
				String valueTypeString = rs.getString("value_type");
				int valueType = -1;
				if (valueTypeString != null) {
					valueType = Integer.parseInt(valueTypeString);
				}
				// value_type doubles as the column position of the matching value; integers (0)
				// share the float table at position 1. Only the first row is read, and no row
				// returns null.
				value = rs.getString(valueType == StorageType.INTEGER ? StorageType.FLOAT : valueType);
				// value type 5 is stored as 1/0
				if (valueType == StorageType.BOOL && value != null) {
					// Any stored value other than "1" reads as "false".
					value = "1".equals(value) ? "true" : "false";
				}
			}
			return value;
		} catch (ParseException pe) {
			throw new SQLException(pe.getMessage());
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
	}
}
