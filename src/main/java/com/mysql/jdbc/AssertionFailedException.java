package com.mysql.jdbc;

/**
 * Thrown when an exception that should never occur was thrown.
 * 
 */
public class AssertionFailedException extends RuntimeException
{

	/**
	 * Creates a new AssertionFailedException.
	 * 
	 * @param ex
	 *            the original exception
	 * 
	 */
	public AssertionFailedException(Exception ex)
	{
		super("ASSERT FAILS: Exception " + ex.toString() + " that should not be thrown, was thrown");
	}

	/**
	 * Raises an assertion failed exception based on the given exception
	 * 
	 * @param ex
	 *            the original exception
	 */
	public static void shouldNotHappen(Exception ex)
			throws AssertionFailedException
	{
		throw new AssertionFailedException(ex);
	}

}
