/*
 * Receives progress: beginTask with a total, then worked increments, then done.
 */
package com.fensalix.db;

public interface IProgressMonitor {
	void beginTask(String msg, int total);

	void worked(int i);

	void done();
}
