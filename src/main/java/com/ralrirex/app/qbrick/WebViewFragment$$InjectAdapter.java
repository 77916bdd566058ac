/*
 * Dagger binding that creates and field-injects WebViewFragment. attach must run first, because it
 * resolves the bindings for QbrickSettings and for QbrickBaseFragment's members, and
 * getDependencies reports both. get builds a fragment with the no-argument constructor.
 * injectMembers then sets qbrickSettings and passes the object to the superclass binding for the
 * fields it inherits.
 */
package com.ralrirex.app.qbrick;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class WebViewFragment$$InjectAdapter extends Binding<WebViewFragment>
        implements Provider<WebViewFragment>, MembersInjector<WebViewFragment> {
    private Binding<QbrickSettings> qbrickSettings;
    private Binding<QbrickBaseFragment> supertype;

    public WebViewFragment$$InjectAdapter() {
        // Registered under both the provide key and the members key and not as a singleton, so
        // each get returns a new fragment.
        super("com.ralrirex.app.qbrick.WebViewFragment", "members/com.ralrirex.app.qbrick.WebViewFragment",
                false, WebViewFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        qbrickSettings = (Binding<QbrickSettings>) linker.requestBinding("com.ralrirex.app.qbrick.QbrickSettings",
                WebViewFragment.class, getClass().getClassLoader());
        supertype = (Binding<QbrickBaseFragment>) linker.requestBinding("members/com.ralrirex.app.qbrick.QbrickBaseFragment",
                WebViewFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(qbrickSettings);
        injectMembersBindings.add(supertype);
    }

    @Override
    public WebViewFragment get() {
        WebViewFragment result = new WebViewFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(WebViewFragment object) {
        // Assigns the field directly, so WebViewFragment.qbrickSettings must stay visible within
        // this package.
        object.qbrickSettings = qbrickSettings.get();
        supertype.injectMembers(object);
    }

}
