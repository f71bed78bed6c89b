/*
 * An XPath variable reference that keeps its name and prints it with a leading "$".
 */
package de.elronia.XPath;

public class Variable extends Expr {
	String name;
	
	public Variable(String thename) {
		this.name = thename;
	}
	
	public String toString() {
		return "$" + this.name;
	}
	
	public String getName() {
		return this.name;
	}
}
