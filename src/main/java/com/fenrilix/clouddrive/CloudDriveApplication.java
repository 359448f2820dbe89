/*
 * Sets up the process-wide networking and service objects when the app starts. It creates one
 * OkHttpClient with a disk cache, fixed timeouts, HTTP/1.1 only and an interceptor that puts a
 * bearer access token on each request. Every Retrofit adapter built here shares that client.
 * onCreate must run first, because the builder methods, getHttpClient and the interceptor read
 * what it creates. Gateway and file-API services are built lazily and kept one per domain or URL,
 * so repeat calls return early. The interceptor blocks the network thread until AppAuth hands back
 * a fresh token. If the refresh token is rejected, it clears the auth state, logs the user out and
 * posts a wipe request on the bus.
 */
package com.fenrilix.clouddrive;

import android.app.Application;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.fenrilix.clouddrive.api.FenriLixClientFileApi;
import com.fenrilix.clouddrive.api.FenriLixClientGatewayApi;
import com.fenrilix.clouddrive.api.FenriLixGlobalApi;
import com.fenrilix.clouddrive.api.auth.AuthStateManager;
import com.fenrilix.clouddrive.service.BusProvider;
import com.fenrilix.clouddrive.service.CentralApiService;
import com.fenrilix.clouddrive.service.CleanupService;
import com.fenrilix.clouddrive.service.ClientFileApiService;
import com.fenrilix.clouddrive.service.ClientGatewayService;
import com.fenrilix.clouddrive.service.DownloadFilesProcessorService;
import com.fenrilix.clouddrive.service.DownloadService;
import com.fenrilix.clouddrive.service.GlobalService;
import com.fenrilix.clouddrive.service.ImportService;
import com.fenrilix.clouddrive.service.MainThreadBus;
import com.fenrilix.clouddrive.service.PasswordResetService;
import com.fenrilix.clouddrive.service.PincodeAppLock;
import com.fenrilix.clouddrive.service.SignalRSyncEngine;
import com.fenrilix.clouddrive.service.SyncEngine;
import com.fenrilix.clouddrive.service.converters.JsonConverter;
import com.fenrilix.clouddrive.service.converters.StringConverter;
import com.fenrilix.clouddrive.service.events.WipeDeviceRequest;
import com.fenrilix.clouddrive.service.upload.UploadService;
import com.fenrilix.clouddrive.utils.FileUtils;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientSecretBasic;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

@SuppressWarnings("unused")
public class CloudDriveApplication extends Application {
    String TAG = CloudDriveApplication.class.getSimpleName();
    /**
     * Shared by every adapter built here and by the download and upload services; it is null until
     * onCreate assigns it.
     */
    private OkHttpClient okHttpClient;

    private MainThreadBus bus = BusProvider.getInstance();
    /**
     * Keyed by primary domain and filled only by buildClientGatewayService; no method here removes
     * entries.
     */
    private ArrayMap<String, ClientGatewayService> clientGatewayServices = new ArrayMap<>();
    /**
     * Keyed by the full https file-cache URL given to buildClientFileService.
     */
    private ArrayMap<String, ClientFileApiService> clientFileApiServices = new ArrayMap<>();
    /**
     * Null means no password-reset service exists; the build and destroy methods below switch
     * between the two states.
     */
    private PasswordResetService passwordResetService = null;
    private AuthStateManager authStateManager;


    /**
     * Maps a primary domain to its file-cache URLs; getFileCacheUrl only ever reads the first
     * entry of a list.
     */
    private ArrayMap<String, List<String>> fileCacheUrlsMap = new ArrayMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // The client has to exist before the cache, timeouts, interceptor and services below touch
        // it.
        okHttpClient = new OkHttpClient();

        try {
            // The cache holds 10 * 1024 * 1024 bytes (10 MiB) in the external cache directory; if
            // creating it throws, the error is printed and the client runs without a cache.
            Cache cache = new Cache(getApplicationContext().getExternalCacheDir(), 10 * 1024 * 1024);
            okHttpClient.setCache(cache);
        } catch (Exception e) {
            e.printStackTrace();
        }

        okHttpClient.setConnectTimeout(15, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setProtocols( Arrays.asList( Protocol.HTTP_1_1 ) );
        // As a network interceptor it runs for each request that reaches the network, including
        // follow-ups, but not for responses served from the cache.
        okHttpClient.networkInterceptors().add( new SmartAuthInterceptor(new AuthorizationService(this)));
        // Must be assigned before the first request, because SmartAuthInterceptor reads this field
        // on every call.
        authStateManager = AuthStateManager.getInstance(this);

        GlobalService globalService = new GlobalService(buildGlobalApi(), bus);
        bus.register(globalService);
        // The interceptor's failure path calls Settings.getInstance(), so Settings has to be
        // initialised here during startup.
        Settings.init(getApplicationContext());

        FileUtils.init(this);
        PincodeAppLock.init(this);
        // These services are created only for their side effects; no reference to them is kept.
        new DownloadService(this, okHttpClient);
        new UploadService(this, okHttpClient);
        new CentralApiService(this);
        new CleanupService(this);
        new ImportService(getApplicationContext());
        new DownloadFilesProcessorService(this);
        new SyncEngine( this );
        new SignalRSyncEngine();
    }

    /**
     * Uses StringConverter, not JSON, and the shared client, so global calls also carry the bearer
     * header.
     */
    private FenriLixGlobalApi buildGlobalApi() {
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.HEADERS_AND_ARGS)
                .setClient(new OkClient(okHttpClient))
                .setConverter(new StringConverter())
                .setEndpoint("https://global.vendorcloud.example");

