package com.ralrirex.app.qbrick;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import dagger.Module;
import dagger.Provides;

/**
 * Tells Dagger how to satisfy Context and SharedPreferences requests, using the Application passed
 * in by QbrickApplication.onCreate as the Context. The injects list names every class that may be
 * injected from the graph, and its entries must stay in step with the INJECTS keys in the module
 * adapter.
 */
@Module(
        // The complete list of classes that can be injected by Dagger.
        injects = {
                BrickFormWebActivity.class,
                ExternalWebActivity.class,
                LoginActivity.class,
                MainActivity.class,
                NavigationFragment.class,
                QbrickApplication.class,
                QbrickXmlActivity.class,
                SearchFragment.class,
                SettingsActivity.class,
                SimpleWebActivity.class,
                SplashActivity.class,
                BrickDetailWebActivity.class,
                WebViewFragment.class
        }
)
public class QbrickApplicationModule {
    private Application application;

    public QbrickApplicationModule(Application application) {
        this.application = application;
    }

    @Provides public Context provideContext() { return application; }
    @Provides public SharedPreferences provideSharedPreferences(Context context) {
        // Because the Context comes from provideContext, this returns the application's default
        // preferences file, the same one for every caller.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
