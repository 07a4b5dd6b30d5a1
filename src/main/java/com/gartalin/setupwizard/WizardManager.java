/*
 * Builds the ordered list of setup steps once, filtered by system properties and device
 * capabilities, and moves the wizard between them by hiding, showing and adding fragments tagged
 * per step. The single instance holds the current step, which pages query through isFirstStep.
 * setMainActivity must be called before any bottom-bar update or finish, and initFirstFragment
 * must run before the current step is read. Pages call goNextStep or goPreviousStep with
 * themselves; the manager finds their index by class and runs an animated transaction. After the
 * last step it asks the activity for its closing animation and finishes when that ends.
 */
package com.gartalin.setupwizard;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemProperties;

import com.gartalin.setupwizard.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class WizardManager implements Animator.AnimatorListener {
    private static WizardManager sManager;
    /**
     * Read once at class load; toShow searches it for item names, e.g. a value of "wifi,time"
     * hides the Wi-Fi and date/time steps.
     */
    private static String sRemoveItems = SystemProperties.get("ro.wmt.ui.setupwizard_remove","");
    /** Implementation of a wizard step */
    public static class WizardStep {
        /**
         * Set only by initFirstFragment, and only on the list's first entry.
         */
        private boolean mIsFirstStep;
        private Class<WizardFragment> mFragmentClass;
        private int mTitleId;
        /**
         * @param fragmentClass
         * @param titleId The title resource id
         */
        public WizardStep( Class fragmentClass, int titleId) {
            mIsFirstStep = false;
            mFragmentClass = fragmentClass;
            mTitleId = titleId;
        }
        public Class<WizardFragment> getFragmentClass() {
            return mFragmentClass;
        }
        public int getTitleId() {
            return mTitleId;
        }
        public void setIsFirstStep(boolean aIsFirstStep) {
            mIsFirstStep = aIsFirstStep;
        }
        public boolean isFirstStep() {
            return mIsFirstStep;
        }
        /**
         * The tag is the title resource id in decimal, so steps that share a title id would share
         * a fragment tag and be found as the same fragment.
         */
        public String getTag(){
            return Integer.toString(mTitleId);
        }
    }
    private final Context mContext;
    private ArrayList<WizardStep> mStepList;
    /**
     * current wizard step
     */
    private WizardStep mCurrentStep;
    private int mCurIndex;
    private SetupWizardActivity mActivity;
    private WizardManager(Context aContext) {
        mContext = aContext;
    }
    public void setMainActivity(Activity aActivity){
        mActivity = (SetupWizardActivity) aActivity;
    }
    public void updateBottomBar(int index,int resid,int visibility){
        mActivity.updateBottomBar(index, resid, visibility);
    }
    /**
     * Returns the fragment already added for the current step, or else a new instance that is
     * neither added to the FragmentManager nor given its title; returns null if instantiation
     * fails. mCurrentStep must already be set by initFirstFragment.
     */
    public WizardFragment getCurWizardStep(FragmentManager defaultFM){
        WizardFragment curFragment;
        curFragment = (WizardFragment) defaultFM
                .findFragmentByTag(mCurrentStep.getTag());
        if (curFragment == null) {
            try {
                curFragment = mCurrentStep.getFragmentClass().newInstance();
            } catch (InstantiationException e) {
                Log.e("WizardManager", "initFirstFragment", e);
            } catch (IllegalAccessException e) {
                Log.e("WizardManager", "initFirstFragment", e);
            }
        }
        return curFragment;
    }
    /**
     * Synchronized so concurrent first calls create one instance; the context is used only on that
     * first call, and later arguments are ignored.
     */
    public static synchronized WizardManager instance(Context aContext) {
        if (sManager == null) {
            sManager = new WizardManager(aContext);
            sManager.initValues();
            sManager.initStepList();
        }
        return sManager;
    }
    public Collection<WizardStep> getStepList() {
        return mStepList;
    }
    private void initValues() {
        // -1 means no step has been chosen yet.
        mCurIndex = -1;
        Log.v("current index = " + mCurIndex);
    }
    private void initStepList() {
        String model;
        String hdmi;
        mStepList = new ArrayList<WizardStep>();
        // Steps are added in display order; each can be removed through the property, and some
        // also need a feature or an installed package.
        if(toShow("language")){
            mStepList.add(new WizardStep(Welcome.class, R.string.welcome_message));
        }
        model = SystemProperties.get("ro.product.model");
        hdmi = SystemProperties.get("ro.wmt.wizard.hdmi");
        // Shown on a TVDongle or when ro.wmt.wizard.hdmi is 1, unless "hdmiscale" is removed.
        if(toShow("hdmiscale") && (model !=null && model.equals("TVDongle") || (hdmi!=null && hdmi.equals("1")))){
            mStepList.add(new WizardStep(ScreenScaling.class, R.string.screen_scaling));
        }
        if(toShow("wifi")){
            mStepList.add(new WizardStep(WifiConnection.class, R.string.wifi_message));
        }
        if(toShow("time")){
            mStepList.add(new WizardStep(DateAndTime.class, R.string.date_time_setup_title));
        }
        if (toShow("googleaccount") && isAppInstalled("com.google.android.gsf.login")) {
            mStepList.add(new WizardStep(SetupGoogleAccount.class, R.string.google_message));
        }
        if (toShow("location") && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
            mStepList.add(new WizardStep(UseMyLocation.class, R.string.location_sharing_title));
        }
        if(toShow("completepage")){
            mStepList.add(new WizardStep(Thankyou.class, R.string.setup_complete_title));
        }
    }
    /**
     * Matches on the fragment's runtime class and returns the first matching position, or -1 when
     * no step uses that class.
     */
    private int getIndexOfWizardFragment(WizardFragment wf) {
        int n = 0;
        for (WizardStep step : mStepList) {
            if (step.getFragmentClass().equals(wf.getClass())) {
                return n;
            }
            n++;
        }
        return -1;
    }
    public void initFirstFragment(FragmentManager defaultFM) {
        Iterator<WizardStep> it = mStepList.iterator();
        // The list must hold at least one step; on an empty list next() throws
        // NoSuchElementException.
        WizardStep step1 = it.next();
        step1.setIsFirstStep(true);
        FragmentTransaction ft = defaultFM.beginTransaction();
        Fragment f = null;
        try {
            f = step1.getFragmentClass().newInstance();
            ft.add(R.id.fragment_container, f, step1.getTag());
        } catch (InstantiationException e) {
            Log.e("WizardManager", "initFirstFragment", e);
        } catch (IllegalAccessException e) {
            Log.e("WizardManager", "initFirstFragment", e);
        }
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.commit();
        // From here on, isFirstStep and getCurWizardStep read this step.
        mCurrentStep = step1;
    }
    /**
     * @return true if the current step is the first
     */
    public boolean isFirstStep() {
        return mCurrentStep.isFirstStep();
    }
    public void goNextStep(WizardFragment caller, FragmentManager defaultFM) {
        Log.d("WizardManager", "goNextStep");
        // Example: with four steps, a caller at index 3 gives next = 4, which is not below the
        // size, so the wizard finishes; a caller whose class matches no step gives -1 and moves to
        // index 0.
        int current = getIndexOfWizardFragment(caller);
        int next = current + 1;
        if (next < mStepList.size()) {
            WizardStep nextStep = mStepList.get(next);
            goToStep(nextStep, caller, defaultFM, true);
        } else {
            // that was the last step
            Log.d("WizardManager",
                    "goPreviousStep: reached the end, finish the wizard");
            finishWizard();
        }
    }
    public void goPreviousStep(WizardFragment caller, FragmentManager defaultFM) {
        Log.d("WizardManager", "goPreviousStep");
        // The first page gives -1 and only logs, so back never leaves the wizard; an unknown
        // caller gives -2 and is handled the same way.
        int previous = getIndexOfWizardFragment(caller) - 1;
        if (previous >= 0) {
            WizardStep previousStep = mStepList.get(previous);
            goToStep(previousStep, caller, defaultFM, false);
        } else {
            Log.e("WizardManager",
                    "goPreviousStep: reached the beginning! " + previous);
        }
    }
    private void goToStep(final WizardStep step,
            final WizardFragment currentFragment, FragmentManager defaultFM, boolean forward) {
        try {
            FragmentTransaction ft = defaultFM.beginTransaction();
            if (forward) {
                ft.setCustomAnimations(R.animator.in_from_right,
                        R.animator.out_to_left);
            } else {
                ft.setCustomAnimations(R.animator.in_from_left,
                        R.animator.out_to_right);
            }
            // The outgoing page is hidden, not removed, so its state survives and going back
            // reuses it through the tag lookup below.
            ft.hide(currentFragment);
            // Assigned before onReloadThisFragment runs, so the reloaded page's bottom bar is
            // computed for the new step.
            mCurrentStep = step;
            WizardFragment f = (WizardFragment) defaultFM.findFragmentByTag(step.getTag());
            if (f == null) {
                f = step.getFragmentClass().newInstance();
                f.setTitleResId(step.getTitleId());
                Log.d("WizardManager", "goToStep: create fragment for "
                        + step.getFragmentClass());
                ft.add(R.id.fragment_container, f, step.getTag());

            } else {
                Log.d("WizardManager", "goToStep: fragment already exists for "
                        + step.getFragmentClass());
                // A hidden fragment stays resumed, so showing it does not call onResume; its
                // bottom bar is refreshed here instead.
                f.onReloadThisFragment();
                ft.show(f);
            }
            ft.commit();
        } catch (Exception e) {
            Log.e("WizardManager", "goToStep " + step.mFragmentClass, e);
        }
    }
    public void removeAllFragmentsButTheCurrentOne(FragmentManager defaultFM) {
        Log.d("WizardManager", "removeAllFragmentsButTheCurrentOne");
        if (mCurrentStep == null) {
            Log.e("WizardManager",
                    "removeAllFragmentsButTheCurrentOne: mCurrentStep=null!");
            return;
        }
        Fragment currentFragment = defaultFM.findFragmentByTag(mCurrentStep.getTag());
        if (currentFragment == null) {
            Log.e("WizardManager",
                    "removeAllFragmentsButTheCurrentOne: no current fragment found!");
            return;
        }
        String currentTag = currentFragment.getTag();
        // Each removal is its own committed transaction; steps whose fragment was never added are
        // only logged.
        for (WizardStep step : this.getStepList()) {
            Fragment f = defaultFM.findFragmentByTag(step.getTag());
            if (f != null) {
                String tag = f.getTag();
                // Comparing tags ensures only the fragment for mCurrentStep survives.
                if (tag.equals(currentTag)) { // do not destroy the current
                                              // fragment
                    Log.d("WizardManager",
                            "removeAllFragmentsButTheCurrentOne: not removing current fragment "
                                    + step.getFragmentClass());
                    continue;
                }
                Log.d("WizardManager",
                        "removeAllFragmentsButTheCurrentOne: Removing fragment "
                                + step.getFragmentClass());
                FragmentTransaction ft = defaultFM.beginTransaction();
                ft.remove(f).commit();
            } else {
                Log.d("WizardManager", "onPause: no fragment for "
                        + step.getFragmentClass());
            }
        }
    }
    public void finishWizard() {
        // Passes itself to the activity as an animator listener; onAnimationEnd below then
        // finishes the activity.
        mActivity.byeAnimation(this);
    }
    @Override
    public void onAnimationStart(Animator animation) {
    }
    @Override
    public void onAnimationEnd(Animator animation) {
        mActivity.finish();
    }
    @Override
    public void onAnimationCancel(Animator animation) {
    }
    @Override
    public void onAnimationRepeat(Animator animation) {
    }
    private boolean isAppInstalled(String uri) {
        PackageManager pm = mContext.getPackageManager();
        boolean installed = false;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which is the only path that yields false.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
    public static boolean toShow(String item){
        // This is a substring match, so an item is hidden when its name appears anywhere in the
        // property value.
        return !sRemoveItems.contains(item);
    }
}
