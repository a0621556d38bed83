/*
 * Acts as the single entry point of the SDK: a lazily created, process-wide instance owns one
 * User, Payment, PaymentDevice and StoreAndForward module and hands out the same objects for its
 * whole life. Callers must run initialize first. It checks the timeouts, makes sure the native
 * libraries are loaded, prepares a firmwares folder and hands the files directory, credentials and
 * HTTP timeouts to NativeHelper. release frees the device module only when it reports itself
 * initialized, then always frees the native side. ping, setLogging and getVersion are thin calls
 * that touch no instance state.
 */
package com.alnolix.mpos.sdk;

import android.content.Context;
import android.os.Build;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.getkeepsafe.relinker.ReLinker;
import com.alnolix.mpos.sdk.callbacks.PingCallback;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.utils.InputParameterValidation;
import com.alnolix.mpos.sdk.utils.NativeDelegateImpl;
import com.alnolix.mpos.sdk.utils.URLConnectionImpl;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;

import java.io.File;

/**
 * This class is the master class for the whole mPOS SDK
 * <p>
 * Initialize this class to fully use the mPOS SDK features
 */
public class Ingenico {

    /**
     * Created on the first getInstance call and never reset, so after release the same instance
     * and modules remain in place for reuse.
     */
    private static Ingenico sharedInstance;
    /**
     * Package-private; assigned by initialize only after both timeouts pass validation, and null
     * until then.
     */
    String appId;

    private final User userModule;

    private final Payment paymentModule;

    private final PaymentDevice deviceModule;

    private final StoreAndForward storeAndForwardModule;


