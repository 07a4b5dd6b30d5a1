/*
 * Base class for each setup wizard page: a subclass calls initWizardFragment on its freshly
 * created view, which applies the title and system UI settings and marks the UI as ready, so
 * onResume can refresh the shared bottom bar. Back and next clicks go to the process-wide
 * WizardManager, which swaps fragments with animations. While a transition animator runs, the page
 * ignores clicks, so one press cannot start a second step change.
 */
package com.gartalin.setupwizard;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public abstract class WizardFragment extends Fragment implements Animator.AnimatorListener, View.OnClickListener {
    /**
     * Singleton looked up from the application context, so every page shares the same step list
     * and current step.
     */
    protected WizardManager mManager;
    private int mTitleResId;
    private TextView mTitleTv;
    private boolean mUiInitDone = false;
    /**
     * True between onAnimationStart and onAnimationEnd of this page's transition animator; onClick
     * drops presses while it is set.
     */
    private boolean mFreezed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mManager = WizardManager.instance(getActivity().getApplicationContext());
    }
    protected void initWizardFragment(View v) {
        String tvdongle = SystemProperties.get("ro.product.model");
        // Only the TVDongle model gets full screen; any other model, or a null value, leaves the
        // window flags alone.
        if(tvdongle!=null && tvdongle.equals("TVDongle")){
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        mTitleTv = v.findViewById(R.id.wizard_title);
        // A title id of 0 means setTitleResId was never called, so the layout's own text is kept.
        if (mTitleTv != null && mTitleResId != 0) {
            mTitleTv.setText(mTitleResId);
        }
        hideSystemBar(v);
        mUiInitDone = true;
    }
    private void hideSystemBar(View view){
        // status bar disable flags (0x5F0000)
        view.setSystemUiVisibility(6225920);
    }
    public void setTitleResId(int resId) {
        mTitleResId = resId;
    }
    @Override
    public void onClick(View button) {
        // A detached fragment has no activity or FragmentManager to step with, and clicks during a
        // transition are ignored.
        if (getActivity() == null || mFreezed) return;
        switch (button.getId()) {
            case R.id.back_button:
                onPrevious();
                break;
            case R.id.next_button:
                onNext();
                break;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // A subclass must call initWizardFragment while creating its view; otherwise the first
        // resume throws here.
        if (!mUiInitDone) {
            throw new IllegalStateException("WizardFragment: initWizardFragment has not been called just after creating the view!");
        } else {
            updateBottomBar();
        }
    }
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator anim = null;
        // nextAnim is 0 when the transaction set no custom animation; returning null then means no
        // animator runs and the page never freezes.
        if (nextAnim != 0) {
            anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
            if (anim != null) { // care of a NPE here
                anim.addListener(this);
            }
        }
        return anim;
    }
    public void onPrevious() {
        mManager.goPreviousStep(this, getFragmentManager());
    }
    public void onNext() {
        mManager.goNextStep(this, getFragmentManager());
    }
    public void onReloadThisFragment() {
        updateBottomBar();
    }
    protected void updateBottomBar() {
        // position 0 is the back button, 1 the next button
        mManager.updateBottomBar(0, R.string.previous_action, View.VISIBLE);
        mManager.updateBottomBar(1, R.string.next_action, View.VISIBLE);
        // isFirstStep reads the manager's current step, which goToStep updates before showing this
        // page, so the back button is hidden only on the step that initFirstFragment marked first.
        if (mManager.isFirstStep()) {
            mManager.updateBottomBar(0, R.string.previous_action, View.GONE);
        }
    }
    @Override
    public void onAnimationCancel(Animator animation) {
        // nothing
    }
    @Override
    public void onAnimationEnd(Animator animation) {
        mFreezed = false;
    }
    @Override
    public void onAnimationRepeat(Animator animation) {
        // nothing
    }
    @Override
    public void onAnimationStart(Animator animation) {
        mFreezed = true;
    }
}
