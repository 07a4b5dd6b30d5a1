/*
 * Offers to add an account of type "com.google" during setup. On creation, AccountAnalyzer asks
 * AccountManager to confirm credentials for each existing account of that type, one after another.
 * It sets mCheckCompleted once all are tried or once a reply asks for user input, which also sets
 * mEnableFallback. The create button starts addAccount only after that check. The shared mCallback
 * shows success or failure in the text view and flags a success, which onResume turns into onNext,
 * while the bottom bar's next button is relabeled as setting up later.
 */
package com.gartalin.setupwizard;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class SetupGoogleAccount extends WizardFragment {
    private PendingIntent mPendingIntent;

    private TextView mTextView;

    private Button mButtonCreate;

    /**
     * Set when a confirmCredentials reply carries an intent; it also ends the scan early.
     */
    private boolean mEnableFallback = false;

    /**
     * Gates the create button; it stays false until the scan ends.
     */
    private boolean mCheckCompleted = false;

    private boolean mIsGoogleSettup = false;

    /**
     * Set through mCallback after an account is added, and cleared by the onResume that advances
     * the wizard.
     */
    private boolean mIsFromGoogleSettupSuccess = false;

    /**
     * Starts the scan asynchronously; replies arrive through AccountAnalyzer.run, so this returns
     * before mCheckCompleted changes.
     */
    private void maybeEnableFallback(final Context context) {
        final AccountManager accountManager = AccountManager.get(context);
        final AccountAnalyzer accountAnalyzer = new AccountAnalyzer(accountManager);
        accountAnalyzer.start();
    }

    private class AccountAnalyzer implements AccountManagerCallback<Bundle> {
        private final AccountManager mAccountManager;

        private final Account[] mAccounts;

        private int mAccountIndex;

        private AccountAnalyzer(AccountManager accountManager) {
            mAccountManager = accountManager;
            // The account list is taken once here, so accounts added later are not scanned.
            mAccounts = accountManager.getAccountsByType("com.google");
        }

        /**
         * Ends the scan when fallback is on or every account has been tried, so with no accounts
         * it ends at once; otherwise it confirms the current account with this object as callback,
         * and a null handler delivers the reply on the main thread.
         */
        private void next() {

            if (mEnableFallback || (mAccountIndex >= mAccounts.length)) {
                mCheckCompleted = true;
            } else {
                mAccountManager.confirmCredentials(mAccounts[mAccountIndex], null, null, this,
                        null);
            }
        }

        public void start() {
            mEnableFallback = false;
            mAccountIndex = 0;
            next();
        }

        @Override
        public void run(final AccountManagerFuture<Bundle> future) {
            try {
                final Bundle result = future.getResult();
                // A KEY_INTENT in the result means confirming needs the user's input, which
                // switches fallback on.
                final Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
                if (intent != null) {
                    mEnableFallback = true;
                }
            } catch (OperationCanceledException e) {
            } catch (IOException e) {
            } catch (AuthenticatorException e) {
            } finally {
                // Runs after a success and after every caught failure alike, so one failing
                // account does not stall the scan.
                mAccountIndex++;
                next();
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Moves to the next step once, on the first resume after a successful add.
        if (mIsFromGoogleSettupSuccess) {
            mIsFromGoogleSettupSuccess = false;
            onNext();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maybeEnableFallback(getActivity());
        setTitleResId(R.string.google_message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("TheEnd", "onCreateView : savedInstanceState=" + savedInstanceState);
        View v = inflater.inflate(R.layout.activity_google, null);
        initWizardFragment(v);
        mTextView = v.findViewById(R.id.google_add_message);
        mButtonCreate = v.findViewById(R.id.create);
        mButtonCreate.setOnClickListener(this);
        return v;
    }

    @Override
    protected void updateBottomBar() {
        super.updateBottomBar();
        // Position 1 is the next button, which here reads as setting up later.
        mManager.updateBottomBar(1, R.string.google_setup_later, View.VISIBLE);
    }

    private void addAccount(String accountType) {
        final Bundle addAccountOptions = new Bundle();
        // Request code 0 and an empty intent limited to this package; it goes to the authenticator
        // as the "pendingIntent" option and is cancelled once an account is added.
        mPendingIntent =
                PendingIntent.getBroadcast(getActivity(), 0,
                        new Intent().setPackage(getActivity().getPackageName()),
                        PendingIntent.FLAG_IMMUTABLE);
        addAccountOptions.putParcelable("pendingIntent", mPendingIntent);
        // Passing the activity lets AccountManager start the authenticator's screens itself; the
        // outcome arrives in mCallback.
        AccountManager.get(getActivity()).addAccount(accountType, null, null,
                addAccountOptions, getActivity(), mCallback, null);
    }

    private AccountManagerCallback<Bundle> mCallback = new AccountManagerCallback<Bundle>() {

        boolean mIsSuccessed = false;

        @Override
        public void run(final AccountManagerFuture<Bundle> future) {
            // Reset on each run because the same callback object serves every addAccount call.
            mIsSuccessed = false;
            try {
                // Set once getResult returns; user cancellation sets it too. Both then skip the
                // failure text in finally, which a failure to add shows.
                final Bundle bundle = future.getResult();
                mIsSuccessed = true;
                bundle.keySet();
                if (mPendingIntent != null) {
                    mPendingIntent.cancel();
                }
                // The success flag is set through mHandler rather than directly; onResume reads
                // it.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mIsFromGoogleSettupSuccess = true;
                    }
                });
                mTextView.setText(getActivity().getResources().getString(
                        R.string.google_setup_message));

                if (Log.isLoggable("TheEnd", Log.VERBOSE)) {
                    Log.v("TheEnd", "account added: " + bundle);
                }
            } catch (OperationCanceledException e) {
                mIsSuccessed = true;
                if (Log.isLoggable("TheEnd", Log.VERBOSE)) {
                    Log.v("TheEnd", "addAccount was canceled");
                }
            } catch (IOException e) {
                if (Log.isLoggable("TheEnd", Log.VERBOSE)) {
                    Log.v("TheEnd", "addAccount failed: " + e);
                }
            } catch (AuthenticatorException e) {
                if (Log.isLoggable("TheEnd", Log.VERBOSE)) {
                    Log.v("TheEnd", "addAccount failed: " + e);
                }
            } finally {
                // Only I/O and authenticator failures leave the flag unset, so only they show the
                // failure text.
                if (!mIsSuccessed) {
                    mTextView.setText(getResources().getString(
                            R.string.google_setup_failed_message));
                }
            }
        }
    };

    Handler mHandler = new Handler();

    @Override
    public void onClick(View button) {
        switch (button.getId()) {
            case R.id.create:
                // Until the scan has finished, a tap posts an empty task and nothing visible
                // happens.
                if (mCheckCompleted) {
                    addAccount("com.google");
                    mIsGoogleSettup = true;
                } else if (!mCheckCompleted) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "there is any account created .", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                    mButtonCreate.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                // Other buttons go to the shared wizard handling.
                super.onClick(button);
                break;
        }
    }
}
