package org.netbeans.jackpot.query;

import org.netbeans.jackpot.engine.CommandEnvironment;

/** Tells whether a command can run on an environment. */
public interface EnableTest
{
	/**
	 * Gets the whole environment, so a test may check its root, undo list or files.
	 */
	boolean isEnabled(CommandEnvironment env);
}
