/*
 * Scans the trees of a command environment, which must be set with attachTo before apply or
 * getRootNode is used. Messages go to one shared logger.
 */
package org.netbeans.jackpot.query;

import com.sun.source.tree.Tree;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.netbeans.jackpot.engine.CommandEnvironment;
import org.netbeans.jackpot.tree.TreeScanner;

/**
 * A scan over the trees of a command environment.
 */
public class Query<R,P> extends TreeScanner<R,P>
{
	protected CommandEnvironment env;
	protected PositionModel model;
	private final static Logger logger = Logger.getLogger("org.netbeans.jackpot");

	public void attachTo(CommandEnvironment env)
	{
		this.env = env;
		// Each attach creates a fresh position model.
		model = new PositionModel();
	}

	public void apply()
	{
		apply(getRootNode());
	}

	public void apply(Tree tree)
	{
		// The scan runs with a null parameter.
		tree.accept(this, null);
	}

	public Tree getRootNode()
	{
		return env.getRootNode();
	}

	public void note(String message)
	{
		logger.info(message);
	}

	public void error(String message)
	{
		logger.severe(message);
	}

	public void error(Throwable t)
	{
		logger.log(Level.SEVERE, t.toString(), t);
	}
}
