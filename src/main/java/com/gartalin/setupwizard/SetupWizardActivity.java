/*
 * Hosts the wizard. It loads the main layout with back and next buttons, binds itself to the
 * shared WizardManager and lets the manager choose which step fragment is shown. Clicks are
 * forwarded to the current step's fragment, steps relabel and show or hide the two bottom buttons
 * through updateBottomBar, and byeAnimation plays the closing transition.
 */
package com.gartalin.setupwizard;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;

public class SetupWizardActivity extends Activity implements
        View.OnClickListener {

    private Button mNextButton;

    private Button mBackButton;

    protected WizardManager mManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mBackButton = findViewById(R.id.back_button);
        mNextButton = findViewById(R.id.next_button);
        // The manager is built from the application context and then given this activity, so steps
        // can reach its bottom bar through it.
        mManager = WizardManager.instance(getApplicationContext());
        mManager.setMainActivity(this);
        // Clears stale step fragments before choosing what to show; a fresh start adds the first
        // step, while after recreation the fragment Android restores stays.
        mManager.removeAllFragmentsButTheCurrentOne(getFragmentManager());
        if (savedInstanceState == null) {
            // First time initialization
            mManager.initFirstFragment(getFragmentManager());
            // The fragment is automatically restored by android
        }
    }

    @Override
    public void onClick(View button) {
        if (mManager != null) {
            WizardFragment wizardFragment = mManager
                    .getCurWizardStep(getFragmentManager());
            // Each step fragment decides what a click means.
            wizardFragment.onClick(button);
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key is ignored.
    }

    /**
     * Position 0 targets the back button and 1 the next button, and other positions are ignored;
     * resid is a string resource.
     */
    public void updateBottomBar(int position, int resid, int visible) {

        switch (position) {
            case 0:
                mBackButton.setVisibility(visible);
                mBackButton.setText(getResources().getString(resid));
                break;
            case 1:
                mNextButton.setVisibility(visible);
                mNextButton.setText(getResources().getString(resid));
                break;
            default:
                break;
        }
    }

    /**
     * Shrinks the root view to 90% and fades it out over 1000 ms with a decelerate factor of 3;
     * the animation starts on its own, and the listener hears when it ends.
     */
    public void byeAnimation(Animator.AnimatorListener listener) {
        View layoutRoot = findViewById(R.id.root);
        ViewPropertyAnimator a = layoutRoot.animate();
        a.setListener(listener);
        a.scaleX(0.9f).scaleY(0.9f).alpha(0);
        a.setDuration(1000).setInterpolator(new DecelerateInterpolator(3.f));
    }
}