    static {
        // On API level 18 and above the main native library loads as soon as the class is first
        // used. Older devices defer all loading to initialize, where ReLinker, which needs a
        // Context, loads it together with three other libraries.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            System.loadLibrary("roamEmvSdkNative");
        }
    }


    /**
     * Private so getInstance is the only way in. Each module is built exactly once here, before
     * initialize can have run, so module constructors cannot rely on native setup being done.
     */
    private Ingenico(){
        userModule = new User();
        paymentModule = new Payment();
        deviceModule = new PaymentDevice();
        storeAndForwardModule = new StoreAndForward();
    }

    /**
     * Synchronized so two threads racing on the first call cannot build two instances with
     * separate modules.
     */
    public static synchronized Ingenico getInstance(){
        if(sharedInstance == null)
            sharedInstance = new Ingenico();
        return sharedInstance;
    }

    /**
     * Method initializes mPOS sdk. This method must be called before accessing any of the
     * SDK methods
     * <p>
     * SDK is initialized with connection timeout and read timeout of 60000 milliseconds
     *
     * @param applicationContext     Application context
     * @param appId                  Application identifier
     * @param username               user name
     * @param password               password
     * @throws IllegalArgumentException if a parameter is not valid
     */
    public void initialize(
            @NonNull final Context applicationContext,
            @NonNull final String appId,
            @NonNull final String username,
            @NonNull final String password) throws IllegalArgumentException {
        // Uses 60000 ms for both timeouts, the top of the range the full overload accepts.
        initialize(applicationContext, appId, username, password, 60000, 60000);
    }

    /**
     * Method initializes mPOS sdk. This method must be called before accessing any of the
     * SDK methods
     *
     * @param applicationContext     Application context
     * @param appId                  Application identifier
     * @param username               user name
     * @param password               password
     * @param connectionTimeoutInMilliseconds   connection timeout must be between 10000 and 60000 milliseconds
     * @param readTimeoutInMilliseconds         read timeout must be between 10000 and 60000 milliseconds
     * @throws IllegalArgumentException if a parameter is not valid
     */
    public void initialize(
            @NonNull final Context applicationContext,
            @NonNull final String appId,
            @NonNull final String username,
            @NonNull final String password,
            @IntRange(from = 10000L, to = 60000L) final int connectionTimeoutInMilliseconds,
            @IntRange(from = 10000L, to = 60000L) final int readTimeoutInMilliseconds) throws IllegalArgumentException {

        // Both checks run before any library loading, folder creation or native call, so a
        // rejected value such as 5000 leaves the SDK exactly as it was.
        InputParameterValidation.requiresWithinRange(connectionTimeoutInMilliseconds, 10000, 60000, "connectionTimeout should be between  10000 - 60000 milliseconds");
        InputParameterValidation.requiresWithinRange(readTimeoutInMilliseconds, 10000, 60000, "readTimeout should be between 10000 - 60000 milliseconds");

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
            ReLinker.loadLibrary(applicationContext,"c++_shared");
            ReLinker.loadLibrary(applicationContext,"IMSsqlite");
            ReLinker.loadLibrary(applicationContext,"landimposaudio");
            ReLinker.loadLibrary(applicationContext,"roamEmvSdkNative");
        }


        // Built from getFilesDir, the same root later handed to NativeDelegateImpl; mkdir creates
        // only this last level, relying on the files directory already existing.
        File f = new File(applicationContext.getFilesDir() + "/firmwares");
        if (!f.exists()) {
            //noinspection ResultOfMethodCallIgnored
            f.mkdir();
        }

        this.appId = appId;
        // Native setup runs in a fixed sequence: the file delegate with the absolute
        // files-directory path, then initializeRoam with the credentials, then the HTTP delegate
        // carrying the two validated timeouts.
        NativeHelper.setNativeDelegate(new NativeDelegateImpl(applicationContext.getFilesDir().getAbsolutePath()));
        NativeHelper.initializeRoam(appId, username, password);
        NativeHelper.setMCMRequestDelegate(new URLConnectionImpl(connectionTimeoutInMilliseconds, readTimeoutInMilliseconds));
    }

    /**
     * Method releases payment device and native sdk resources
     */
    public void release() {
        // The device is released only if it reports being initialized, while native resources are
        // released in every case, after the device.
        if(device().initialized()) {
            device().release();
        }
        NativeHelper.release();
    }

    /**
     * Method sends ping request. The result will be posted through the callback
     * interface
     *
     * @param callback Ping callback
     * @throws IllegalArgumentException if a parameter is not valid
     */
    public void ping(@NonNull PingCallback callback)
            throws IllegalArgumentException {

        // A null callback is rejected before anything reaches the native layer; the ping outcome
        // arrives only through callback.
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");

        NativeHelper.ping(callback);
    }

    /**
     * Method releases payment device and native sdk resources
     *
     * @param onReleaseCompletionListener Completion handler
     * @throws IllegalArgumentException   if a parameter is not valid
     */
    public void release(@NonNull ReleaseHandler onReleaseCompletionListener) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(onReleaseCompletionListener, "Release handler cannot be null");
        // When the device was never initialized, done is called directly on the calling thread,
        // before NativeHelper.release below has run; otherwise the handler goes to the device
        // module's own release.
        if(device().initialized()) {
            device().release(onReleaseCompletionListener);
        } else {
            onReleaseCompletionListener.done();
        }

        NativeHelper.release();
    }

    /**
     * Gets User object.
     *
     * @return User instance
     */
    @NonNull
    public User user(){
        // Returns the object built in the constructor, the same one on every call, as do the other
        // module accessors.
        return userModule;
    }

    /**
     * Gets Payment object.
     * <p>
     * Payment instance allows to execute various payment operations
     *
     * @return Payment instance
     */
    @NonNull
    public Payment payment(){
        return paymentModule;
    }

    /**
     * Gets  PaymentDevice object.
     *
     * @return PaymentDevice instance
     */
    @NonNull
    public PaymentDevice device(){
        return deviceModule;
    }

    /**
     * Gets  StoreAndForward object.
     *
     * @return StoreAndForward instance
     */
    @NonNull
    public StoreAndForward storeAndForward(){
        return storeAndForwardModule;
    }

    /**
     * Toggles logging in the SDK.
     *
     * @param enabled flag to enable or disable logging
     */
    public void setLogging(boolean enabled) {
        NativeHelper.setLogging(enabled);
    }

    /**
     * Gets mPOS sdk version
     *
     * @return mPOS sdk version
     */
    @NonNull
    public String getVersion(){
        return "1.9.0.9";
    }
}
