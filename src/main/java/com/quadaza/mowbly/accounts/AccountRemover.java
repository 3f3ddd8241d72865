/*
 * Declares a persisted queue of accounts awaiting removal from the server: addToRemove fills the
 * queue and remove() drains it, keeping the failures for a later retry.
 */
package com.quadaza.mowbly.accounts;

/**
 * Removes accounts from the server later: accounts are queued, and remove() retries the queue.
 */
public interface AccountRemover {
	/**
	 * Queues the account and persists the queue.
	 */
	public void addToRemove(Account account);
	public void removeFromRemove(Account account);
	/**
	 * Tries to remove each queued account; the failures stay queued.
	 */
	public void remove();
}
