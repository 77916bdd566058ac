/*
 * Starts the process-wide state of the app when Android creates it, and serves as the entry point
 * for dependency injection. onCreate runs a fixed sequence: it builds the Dagger graph, injects
 * its own qbrickSettings, sets up two Analytics trackers, initializes the Facebook and Kakao SDKs,
 * applies the saved language, installs an HTTP cache and a cookie handler, and loads starred
 * screens. Other components later call inject, the analytics senders and getRestService.
 * getRestService lazily builds a Retrofit client whose OkHttp client trusts only a bundled
 * certificate. Each request then carries the session cookie kept by QbrickCookieManager plus token
 * and client-version headers, and setCookieFromResponse stores cookies that come back.
 */
package com.ralrirex.app.qbrick;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.HttpResponseCache;
import android.support.multidex.MultiDex;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.kakao.AuthType;
import com.kakao.Session;
import com.squareup.okhttp.OkHttpClient;

import dagger.ObjectGraph;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Header;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/*
 * 이 App 을 싱글톤 프로그래밍을 자기 방식대로 제어하지 않고, Android 의 Application 으로 위임한다.
 * 따라서, getSharedInstance() 가 없다. 이 대신에 Dagger 를 사용한다.
 */
public class QbrickApplication extends Application {
    private static final String TAG = "QbrickApplication";

    // Event Category
    public static final String EVENT_CATEGORY_MENU = "Menu";
    public static final String EVENT_CATEGORY_LOGIN = "Login";
    public static final String EVENT_CATEGORY_DRAWER = "Drawer";
    public static final String EVENT_CATEGORY_LIFECYCLE = "Lifecycle";
    public static final String EVENT_CATEGORY_BUTTONS = "Buttons";

