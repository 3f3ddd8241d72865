/*
 * Keeps a queue of accounts waiting for removal and works through it under one lock. Subclasses
 * supply the queue through setToRemoveAccounts, do the removal of one account in remove(Account),
 * and store the queue in persistToRemoveAccounts. Every add, drop and full pass ends with a
 * persist call while the lock is held, so the stored list follows the queue in memory.
 */
package com.quadaza.mowbly.accounts;

import com.quadaza.mowbly.pack.PackException;
import com.quadaza.mowbly.policy.PolicyViolationException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public abstract class BaseAccountRemover implements AccountRemover {

	/**
	 * Guards every read and replacement of mToRemoveAccounts, together with the persist call that
	 * follows it.
	 */
	protected Object mLock;
	protected Vector<Account> mToRemoveAccounts;

	public BaseAccountRemover() {
		mLock = new Object();
	}

	protected void setToRemoveAccounts(Vector<Account> toRemoveAccounts) {
		synchronized(mLock) {
			mToRemoveAccounts = toRemoveAccounts;
		}
	}

	/**
	 * setToRemoveAccounts must have run before this, because the queue is used without a null
	 * check. An account already in the queue (by equals) is not added twice, but the queue is
	 * still persisted.
	 */
	public void addToRemove(Account account) {
		if(account == null) {
			throw new NullPointerException("account cannot be null");
		}
		synchronized(mLock) {
			if(!mToRemoveAccounts.contains(account)) {
				mToRemoveAccounts.addElement(account);
			}
			persistToRemoveAccounts();
		}
	}

	/**
	 * Removing an account that is not queued changes nothing except that the queue is persisted
	 * again.
	 */
	public void removeFromRemove(Account account) {
		synchronized(mLock) {
			if(mToRemoveAccounts.contains(account)) {
				mToRemoveAccounts.removeElement(account);
			}
			persistToRemoveAccounts();
		}
	}

	/**
	 * Makes one attempt per queued account and rebuilds the queue from the failures. An account
	 * stays queued when remove returns false or throws one of the three caught exceptions.
	 * Example: with queue [a, b, c] and only b failing, the queue becomes [b]. A null or empty
	 * queue is left as it is and not persisted.
	 */
	public void remove() {		
		synchronized(mLock) {
			if((mToRemoveAccounts != null) && (mToRemoveAccounts.size() != 0)) {
				Vector<Account> remainingAccounts = new Vector<Account>();
				Enumeration<Account> enumeration = mToRemoveAccounts.elements();
				while(enumeration.hasMoreElements()) {
					Account account = enumeration.nextElement();
					boolean isRemoved = false;
					try {
						isRemoved = remove(account);
					}
					catch(IOException exception) {						
					}
					catch(PackException exception) {			
					}
					catch(PolicyViolationException exception) {		
					}
					if(!isRemoved) {
						remainingAccounts.addElement(account);
					}
				}
				mToRemoveAccounts = remainingAccounts;
				persistToRemoveAccounts();
			}
		}
	}

	protected abstract boolean remove(Account account) throws IOException, PackException, PolicyViolationException;

	protected abstract void persistToRemoveAccounts();

}
