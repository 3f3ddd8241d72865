/*
 * Moves policy violation handling off the calling thread: each handle call starts a new AsyncTask
 * whose background step forwards the violation to one shared
 * AndroidObligationPolicyViolationHandler. handle returns at once, so the caller sees no result or
 * exception from the wrapped handler. A violation without a pack takes the policy-only path even
 * when an account was given.
 */
package com.quadaza.mowbly.android.policy;

import android.os.AsyncTask;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.Policy;
import com.quadaza.mowbly.policy.PolicyViolationException;
import com.quadaza.mowbly.policy.PolicyViolationHandler;

public class AndroidThreadedObligationPolicyViolationHandler implements PolicyViolationHandler {

    private static final PolicyViolationHandler sWrappedPolicyViolationHandler;

    static {
        // Created once for the class and shared by every instance and task, so it is called from
        // background threads rather than the caller's thread.
        sWrappedPolicyViolationHandler = new AndroidObligationPolicyViolationHandler();
    }

    /**
     * Each task holds the arguments of one handle call and is executed once, since each call
     * creates a new task.
     */
    private class AsyncPolicyViolationHandler extends AsyncTask<Void, Void, Void> {
        private Account mAccount;
        private Pack mPack;
        private Policy mPolicy;
        private PolicyViolationException mPolicyViolationException;

        public AsyncPolicyViolationHandler(final Account account, final Pack pack,
                final Policy policy, final PolicyViolationException policyViolationException) {
            mAccount = account;
            mPack = pack;
            mPolicy = policy;
            mPolicyViolationException = policyViolationException;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A null pack selects the two-argument overload; the account is then dropped, even if
            // the four-argument handle supplied one.
            if (mPack == null) {
                sWrappedPolicyViolationHandler.handle(mPolicy, mPolicyViolationException);
            } else {
                sWrappedPolicyViolationHandler.handle(mAccount, mPack, mPolicy,
                        mPolicyViolationException);
            }

            return null;
        }
    }

    @Override
    public void handle(final Policy policy, final PolicyViolationException policyViolationException) {
        // Passes null account and pack, which routes the task to the policy-only overload.
        new AsyncPolicyViolationHandler(null, null, policy, policyViolationException).execute();
    }

    @Override
    public void handle(final Account account, final Pack pack, final Policy policy,
            final PolicyViolationException policyViolationException) {
        new AsyncPolicyViolationHandler(account, pack, policy, policyViolationException).execute();
    }
}
