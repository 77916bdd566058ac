/*
 * Lets the Dagger object graph build QbrickServiceDeprecated. attach looks up bindings for its two
 * constructor inputs, getDependencies reports them to the graph, and get calls the constructor
 * with their current values. attach must run before get, since get reads the bindings that attach
 * fills.
 */
package com.ralrirex.app.qbrick;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class QbrickServiceDeprecated$$InjectAdapter extends Binding<QbrickServiceDeprecated> implements Provider<QbrickServiceDeprecated> {
  private Binding<Context> context;
  private Binding<QbrickSettings> qbrickSettings;

  public QbrickServiceDeprecated$$InjectAdapter() {
    // The two keys name the class for provision and for member injection.
    super("com.ralrirex.app.qbrick.QbrickServiceDeprecated", "members/com.ralrirex.app.qbrick.QbrickServiceDeprecated", true, QbrickServiceDeprecated.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", QbrickServiceDeprecated.class, getClass().getClassLoader());
    qbrickSettings = (Binding<QbrickSettings>) linker.requestBinding("com.ralrirex.app.qbrick.QbrickSettings", QbrickServiceDeprecated.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(qbrickSettings);
  }

  @Override
  public QbrickServiceDeprecated get() {
    // Each call constructs a new instance from whatever the two bindings supply at that moment.
    QbrickServiceDeprecated result = new QbrickServiceDeprecated(context.get(), qbrickSettings.get());
    return result;
  }

}
