/*
 * Supplies QbrickApplication instances to Dagger and fills their qbrickSettings field. attach asks
 * the Linker for the QbrickSettings binding, and getDependencies reports it as a members-injection
 * dependency so the graph can validate it. get builds a new instance with the no-arg constructor
 * and then calls injectMembers. attach must run before get or injectMembers, or the field binding
 * is still null.
 */
package com.ralrirex.app.qbrick;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A per-Module binding of {@link QbrickApplication}.
 * <p>Injectable Targets:
 * {@link QbrickApplication},
 * {@link QbrickApplication#qbrickSettings},
 */
public final class QbrickApplication$$InjectAdapter extends Binding<QbrickApplication> implements Provider<QbrickApplication>, MembersInjector<QbrickApplication> {
  private Binding<QbrickSettings> qbrickSettings;


  public QbrickApplication$$InjectAdapter() {
    // The two strings are the keys under which the class is provided and member-injected, and they
    // must match the keys other bindings request.
    super("com.ralrirex.app.qbrick.QbrickApplication", "members/com.ralrirex.app.qbrick.QbrickApplication", false, QbrickApplication.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    qbrickSettings = (Binding<QbrickSettings>) linker.requestBinding("com.ralrirex.app.qbrick.QbrickSettings", QbrickApplication.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(qbrickSettings);
  }

  @Override
  public QbrickApplication get() {
    QbrickApplication result = new QbrickApplication();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(QbrickApplication object) {
    // Assigns the field directly, which works because qbrickSettings is package-private in the
    // same package; each call takes a fresh value from the QbrickSettings binding.
    object.qbrickSettings = qbrickSettings.get();
  }

}