    // Tracker Map
    public enum TrackerName { ANDROID_TRACKER, QBRICK_BETA_TRACKER }
    /**
     * Filled in onCreate with one entry per TrackerName value.
     */
    HashMap<TrackerName, Tracker> trackers = new HashMap<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes placed in secondary dex files can
        // load during startup.
        MultiDex.install(this);
    }

    /**
     * Assigned by inject(this) in onCreate through the inject adapter; it stays null until then,
     * which is why later reads are null-checked.
     */
    @Inject
    QbrickSettings qbrickSettings;

    private ObjectGraph graph;
    private GoogleAnalytics analytics;
    private Tracker androidTracker, qbrickBetaTracker;

    @Override
    public void onCreate() {
        super.onCreate();

        // The graph must exist before inject(this) below; the module holds this Application as the
        // Context it provides.
        graph = ObjectGraph.create(new QbrickApplicationModule(this));
        inject(this);

        analytics = GoogleAnalytics.getInstance(this);
        // The period is in seconds, so hits are batched and dispatched every 30 minutes rather
        // than immediately.
        analytics.setLocalDispatchPeriod(1800);
        androidTracker = analytics.newTracker("YOUR_ANDROID_TRACKER_ID");
        trackers.put(TrackerName.ANDROID_TRACKER, androidTracker);
        androidTracker.enableExceptionReporting(true);
        // With automatic activity tracking off, screen views reach Analytics only through
        // sendAndroidScreenView.
        androidTracker.enableAutoActivityTracking(false);
        qbrickBetaTracker = analytics.newTracker("YOUR_QBRICK_BETA_TRACKER_ID");
        trackers.put(TrackerName.QBRICK_BETA_TRACKER, qbrickBetaTracker);

        // Must come after androidTracker is created, because sendAndroidEvent sends through it.
        sendAndroidEvent(EVENT_CATEGORY_LIFECYCLE, "Creation", "QbrickApplication");

        // Facebook, Kakao 로그인 SDK 초기화
        FacebookSdk.sdkInitialize(getApplicationContext());
        Session.initialize(this, AuthType.KAKAO_TALK);

        // 저장된 LANG 설정 적용
        if (qbrickSettings == null) {
            LogUtils.wtf(TAG, "qbrickSettings is null!!!!");
        } else {
            String lang = qbrickSettings.getPrefLang();
            qbrickSettings.changeLang(getApplicationContext(), lang);
        }

        // HTTP 응답 캐시 설치
        try {
            File httpCacheDir = new File(getCacheDir(), "http");
            // 50 * 1024 * 1024 = 52,428,800 bytes; the int product fits well below the int limit
            // before widening to long.
            long httpCacheSize = 50 * 1024 * 1024; // 50 MiB
            HttpResponseCache.install(httpCacheDir, httpCacheSize);
        } catch (IOException e) {
            // A failed install is only logged, and the app continues without a response cache.
            LogUtils.i(TAG, "HTTP response cache installation failed:" + e);
        }

        // Cookie 처리 초기화
        {
            // Installs a process-wide default CookieHandler for HTTP stacks that consult
            // CookieHandler.getDefault().
            CookieHandler.setDefault(new CookieManager());
            if (qbrickSettings == null) {
                LogUtils.wtf(TAG, "qbrickSettings is null!!!!");
            } else {
                // Uses the same URL prefix that getRestService later sets as the REST endpoint, so
                // stored cookies line up with API requests.
                QbrickCookieManager.getInstance().setRootUrl(qbrickSettings.getServerUrlPrefix());
            }
        }

        // 즐겨찾기 화면 로드
        QbrickScreenManager.getInstance().setContext(this);
        // setContext runs first so the manager has a Context when it loads the starred screen.
        QbrickScreenManager.getInstance().loadStarredScreenIfNotLoaded();
    }

    /**
     * Works only after onCreate has created the graph, and only for objects whose classes the
     * module lists as injectable.
     */
    public void inject(Object o) {
        graph.inject(o);
    }

    public void sendAndroidScreenView(String screenName) {
        // The screen name stays set on the tracker, so later hits sent through androidTracker also
        // carry it.
        androidTracker.setScreenName(screenName);
        androidTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void sendAndroidEvent(String category, String action, String label) {
        sendAndroidEvent(category, action, label, null);
    }

    // Analytics 이벤트 전송
    public void sendAndroidEvent(String category, String action, String label, Long value) {
        // A null or empty category or action throws IllegalArgumentException; label and value are
        // optional and skipped when empty or null.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(category));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(action));

        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory(category);
        eventBuilder.setAction(action);

        if (!Strings.isNullOrEmpty(label)) {
            eventBuilder.setLabel(label);
        }

        if (value != null) {
            eventBuilder.setValue(value);
        }

        androidTracker.send(eventBuilder.build());
    }

    /**
     * Builds an OkHttp client whose TLS layer trusts only the certificate in the raw resource. The
     * certificate goes into an empty keystore, that keystore initializes a TrustManagerFactory,
     * and the factory's managers initialize a TLS SSLContext whose socket factory the client uses.
     * Any checked exception propagates to the caller.
     */
    private OkHttpClient getOkHttpClient() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        OkHttpClient okHttpClient = new OkHttpClient();

        SSLContext sslContext;
        TrustManagerFactory tmf;

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream cert = this.getResources().openRawResource(R.raw.www_kimvote_com_crt);
        Certificate ca;
        try {
            ca = cf.generateCertificate(cert);
        } finally {
            // Closes the resource stream even if parsing the certificate throws.
            cert.close();
        }

        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null creates an empty keystore; a keystore must be loaded before
        // setCertificateEntry will accept an entry.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; null randomness means the
        // default source is used.
        sslContext.init(null, tmf.getTrustManagers(), null);

        okHttpClient.setSslSocketFactory(sslContext.getSocketFactory());

        return okHttpClient;
    }

    private static final String QBRICK_SECRET_KEY = "YOUR_QBRICK_SECRET_TOKEN";
    private QbrickRestApi restService;
    private RestAdapter restAdapter;
    /**
     * The first call builds the adapter and service, and later calls return the same instance.
     * qbrickSettings must already be injected, because its server URL prefix becomes the endpoint.
     */
    public QbrickRestApi getRestService() {
        // single instance, lazy creation of the REST adapter.
        if (restService == null) {
            // Runs for every request, so the session cookie is read at send time and the header is
            // added only when a cookie exists.
            RequestInterceptor requestInterceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    // 세션 Cookie 설정
                    String cookies = QbrickCookieManager.getInstance().getSessionCookie();
                    if (cookies != null) {
                        LogUtils.d(TAG, "RetrofitHeader: cookie set");
                        request.addHeader("Cookie", cookies);
                    }

                    // 다른 Header 들 설정
                    request.addHeader("QBSECRETTOKEN", QBRICK_SECRET_KEY);
                    // The map is built on the first call and reused for every request after that.
                    Map<String, String> extraHeaders = getExtraHeaders();
                    for(Map.Entry<String, String> entry: extraHeaders.entrySet()) {
                        request.addHeader(entry.getKey(), entry.getValue());
                    }
                }
            };

            OkHttpClient okHttpClient;
            try {
                okHttpClient = getOkHttpClient();
            } catch (Exception e) {
                LogUtils.wtf(TAG, "getOkHttpClient() failed!!!!");
                // If the certificate-based client cannot be built, a default OkHttpClient with the
                // platform's default trust is used.
                okHttpClient = new OkHttpClient();
            }

            restAdapter = new RestAdapter.Builder()
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .setEndpoint(qbrickSettings.getServerUrlPrefix())
                    .setClient(new OkClient(okHttpClient) {
                        // OkHttp 2.7 refuses a POST without a body, which toggleClipStatus is, so
                        // such a request is sent with an empty one.
                        @Override
                        public Response execute(Request request) throws IOException {
                            if (request.getBody() == null && "POST".equals(request.getMethod())) {
                                // Keeps method, URL and headers, and swaps in a zero-length body
                                // typed application/json.
                                request = new Request(request.getMethod(), request.getUrl(),
                                        request.getHeaders(), new TypedByteArray("application/json", new byte[0]));
                            }
                            return super.execute(request);
                        }
                    })
                    .setRequestInterceptor(requestInterceptor)
                    .build();
            // Retrofit returns an implementation of the QbrickRestApi interface backed by this
            // adapter.
            restService = restAdapter.create(QbrickRestApi.class);
        }
        return restService;
    }

    /**
     * Passes the value of each header named exactly "Set-Cookie" (case-sensitive) to the cookie
     * manager and returns the result of the last such call. For example, if the first of two
     * Set-Cookie headers returns true and the second returns false, the method returns false; it
     * also returns false when there are no headers.
     */
    public static boolean setCookieFromResponse(final Response response) {
        boolean result = false;
        List<Header> headers = response.getHeaders();
        if (headers != null && headers.size() > 0) {
            for (Header header : headers) {
                if (header.getName().equals("Set-Cookie")) {
                    LogUtils.d(TAG, "Set-Cookie received");
                    String cookie = header.getValue();
                    result = QbrickCookieManager.getInstance().setSessionCookie(cookie);
                }
            }
        }
        return result;
    }

    /**
     * Static and volatile so every thread sees the finished map once it is assigned; two threads
     * racing on the first call each build equal maps, and one of them is kept.
     */
    private static volatile Map<String, String> extraHeaders = null;
    public Map<String, String> getExtraHeaders() {
        if (extraHeaders == null) {
            String version;
            try {
                PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // For a versionName of "1.2" this gives "android_1.2"; a null versionName gives
                // "android_null".
                version = "android_" + pkgInfo.versionName;
                LogUtils.d(TAG, "HTTP Header QBCLIENT: " + version);
            } catch (PackageManager.NameNotFoundException e) {
                version = "android_unknown_version";
                LogUtils.e(TAG, "Cannot get version info from package manager!!");
            }

            // Filled before it is shared, so no other thread sees it empty.
            Map<String, String> headers = new HashMap<>();
            headers.put("QBCLIENT", version);
            // Assigned only after the map is filled, so no thread ever reads a partly built map.
            extraHeaders = headers;
        }
        return extraHeaders;
    }
}
