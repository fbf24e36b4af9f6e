/*
 * Runs the welcome wizard as a pager without swiping, over WizardFragment pages for the EULA,
 * microphone, phone and contacts, plus the default dialer when that setting is on. onCreate builds
 * mFragments once from pages whose showFragment is true. The same list backs the adapter, page
 * lookups and navigation, so list indexes are pager positions. Next calls the current page's
 * onAgree, and a true result advances. Permission and dialer requests advance later from
 * onRequestPermissionsResult and onActivityResult. Refusals open ClarificationDialog, deferred to
 * onResumeFragments if state was already saved. Passing the last page, having no pages, or having
 * an account marks the wizard done and finishes with RESULT_OK.
 */
package cz.dorvezo.softphone.wizard;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.Locale;

public class WelcomeWizardActivity extends SoftphoneActivity implements
        ViewPager.OnPageChangeListener, ClarificationDialog.Listener {
    private static final Log LOG = new Log(WelcomeWizardActivity.class);

    /**
     * These codes must differ from each other and from GsmCallUtil.REQUEST_CODE_CHANGE_DIALER,
     * handled in onActivityResult.
     */
    public static final int REQUEST_CODE_PHONE =  1;
    public static final int REQUEST_CODE_CONTACTS = 2;
    public static final int REQUEST_CODE_MICROPHONE = 3;

    /**
     * Bundle keys for the pager position and the class name of the page shown there.
     */
    private static final String STATE_POSITION = "position";
    private static final String STATE_PAGE = "page";

    /**
     * The app's own ViewPager subclass, used here because it lets swiping be turned off.
     */
    private cz.dorvezo.softphone.widget.ViewPager mViewPager;

    private PagerAdapter mPagerAdapter;

    /**
     * Pages in display order. PagerAdapter reads and edits this same list, so the activity and the
     * adapter always agree on positions.
     */
    private ArrayList<WizardFragment> mFragments = new ArrayList<>();

    private Button mButtonNext;

    /**
     * initFragments creates each of these pages only while its field is still null.
     */
    private EulaFragmentBase mEulaFragment;
    private MicrophonePermissionFragment mMicrophoneFragment;
    private PhonePermissionFragment mPhoneFragment;
    private ContactsPermissionFragment mContactsFragment;
    private DialerPermissionFragment mDialerFragment;

    /**
     * Together with mIsProhibited, this holds the arguments of a dialog request made while
     * mIsStateSaved was true.
     */
    int mRequestCode;//request code of the pending clarification dialog
    /**
     * True from onPause until onResumeFragments. While it is set, dialog requests are stored
     * instead of shown, because showing a DialogFragment after state is saved throws
     * IllegalStateException.
     */
    boolean mIsStateSaved = false;

    /**
     * Set when a dialog was deferred. onResumeFragments clears it and replays the request.
     */
    boolean mIsShowDialogPending = false;
    boolean mIsProhibited = false;

    /**
     * Stays -1 until onCreate picks a page. onSaveInstanceState writes the page name only for a
     * non-negative position.
     */
    private int mCurrentPosition = -1;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // An existing account ends the wizard before any layout or page is created.
        if (Instance.Registration.getAccountCount() > 0) {
            finishWizard();
            return;
        }

        setContentView(R.layout.wizard_activity);

        mViewPager = findViewById(R.id.pager);
        // With swiping off, Next is the only way forward, so every step passes through the page's
        // onAgree.
        mViewPager.setSwipingEnabled(false);

        mButtonNext = findViewById(R.id.next);
        mButtonNext.setOnClickListener(v -> {
            onNextPressed();
        });

        initFragments();

        // Every page can be skipped, for example when the EULA is agreed and all permissions are
        // granted. Then nothing is shown and the wizard finishes at once.
        if (mFragments.isEmpty()) {
            finishWizard();
            return;
        }

        if (savedState == null) {
            mCurrentPosition = 0;
        } else {
            mCurrentPosition = savedState.getInt(STATE_POSITION, 0);
            // Pages granted before a rotation are left out of the rebuilt list, so the saved page
            // is looked up by its class.
            for (int i = 0; i < mFragments.size(); i++) {
                // When STATE_PAGE is missing, getString returns null, which equals no class name,
                // so the saved or default position stands.
                if (mFragments.get(i).getClass().getName().equals(savedState.getString(STATE_PAGE))) mCurrentPosition = i;
            }
            // Clamps a stale position that no longer fits, e.g. a saved position 3 with only two
            // pages left gives 1.
            mCurrentPosition = Math.min(mCurrentPosition, mFragments.size() - 1);
        }

        // Must follow the choice of mCurrentPosition, since the label depends on the page at that
        // index.
        updateButtons();

        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setSaveEnabled(false); // fragments have own save state

        mViewPager.addOnPageChangeListener(this);
        mViewPager.getAdapter().notifyDataSetChanged();
        mViewPager.setCurrentItem(mCurrentPosition);
        //Mark the current page as shown

        mFragments.get(mCurrentPosition).setWasShown(true);
        // Setting the offscreen limit to the page count keeps every page's fragment alive, so none
        // is destroyed and rebuilt while moving back and forth.
        mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drops pages that are no longer needed and were never displayed, e.g. a permission
        // granted in system settings while the wizard was in the background.
        refreshFragmentsList();
    }

    /**
     * The order of the addFragment calls fixes the page order: EULA, microphone, phone, contacts,
     * dialer.
     */
    private void initFragments() {
        mFragments.clear();
        if (!GuiContext.instance().eulaAgreed.get()) {
            //Create eula component, according to requirements of current project
            mEulaFragment = SoftphoneGuiContext.instance().createEulaFragment();
            if (mEulaFragment != null) {
                addFragment(mEulaFragment);
            } else {
                //No EULA to show, treat it as agreed
                GuiContext.instance().eulaAgreed.set(true);
                GuiContext.instance().eulaProcessed();
            }
        }

        if (mMicrophoneFragment == null) {
            mMicrophoneFragment = new MicrophonePermissionFragment();
        }
        addFragment(mMicrophoneFragment);

        if (mPhoneFragment == null) {
            mPhoneFragment = new PhonePermissionFragment();
        }
        addFragment(mPhoneFragment);

        if (mContactsFragment == null) {
            mContactsFragment = new ContactsPermissionFragment();
        }
        addFragment(mContactsFragment);
        // The dialer page is considered only when askToBecomeDefaultDialer is set. Its own
        // shouldBeShown checks the same flag again.
        if (SoftphoneGuiContext.instance().askToBecomeDefaultDialer.get()) {
            if (mDialerFragment == null) {
                mDialerFragment = new DialerPermissionFragment();
            }
            addFragment(mDialerFragment);
        }

    }

    /**
     * Removes fragments which shouldn't be shown on this instance.
     */
    private void refreshFragmentsList() {
        // Pages are collected first and removed afterwards, because removing from mFragments while
        // iterating over it would throw ConcurrentModificationException.
        ArrayList<WizardFragment> toRemove = new ArrayList<>();
        for (WizardFragment fragment: mFragments) {
            if (!fragment.showFragment()) {
                toRemove.add(fragment);
            }
        }
        if (!toRemove.isEmpty()) {
            for (WizardFragment fragment: toRemove) {
                mPagerAdapter.removeFragment(fragment);
            }
            // removeFragment already notifies for each page. This final notify runs only when
            // something was removed.
            mPagerAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Adds fragment, if it is the fragment which should shown.
     *
     * @return Whether was the fragment added.
     */
    private boolean addFragment(@NonNull WizardFragment fragment) {
        // Uses showFragment, so a page already displayed is kept even when its condition no longer
        // holds.
        if (!fragment.showFragment()) {
            return false;
        }

        mFragments.add(fragment);
        return true;
    }

    /**
     * Updates next button based on the current fragment.
     */
    private void updateButtons() {
        // The EULA page gets the agree label. All other pages get next.
        if (mFragments.get(mCurrentPosition) instanceof EulaFragmentBase) {
            mButtonNext.setText(R.string.wizard_agree);
        } else {
            mButtonNext.setText(R.string.wizard_next);
        }
    }

    private void finishWizard() {
        // Stores wizardDone, returns RESULT_OK to the caller and closes the activity.
        SoftphoneGuiContext.instance().wizardDone.set(true);
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back only steps to the previous page. On the first page it does nothing, because
        // super.onBackPressed is never called, so Back cannot close the wizard.
        if (mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        }
    }

    /**
     * Agree with the current form.
     */
    private void onNextPressed() {
        // Uses the pager's current item. onPageSelected keeps mCurrentPosition equal to it.
        WizardFragment fragment = mFragments.get(mViewPager.getCurrentItem());
        // A false onAgree means the page started an outside request. The matching result callback
        // then decides whether to advance.
        if (fragment.onAgree()) {
            next();
        }
    }

    /**
     * Moves wizard to the next fragment.
     */
    private void next() {
        // At or past the last index the wizard ends, e.g. with three pages, pressing on page 2
        // finishes.
        if (mViewPager.getCurrentItem() >= mFragments.size() - 1) {
            //this is the last one, so finish wizard
            finishWizard();
            return;
        }

        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] results) {
        // Only the three wizard permission codes are handled. Any other code does nothing here.
        switch (requestCode) {
            case REQUEST_CODE_CONTACTS:
            case REQUEST_CODE_PHONE:
            case REQUEST_CODE_MICROPHONE: {
                boolean allPermissionsGranted = true;
                // arrays are empty when the request was interrupted
                String permission = permissions.length > 0 ? permissions[0] : null;
                // The first denied entry picks the permission checked for a rationale. With empty
                // arrays the loop finds no denial, and the code carries on as if everything was
                // granted.
                for (int i=0; i < results.length; i++) {
                    int res = results[i];
                    if (res != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        permission = permissions[i];
                        break;
                    }
                }
                if (!allPermissionsGranted) {
                    // Below API 23 the rationale check is skipped, and a denial always offers
                    // retry. On newer versions a false rationale after a denial is treated as
                    // never-ask-again, so the dialog offers settings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(permission)) {
                        //"Never-ask-again"
                        showClarificationDialog(true, requestCode);
                    } else {
                        showClarificationDialog(false, requestCode);
                    }

                    // The wizard stays on this page until the user chooses in the dialog.
                    return;
                }
                //contacts are synced only after the contacts permission
                if (REQUEST_CODE_CONTACTS == requestCode) {
                    Instance.Contacts.sync(ContactSource.ADDRESS_BOOK);
                }
                // Checks the page at mCurrentPosition, not the one tied to requestCode. It
                // advances only when that page has no permission left to ask for.
                if (!mFragments.get(mCurrentPosition).shouldBeShown()) {
                    //this permission is already granted, let's move to the next one
                    next();
                }
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // RESULT_OK advances. For any other result the dialer page is checked again, since the
            // default may still have changed. Only a still-missing default opens the retry dialog.
            case GsmCallUtil.REQUEST_CODE_CHANGE_DIALER: {
                if (resultCode == Activity.RESULT_OK) {
                    next();
                } else if (mDialerFragment.shouldBeShown()) {
                    showClarificationDialog(false, requestCode);
                } else {
                    // Package has already been changed
                    next();
                }
                break;
            }
        }
    }



    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the position and its page are saved. The fragment list itself is rebuilt in onCreate.
        outState.putInt(STATE_POSITION, mCurrentPosition);
        // The class name lets onCreate find the same page after the list is rebuilt with fewer
        // pages.
        if (mCurrentPosition >= 0) outState.putString(STATE_PAGE, mFragments.get(mCurrentPosition).getClass().getName());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps mCurrentPosition, the button label and the page's wasShown flag in step with the
        // pager. The flag keeps refreshFragmentsList from removing a page the user has seen.
        mCurrentPosition = position;
        updateButtons();
        mFragments.get(position).setWasShown(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Adapter over the outer mFragments list. It holds no list of its own, so every change to
     * mFragments is a change to the pager's pages.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {
        public PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Pages are stored in logical order and indexed by pager position, as everywhere else.
            return mFragments.get(position);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Pages missing from the list report POSITION_NONE, so the pager drops them on
            // notifyDataSetChanged. Other pages report their current index.
            final int index = mFragments.indexOf(object);
            if (index < 0) return POSITION_NONE;
            else return index;
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @NonNull
        public Tab getTab(int position) {
            // Throws IndexOutOfBoundsException instead of returning null when Tab has no entry for
            // the position.
            Tab tab = Tab.forPosition(position);
            if (tab == null) throw new IndexOutOfBoundsException(
                String.format(Locale.ROOT, "Wrong tab #%d of %d", position,
                    mFragments.size()));
            return tab;
        }

        public void removeFragment(@NonNull WizardFragment fragment) {
            // Edits the shared list and notifies the pager at once.
            mFragments.remove(fragment);
            notifyDataSetChanged();
        }

        public void addFragment(@NonNull WizardFragment fragment) {
            addFragment(mFragments.size(), fragment);
        }

        public void addFragment(int index, @NonNull WizardFragment fragment) {
            // A page already present is not added again, but the pager is notified either way.
            if (!mFragments.contains(fragment)) {
                mFragments.add(index, fragment);
            }
            notifyDataSetChanged();
        }

        /**
         * Maps logical tab index to internal one based on whether layout is RTL or not. In case
         * of RTL layout, the sequence is reversed so the first item will be added as last,
         * second item as last - 1 and so on.
         * @param position logical tab index in the range [0, getCount())
         * @return internal logical tab index adjusted for RTL layout. Value will also be in the
         * range [0, getCount()).
         */
        private int getRtlPosition(int position) {
            // Example: with 4 pages in an RTL layout, position 0 maps to 3 and position 3 maps to
            // 0.
            return ViewUtil.API.isRtl(getContentView()) ? mFragments.size() - 1 - position
                : position;
        }
    }

    public void showClarificationDialog(boolean prohibited, int requestCode) {
        if (mIsStateSaved) {
            mIsShowDialogPending = true;
            mIsProhibited = prohibited;
            mRequestCode = requestCode;
        } else {
            // The flag and request code go into the dialog's fragment arguments, which outlive
            // recreation of the dialog.
            ClarificationDialog dialog = ClarificationDialog.newInstance(prohibited, requestCode);
            dialog.show(getSupportFragmentManager(), "clarification");
        }
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // Fragment transactions are allowed again here, so a deferred dialog is shown now with its
        // stored arguments.
        mIsStateSaved = false;
        if (mIsShowDialogPending) {
            mIsShowDialogPending = false;
            showClarificationDialog(mIsProhibited, mRequestCode);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set in onPause, before state is saved, so any dialog request from here on is deferred.
        mIsStateSaved = true;
    }

    @Override
    public void onClarificationContinue() {
        // Continue moves on without the permission, or finishes on the last page.
        next();
    }

    /**
     * Retry leaves the current page in place, so pressing Next requests the permission again.
     */
    @Override
    public void onClarificationRetry() {
        //nothing to do
    }

    @Override
    public void onClarificationSettings() {
        // Opens the app's system settings, where a permission the system no longer asks for can
        // still be granted.
        Util.showAppSettings();
    }
}
