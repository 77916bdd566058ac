/*
 * Registers QbrickApplicationModule with Dagger. It lists the classes the graph may member-inject
 * and contributes the module's two provider methods as bindings keyed "android.content.Context"
 * and "android.content.SharedPreferences". The Context adapter calls provideContext directly. The
 * SharedPreferences adapter requests the Context binding in attach, reports it in getDependencies,
 * and passes its value to provideSharedPreferences on each get. Because of that, SharedPreferences
 * is always built from whatever the Context binding yields.
 */
package com.ralrirex.app.qbrick;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manager of modules and factory of adapters.
 * <p>Module Class:
 * {@link QbrickApplicationModule}
 * <p>Module Availability:
 * <ul>
 * <li>Static Injections: {@code false}
 * <li>Children: {@code true}
 * <li>Overrides: {@code false}
 * </ul>
 */
public final class QbrickApplicationModule$$ModuleAdapter extends ModuleAdapter<QbrickApplicationModule> {
  /**
   * A graph built from this module injects only objects whose members key appears here, so the
   * list must match the module's injects list.
   */
  private static final String[] INJECTS = { "members/com.ralrirex.app.qbrick.BrickFormWebActivity", "members/com.ralrirex.app.qbrick.ExternalWebActivity", "members/com.ralrirex.app.qbrick.LoginActivity", "members/com.ralrirex.app.qbrick.MainActivity", "members/com.ralrirex.app.qbrick.NavigationFragment", "members/com.ralrirex.app.qbrick.QbrickApplication", "members/com.ralrirex.app.qbrick.QbrickXmlActivity", "members/com.ralrirex.app.qbrick.SearchFragment", "members/com.ralrirex.app.qbrick.SettingsActivity", "members/com.ralrirex.app.qbrick.SimpleWebActivity", "members/com.ralrirex.app.qbrick.SplashActivity", "members/com.ralrirex.app.qbrick.BrickDetailWebActivity", "members/com.ralrirex.app.qbrick.WebViewFragment", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public QbrickApplicationModule$$ModuleAdapter() {
    // The empty static-injection and include arrays mean the module injects no static fields and
    // pulls in no other modules.
    super(QbrickApplicationModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public void getBindings(BindingsGroup map, QbrickApplicationModule module) {
    // The key string must equal the one requested in
    // ProvideSharedPreferencesProvidesAdapter.attach, or that request cannot be resolved.
    map.contributeProvidesBinding("android.content.Context", new ProvideContextProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.SharedPreferences", new ProvideSharedPreferencesProvidesAdapter(module));
  }

  public static final class ProvideContextProvidesAdapter extends ProvidesBinding<Context>
      implements Provider<Context> {
    private final QbrickApplicationModule module;

    public ProvideContextProvidesAdapter(QbrickApplicationModule module) {
      super("android.content.Context", false, "com.ralrirex.app.qbrick.QbrickApplicationModule", "provideContext");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Context get() {
      // Each call goes to the module again; this adapter keeps no value of its own.
      return module.provideContext();
    }
  }

  public static final class ProvideSharedPreferencesProvidesAdapter extends ProvidesBinding<SharedPreferences>
      implements Provider<SharedPreferences> {
    private final QbrickApplicationModule module;
    private Binding<Context> context;

    public ProvideSharedPreferencesProvidesAdapter(QbrickApplicationModule module) {
      super("android.content.SharedPreferences", false, "com.ralrirex.app.qbrick.QbrickApplicationModule", "provideSharedPreferences");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Resolved at link time; get throws a NullPointerException if it is called before attach has
      // set this field.
      context = (Binding<Context>) linker.requestBinding("android.content.Context", QbrickApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Listed under get-bindings, not members-injection, because the Context is taken with get()
      // and passed as an argument.
      getBindings.add(context);
    }

    @Override
    public SharedPreferences get() {
      return module.provideSharedPreferences(context.get());
    }
  }
}
