/*
 * Dagger adapter that fills QbrickWebBaseActivity's @Inject field and then passes the object to
 * the QbrickBaseActivity members binding. attach resolves both bindings. getDependencies lists
 * both as members-injection dependencies, because the constructor takes no arguments.
 * injectMembers sets qbrickSettings first and then lets the supertype binding inject the inherited
 * fields.
 */
package com.ralrirex.app.qbrick;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger injector for a {@link com.ralrirex.app.qbrick.QbrickWebBaseActivity}.
 */
public final class QbrickWebBaseActivity$$InjectAdapter extends Binding<QbrickWebBaseActivity>
    implements Provider<QbrickWebBaseActivity>, MembersInjector<QbrickWebBaseActivity> {
  private Binding<QbrickSettings> qbrickSettings;

  private Binding<QbrickBaseActivity> supertype;

  public QbrickWebBaseActivity$$InjectAdapter() {
    // false means not a singleton: each get creates a new activity object.
    super("com.ralrirex.app.qbrick.QbrickWebBaseActivity", "members/com.ralrirex.app.qbrick.QbrickWebBaseActivity", false, QbrickWebBaseActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    qbrickSettings = (Binding<QbrickSettings>) linker.requestBinding("com.ralrirex.app.qbrick.QbrickSettings", QbrickWebBaseActivity.class, getClass().getClassLoader());
    supertype = (Binding<QbrickBaseActivity>) linker.requestBinding("members/com.ralrirex.app.qbrick.QbrickBaseActivity", QbrickWebBaseActivity.class, getClass().getClassLoader(), false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(qbrickSettings);
    injectMembersBindings.add(supertype);
  }

  @Override
  public QbrickWebBaseActivity get() {
    QbrickWebBaseActivity result = new QbrickWebBaseActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(QbrickWebBaseActivity object) {
    // Assigns the package-private field directly, which works because this adapter lives in the
    // same package.
    object.qbrickSettings = qbrickSettings.get();
    supertype.injectMembers(object);
  }
}
