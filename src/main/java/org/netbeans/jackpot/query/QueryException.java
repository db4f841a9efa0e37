package org.netbeans.jackpot.query;

/** A query that cannot run. */
public class QueryException extends RuntimeException
{
	/**
	 * Unchecked, so a scan method can throw it without declaring it.
	 */
	public QueryException(String message)
	{
		super(message);
	}
}
