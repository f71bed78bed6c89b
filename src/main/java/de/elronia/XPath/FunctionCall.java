/*
 * Holds a function name and its ordered argument expressions, and prints them as name(arg1, arg2)
 * after the base Expr prefix; FilterExpr inspects this printed form to recognise position().
 */
package de.elronia.XPath;

import java.util.ArrayList;

/* 
 * This class represents a function call expr.  
 *  
 *   FunctionCall     ::=       FunctionName '(' ( Argument ( ',' Argument )* )? ')' 
 *   Argument         ::=       Expr 
 *  
 *
 */
public class FunctionCall 
	extends Expr {
	
	private String name;
	private ArrayList arguments;

	public FunctionCall(String thename) {
		name=thename;
		arguments= new ArrayList(1);
	}

	public void addArgument(Expr argument) {
		arguments.add(argument);
	}

	public Expr getArgument(int index) {
		// Out-of-range indexes yield null instead of throwing, so callers can probe past the end.
		if  ((index<0) || (index>=arguments.size()))
			return null;
		return (Expr)arguments.get(index);
	}

	public int getArgumentCount(){
		return arguments.size();
	}


	public String toString() {
		String res=super.toString();
		res+=name;
		res+="(";
		for (int i=0; i<getArgumentCount(); i++){
			res+=getArgument(i);
			if (i<getArgumentCount()-1)
				res+=", ";
		}
		res+=")";
		return res;
	}
}
