/*
 * Callback contract with a single no-argument notification, jobFinished.
 */
package org.priroria;

public interface IPriroRiaJobListener {
	public void jobFinished();
}
