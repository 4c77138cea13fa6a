package io.pellatro.mapwizeformapbox;

import android.annotation.SuppressLint;
import android.app.Application;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Process-wide holder of the api key, server address and cache flag. It is created once by start()
 * and read back through getInstance().
 */
public class AccountManager {

    private String apiKey;

    private final String serverScheme;
    private final String serverHost;
    private final String serverApiPath;

    private boolean cacheEnabled;

    private final Application application;
    /**
     * Holds only the Application, which lives as long as the process, so keeping it in a static
     * field is deliberate.
     */
    @SuppressLint("StaticFieldLeak")
    private static AccountManager instance;


    private AccountManager(Application application, String apiKey, String serverScheme, String serverHost, String serverApiPath, boolean cacheEnabled) {
        this.application = application;
        this.apiKey = apiKey;
        this.cacheEnabled = cacheEnabled;
        // The three server settings go together. If any one is null, all three fall back to the
        // defaults, so a custom host with a null path still uses the default host.
        if (serverScheme == null || serverHost == null || serverApiPath == null) {
            this.serverScheme = "https";
            this.serverHost = "api.pellatro.io";
            this.serverApiPath = "v1/";
        } else {
            this.serverScheme = serverScheme;
            this.serverHost = serverHost;
            this.serverApiPath = serverApiPath;
        }
    }

    /**
     *
     * In order to use the AccountManager you must first call the method AccountManager.start()
     *
     * @return the AccountManager instance
     */
    @NonNull
    public static AccountManager getInstance() {
        // Fails at once, so no caller runs with an SDK that was never set up.
        if (instance == null) {
            throw new IllegalStateException("Pellatro SDK is trying to get an AccountManager instance but it has not" +
                    " been initialized. Call the method AccountManager.start() in the onCreate() of your Application class");
        }
        return instance;
    }

    /**
     * Use this method to initialize the AccountManager. This method is usually called inside the onCreate()
     * method of your Application class.
     *
     * In order to init the AccountManager you must have an api key which can be obtained from your administration panel
     * or using the API.
     *
     * @param application the Android Application object
     * @param apiKey the api key
     * @return the AccountManager instance
     */
    @NonNull
    public static AccountManager start(@NonNull Application application, @NonNull String apiKey)  {
        // A second start() throws instead of replacing the instance. The server settings stay
        // fixed for the process; only the api key and the cache flag have setters.
        if (instance != null) {
            throw new IllegalStateException("AccountManager already started");
        }
        // Caching starts enabled and is turned off only through setCacheEnabled.
        instance = new AccountManager(application, apiKey, null, null, null, true);
        return instance;
    }

    /**
     * Use this method if you want to start the AccountManager with specific settings. This method should only be use if you have specific
     * setup. Otherwise use AccountManager.start(application, apiKey)
     *
     * @param application the Android Application Object
     * @param apiKey the api key
     * @param serverScheme the server scheme (http or https). default https
     * @param serverHost the server host. default api.pellatro.io
     * @param serverApiPath the server api path. default v1/
     * @return the AccountManager instance
     */
    @NonNull
    public static AccountManager start(@NonNull Application application, @NonNull String apiKey, @Nullable String serverScheme, @Nullable String serverHost, @Nullable String serverApiPath) {
        if (instance != null) {
            throw new IllegalStateException("AccountManager already started");
        }
        instance = new AccountManager(application, apiKey, serverScheme, serverHost, serverApiPath, true);
        return instance;
    }

    /**
     * Change the api key of a running account manager.
     * @param apiKey the new api key
     */
    public void setApiKey(@NonNull String apiKey) {
        // The new key is not checked. Any later call to getApiKey returns it.
        this.apiKey = apiKey;
    }

    @NonNull
    public String getApiKey() {
        return apiKey;
    }

    @NonNull
    public Application getApplication() {
        return application;
    }

    @NonNull
    public String getServerApiPath() {
        return serverApiPath;
    }

    @NonNull
    public String getServerHost() {
        return serverHost;
    }

    @NonNull
    public String getServerScheme() {
        return serverScheme;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }
}
