/*
 * Attaches one debounced click listener to each of eight views on the privacy settings screen,
 * each forwarding the tapped view to PrivacySettingsActivity.onViewClicked. No activity fields are
 * set, because the activity declares no bound views. The binding keeps its own reference to each
 * clicked view so that unbind can later detach exactly those listeners. unbind clears the target
 * first, which makes a second call throw, then removes each listener and drops each reference.
 */
package cn.pribetra.app.system.activity.min;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.pribetra.app.R;

public class PrivacySettingsActivity_ViewBinding implements Unbinder {
    /**
     * Non-null between construction and unbind; unbind uses it only as the already-released flag,
     * since there are no target fields to clear.
     */
    private PrivacySettingsActivity target;

    private View viewBack;
    private View viewAboutPermission;
    private View viewAboutPerson;
    private View viewAboutSdk;
    private View viewAboutRules;
    private View viewAboutMinor;
    private View viewUserAgreement;
    private View viewPrivacyPolicy;

    @UiThread
    public PrivacySettingsActivity_ViewBinding(final PrivacySettingsActivity target, View source) {
        this.target = target;

        View view;
        // No cast is made, since only setOnClickListener is called on the view, so any View type
        // at this id is accepted.
        view = Utils.findRequiredView(source, R.id.img_back, "method 'onViewClicked'");
        viewBack = view;
        // The anonymous listener captures target, so the activity stays reachable from the view
        // until unbind replaces the listener with null; debouncing drops a repeat tap that comes
        // before the main thread re-enables clicks, so a quick double tap does not open the same
        // page twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_about_permission, "method 'onViewClicked'");
        viewAboutPermission = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_about_person, "method 'onViewClicked'");
        viewAboutPerson = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_about_sdk, "method 'onViewClicked'");
        viewAboutSdk = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_about_rules, "method 'onViewClicked'");
        viewAboutRules = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_about_minor, "method 'onViewClicked'");
        viewAboutMinor = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_user_agreement, "method 'onViewClicked'");
        viewUserAgreement = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_privacy_policy, "method 'onViewClicked'");
        viewPrivacyPolicy = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // Reads the field directly rather than through a local copy; nothing after this line needs
        // the activity, so clearing it first is enough.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        // Each listener is cleared before its reference is dropped; doing it the other way round
        // would leave the old listener on the view with no handle left to remove it.
        viewBack.setOnClickListener(null);
        viewBack = null;
        viewAboutPermission.setOnClickListener(null);
        viewAboutPermission = null;
        viewAboutPerson.setOnClickListener(null);
        viewAboutPerson = null;
        viewAboutSdk.setOnClickListener(null);
        viewAboutSdk = null;
        viewAboutRules.setOnClickListener(null);
        viewAboutRules = null;
        viewAboutMinor.setOnClickListener(null);
        viewAboutMinor = null;
        viewUserAgreement.setOnClickListener(null);
        viewUserAgreement = null;
        viewPrivacyPolicy.setOnClickListener(null);
        viewPrivacyPolicy = null;
    }
}
