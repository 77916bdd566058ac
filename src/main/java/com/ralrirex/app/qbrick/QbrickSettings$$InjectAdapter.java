/*
 * Creates QbrickSettings objects for Dagger. attach asks the linker for the SharedPreferences
 * binding. getDependencies reports that binding as a constructor dependency. get passes the
 * resolved preferences into the constructor. attach must run before get, because sharedPreferences
 * stays null until then.
 */
package com.ralrirex.app.qbrick;

import android.content.SharedPreferences;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger injector for a {@link com.ralrirex.app.qbrick.QbrickSettings}.
 */
public final class QbrickSettings$$InjectAdapter extends Binding<QbrickSettings>
    implements Provider<QbrickSettings> {
  private Binding<SharedPreferences> sharedPreferences;

  public QbrickSettings$$InjectAdapter() {
    // The third argument, true, marks this binding as a singleton, which matches the @Singleton
    // annotation on QbrickSettings.
    super("com.ralrirex.app.qbrick.QbrickSettings", "members/com.ralrirex.app.qbrick.QbrickSettings", true, QbrickSettings.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    sharedPreferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", QbrickSettings.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(sharedPreferences);
  }

  @Override
  public QbrickSettings get() {
    QbrickSettings result = new QbrickSettings(sharedPreferences.get());
    return result;
  }
}
