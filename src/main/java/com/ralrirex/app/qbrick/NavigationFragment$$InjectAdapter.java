/*
 * Dagger binding that builds and injects NavigationFragment. attach() must run first to resolve
 * the two dependency bindings; get() then creates the fragment and fills its fields through
 * injectMembers().
 */
package com.ralrirex.app.qbrick;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NavigationFragment$$InjectAdapter extends Binding<NavigationFragment>
        implements Provider<NavigationFragment>, MembersInjector<NavigationFragment> {
    private  Binding<QbrickSettings> qbrickSettings;

    private  Binding<QbrickBaseFragment> supertype;

    public NavigationFragment$$InjectAdapter() {
        super("com.ralrirex.app.qbrick.NavigationFragment", "members/com.ralrirex.app.qbrick.NavigationFragment", false, NavigationFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        // Binding for the QbrickSettings value that is assigned to the fragment's field.
        qbrickSettings = (Binding<QbrickSettings>) linker.requestBinding("com.ralrirex.app.qbrick.QbrickSettings", NavigationFragment.class, getClass().getClassLoader());
        // The "members/" key requests the binding that injects QbrickBaseFragment's own fields, so
        // superclass injection happens too.
        supertype = (Binding<QbrickBaseFragment>) linker.requestBinding("members/com.ralrirex.app.qbrick.QbrickBaseFragment", NavigationFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings are reported as members-injection dependencies, since none is a
        // constructor argument.
        injectMembersBindings.add(qbrickSettings);
        injectMembersBindings.add(supertype);
    }

    @Override
    public NavigationFragment get() {
        NavigationFragment result = new NavigationFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(NavigationFragment object) {
        // Fills the subclass field first, then delegates the inherited fields to the superclass
        // binding.
        object.qbrickSettings = qbrickSettings.get();
        supertype.injectMembers(object);
    }

}
