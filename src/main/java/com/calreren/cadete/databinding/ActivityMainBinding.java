/*
 * Holds typed references to the views of the activity_main layout, so callers reach each widget
 * through a field instead of repeated lookups. Either inflate method creates the layout and hands
 * its root to bind. bind looks up each required child by id in a fixed order and builds an
 * instance through the private constructor only when all eighteen are found. A missing view stops
 * the lookup and raises an exception naming the absent id, so a layout that drops or renames a
 * view fails at bind time rather than later at first use.
 */
package com.calreren.cadete.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calreren.cadete.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Private and exposed only through getRoot; typed as ScrollView because bind casts the layout
     * root to that type.
     */
    private final ScrollView rootView;
    public final EditText emailInput;
    public final LinearLayout loginBox;
    public final Button loginButton;
    public final Button logoutButton;
    public final LinearLayout ordersList;
    public final EditText passwordInput;
    public final Button primaryAction;
    public final LinearLayout statsBox;
    public final TextView statsDeliveries;
    public final TextView statsEarnings;
    public final TextView statsKm;
    public final TextView statusText;
    public final LinearLayout trackBox;
    public final LinearLayout updateBanner;
    public final TextView updateBannerText;
    public final Button updateButton;
    public final TextView userText;
    public final TextView versionText;

    /**
     * Private, so instances come only from bind, which passes every view after its null check, in
     * the same order as the fields.
     */
    private ActivityMainBinding(
            ScrollView rootView,
            EditText emailInput,
            LinearLayout loginBox,
            Button loginButton,
            Button logoutButton,
            LinearLayout ordersList,
            EditText passwordInput,
            Button primaryAction,
            LinearLayout statsBox,
            TextView statsDeliveries,
            TextView statsEarnings,
            TextView statsKm,
            TextView statusText,
            LinearLayout trackBox,
            LinearLayout updateBanner,
            TextView updateBannerText,
            Button updateButton,
            TextView userText,
            TextView versionText) {
        this.rootView = rootView;
        this.emailInput = emailInput;
        this.loginBox = loginBox;
        this.loginButton = loginButton;
        this.logoutButton = logoutButton;
        this.ordersList = ordersList;
        this.passwordInput = passwordInput;
        this.primaryAction = primaryAction;
        this.statsBox = statsBox;
        this.statsDeliveries = statsDeliveries;
        this.statsEarnings = statsEarnings;
        this.statsKm = statsKm;
        this.statusText = statusText;
        this.trackBox = trackBox;
        this.updateBanner = updateBanner;
        this.updateBannerText = updateBannerText;
        this.updateButton = updateButton;
        this.userText = userText;
        this.versionText = versionText;
    }

    /**
     * Returns the same root view that bind received, already narrowed to ScrollView.
     */
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attaching, so the root's layout attributes are not resolved
     * against any container.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always inflates with attach set to false so that the returned view is the layout root
        // and not the parent. Passing parent still lets the root's layout attributes be resolved
        // against it.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true, parent must be non-null, or addView throws a
        // NullPointerException.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * rootView must be the inflated activity_main root (a ScrollView) containing every required
     * id. Otherwise this throws instead of returning a partial binding.
     */
    public static ActivityMainBinding bind(View rootView) {
        int id;

        // Leaves the block with the id of the first missing view
        missingView: {
            // Each step stores its id before the lookup, so a null result breaks out with id
            // naming exactly that view. For example, if emailInput and loginBox are found but
            // loginButton is absent, the block exits with id equal to R.id.loginButton and the
            // later ids are never checked.
            id = R.id.emailInput;
            EditText emailInput = ViewBindings.findChildViewById(rootView, id);
            if (emailInput == null) break missingView;
            id = R.id.loginBox;
            LinearLayout loginBox = ViewBindings.findChildViewById(rootView, id);
            if (loginBox == null) break missingView;
            id = R.id.loginButton;
            Button loginButton = ViewBindings.findChildViewById(rootView, id);
            if (loginButton == null) break missingView;
            id = R.id.logoutButton;
            Button logoutButton = ViewBindings.findChildViewById(rootView, id);
            if (logoutButton == null) break missingView;
            id = R.id.ordersList;
            LinearLayout ordersList = ViewBindings.findChildViewById(rootView, id);
            if (ordersList == null) break missingView;
            id = R.id.passwordInput;
            EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
            if (passwordInput == null) break missingView;
            id = R.id.primaryAction;
            Button primaryAction = ViewBindings.findChildViewById(rootView, id);
            if (primaryAction == null) break missingView;
            id = R.id.statsBox;
            LinearLayout statsBox = ViewBindings.findChildViewById(rootView, id);
            if (statsBox == null) break missingView;
            id = R.id.statsDeliveries;
            TextView statsDeliveries = ViewBindings.findChildViewById(rootView, id);
            if (statsDeliveries == null) break missingView;
            id = R.id.statsEarnings;
            TextView statsEarnings = ViewBindings.findChildViewById(rootView, id);
            if (statsEarnings == null) break missingView;
            id = R.id.statsKm;
            TextView statsKm = ViewBindings.findChildViewById(rootView, id);
            if (statsKm == null) break missingView;
            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) break missingView;
            id = R.id.trackBox;
            LinearLayout trackBox = ViewBindings.findChildViewById(rootView, id);
            if (trackBox == null) break missingView;
            id = R.id.updateBanner;
            LinearLayout updateBanner = ViewBindings.findChildViewById(rootView, id);
            if (updateBanner == null) break missingView;
            id = R.id.updateBannerText;
            TextView updateBannerText = ViewBindings.findChildViewById(rootView, id);
            if (updateBannerText == null) break missingView;
            id = R.id.updateButton;
            Button updateButton = ViewBindings.findChildViewById(rootView, id);
            if (updateButton == null) break missingView;
            id = R.id.userText;
            TextView userText = ViewBindings.findChildViewById(rootView, id);
            if (userText == null) break missingView;
            id = R.id.versionText;
            TextView versionText = ViewBindings.findChildViewById(rootView, id);
            // versionText is the last check; a null here still exits through the same break with
            // its own id.
            if (versionText == null) break missingView;

            // Reached only when all eighteen lookups returned non-null views. The cast throws
            // ClassCastException if the root is not a ScrollView.
            return new ActivityMainBinding((ScrollView) rootView, emailInput, loginBox,
                    loginButton, logoutButton, ordersList, passwordInput,
                    primaryAction, statsBox, statsDeliveries, statsEarnings, statsKm,
                    statusText, trackBox, updateBanner, updateBannerText,
                    updateButton, userText, versionText);
        }
        // Only reached through a break. getResourceName turns the stored numeric id into its full
        // resource name, so the message says which view the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
