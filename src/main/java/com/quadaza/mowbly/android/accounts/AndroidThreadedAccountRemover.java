/*
 * Wraps an AndroidAccountRemover so that the removal pass runs off the calling thread. Marking and
 * unmarking accounts go straight to the wrapped remover, while remove() hands the pass to an
 * AsyncTask.
 */
package com.quadaza.mowbly.android.accounts;

import android.content.Context;
import android.os.AsyncTask;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.accounts.AccountRemover;
import com.quadaza.mowbly.android.service.ApiService;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;

public class AndroidThreadedAccountRemover implements AccountRemover {

	protected AccountRemover mWrapped;
	protected Context context;
	
	public AndroidThreadedAccountRemover(Context context, EnterprisePreferenceService ps, ApiService as) {
		super();
		this.context = context;
		mWrapped = new AndroidAccountRemover(context, ps, as);
	}

	@Override
	public void addToRemove(Account account) {
		mWrapped.addToRemove(account);
	}

	@Override
	public void removeFromRemove(Account acc) {
		mWrapped.removeFromRemove(acc);
	}

	@Override
	public void remove() {
		// Returns at once, and the wrapped remover runs later on a background thread, so callers
		// cannot rely on marked accounts being gone when this call returns.
		new AccountRemoveTask().execute();
	}
	
	private class AccountRemoveTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			mWrapped.remove();
			return null;
		}
	}

}