        return builder.build().create(FenriLixGlobalApi.class);
    }

    public void buildClientGatewayService(String primaryDomain) {
        if (clientGatewayServices.containsKey(primaryDomain)) {
            return;
        }

        Log.d(TAG, "Creating new clientGatewayService for domain: " + primaryDomain);
        String endpoint = "https://clientgateway." + primaryDomain;

        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.HEADERS_AND_ARGS)
                .setClient(new OkClient(okHttpClient))
                .setConverter(new JsonConverter())
                .setEndpoint( endpoint );

        FenriLixClientGatewayApi api = builder.build().create(FenriLixClientGatewayApi.class);
        ClientGatewayService clientGatewayService = new ClientGatewayService(api, primaryDomain);

        clientGatewayServices.put(primaryDomain, clientGatewayService);
    }

    public void buildClientFileService(String fileCacheUrl) {
        // Checked before the map lookup, so a URL without the scheme throws even if it was never
        // built.
        if (!fileCacheUrl.startsWith("https://")) {
            throw new IllegalArgumentException("fileCacheUrl must start with https://");
        }

        if (clientFileApiServices.containsKey(fileCacheUrl)) {
            return;
        }

        Log.d(TAG, "Creating new clientFileService for fileCacheUrl: " + fileCacheUrl);

        // Logs at FULL level, unlike the HEADERS_AND_ARGS level used by the other adapters here.
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(new OkClient(okHttpClient))
                .setConverter(new JsonConverter())
                .setEndpoint( fileCacheUrl );

        FenriLixClientFileApi api = builder.build().create(FenriLixClientFileApi.class);
        ClientFileApiService services = new ClientFileApiService(this, api, fileCacheUrl);

        clientFileApiServices.put(fileCacheUrl, services);
    }

    /**
     * Only the first call's secondDomain takes effect; later calls are ignored until
     * destroyPasswordResetService clears the field.
     */
    public void buildPasswordResetService( String secondDomain ){

        if ( null == this.passwordResetService ) {

            this.passwordResetService = new PasswordResetService( this, secondDomain );
        }
    }

    public void destroyPasswordResetService(){

        if ( null != this.passwordResetService  ) {

            // Unregistering before dropping the reference lets the next build create a fresh
            // service.
            this.passwordResetService.unregister();
            this.passwordResetService = null;
        }
    }

    /**
     * Returns the live map, not a copy; callers that change it change what getFileCacheUrl sees.
     */
    public ArrayMap<String, List<String>> getFileCacheUrlsMap() {
        return fileCacheUrlsMap;
    }

    public String getFileCacheUrl( final String primaryDomain ) {

        String filecacheUrl = null;  // Return this as the result

        if ( null != primaryDomain ){

            final  List<String> filecacheUrls = fileCacheUrlsMap.get(primaryDomain);

            if ( null != filecacheUrls && filecacheUrls.size() > 0 ) {

                filecacheUrl= filecacheUrls.get(0);
            }
        }

        if ( null == filecacheUrl ){

            filecacheUrl ="filecache01." + primaryDomain ;
        }

        return filecacheUrl;
    }

    /**
     * Returns null if called before onCreate.
     */
    public OkHttpClient getHttpClient() {
        return okHttpClient;
    }

    /**
     * It is an inner class because it needs the enclosing application for authStateManager and as
     * the context for the logout path.
     */
    public class SmartAuthInterceptor implements Interceptor {
        private AuthorizationService authorizationService;

        public SmartAuthInterceptor(AuthorizationService authorizationService) {
            this.authorizationService = authorizationService;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Log.e("cloud drive app", "intercepting request " + chain.request().url());
            // A one-element array lets the callback, which can only capture effectively final
            // locals, hand the token back to this method.
            final String[] toAppend = new String[1];
            try {
                AuthState current = authStateManager.getCurrent();
                // This value is read before the action runs, so it records whether this call is
                // the one that refreshes.
                final boolean refreshing = current.getNeedsTokenRefresh();
                ClientSecretBasic clientSecretBasic =  new ClientSecretBasic("secret");
                // Each branch of the callback counts down exactly once, so await returns after
                // either success or error.
                final CountDownLatch waitForTokenVerificationLatch = new CountDownLatch(1);
                current.performActionWithFreshTokens(authorizationService, clientSecretBasic, new AuthState.AuthStateAction() {
                    @Override
                    public void execute(@Nullable String accessToken, @Nullable String idToken, @Nullable AuthorizationException exception) {
                        if (exception != null) {
                            Log.e("cloud drive app", "error " + exception);
                            // 2002: invalid_grant, the refresh token is no longer accepted
                            if(exception.code == 2002){
                                // On this path toAppend[0] stays null.
                                AuthStateManager.getInstance(CloudDriveApplication.this).replace(null);
                                Settings.getInstance().logoutUser();
                                BusProvider.getInstance().post(new WipeDeviceRequest());
                            }
                            waitForTokenVerificationLatch.countDown();
                            return;
                        }
                        else {
                            // A refresh may have brought a new refresh token: it is stored, so a
                            // restart does not refresh with one already used.
                            if (refreshing) {
                                authStateManager.replace(current);
                            }
                            toAppend[0] = accessToken;
                            Log.e("cloud drive app", "assigned new AT to string");
                            waitForTokenVerificationLatch.countDown();
                        }
                    }
                });
                // Blocks the OkHttp thread with no timeout until the callback fires.
                waitForTokenVerificationLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.i("cloud drive app", "returning with appended header");
            // If no token arrived, this builds the literal text "bearer null".
            String header = "bearer " +toAppend[0];
            Log.i("cloud drive app", "header to add: Authorization");
            // Removing the header before adding it leaves exactly one Authorization header and
            // replaces any that the caller set.
            return chain.proceed(chain.request().newBuilder().removeHeader("Authorization").addHeader("Authorization", header).build());
        }
    }
}
