/*
 * Keeps the app's shared run-time state as public static fields: trip and fare amounts, payment
 * and tip choices, hardware and connection flags, and references to system services, device SDK
 * objects and the current Activity. Each field is set to its initial value when the class is first
 * loaded. After that it can be read or reassigned from anywhere without locking, so the value seen
 * is whatever was last written. APIs.GetURIFor in StaticClasses rewrites InLoadAPI_URL here
 * whenever it builds an address.
 */
package ralleren.bsd.backseat.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;

import com.valnetia.roamreaderunifiedapi.data.Device;
import com.squareup.sdk.pos.PosClient;

import ralleren.bsd.backseat.BuildConfig;
import ralleren.bsd.backseat.classes.CustomViewGroup;
import ralleren.bsd.backseat.classes.FileWriter_ITC;
import ralleren.bsd.backseat.classes.HeartBeatInfo;
import ralleren.bsd.backseat.classes.IcabbiData;
import ralleren.bsd.backseat.classes.IngenicoSdk;
import ralleren.bsd.backseat.classes.IngenicoUSbAutoConnectivity;
import ralleren.bsd.backseat.classes.PclSwiper;
import ralleren.bsd.backseat.classes.TripData;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class StaticDeclarations {
	
    /**
     * Two fixed integer codes, 0 and 1. The fields below them are mutable.
     */
    public static final int GREY=0;
    public static final int GREEN=1;
    public static  String passengerCount = "1";
    public static  String cellNumberVal = "";
    public static  String emailVal = "";
    public static  String fragmentInView = "";
    public static  String transactionID = "";
	public static  String DIM_IMEI = "";
	public static  String DRIVER_ID = "";
	public static  String DROP_OFF_ADDRESS = "";

	/**
	 * Both formatters have no initializer and stay null until code assigns them, so calling a
	 * method on either before that throws NullPointerException.
	 */
	public static NumberFormat currencyFormat;
    public static NumberFormat percentFormat;
	public static String CURRENCY_SYMBOL = "$";
    
	//Payment Type	
    public static String selectedPaymentMethod = "Cash";
    public static String cardType = "Cash";
    
    //Tip Values
	public static String tip1 = "15%";
    public static String tip2 = "20%";
    public static String tip3 = "25%";
    public static String DISTANCE_UNIT = "MI";
    
    //Date Time
	public static SimpleDateFormat timeFormat= new SimpleDateFormat("HH mm ss", Locale.US);
	public static SimpleDateFormat dateFormat= new SimpleDateFormat("yy MM dd", Locale.US);
	
	//SDPIM
	public static int SDPIMSleepTimer = 10*60*1000;
	public static String SDPIMPassword = "123456";
	public static String SDLogsPassword = "";
	

	/**
	 * Money amounts are separate doubles starting at 0. Nothing in this class ties TOTAL_FARE,
	 * PAID_AMOUNT and DUE_AMOUNT together, so code that changes one must update the others itself.
	 */
	public static double TIP = 0;
	public static double TOTAL_FARE = 0;
	public static double PAID_AMOUNT = 0;
	public static double AMOUNT_PAID_WITH_CARD = 0;
	public static double DUE_AMOUNT = 0;
	public static double AMOUNT_TO_CHARGE = 0;
	public static double BALANCE_DUE_FOR_ICABBI = 0;
	public static double DISCOUNT = 0;
	
	public static boolean IS_APP_ON_PAUSE = false;
	public static boolean IS_TRIP_DETAIL_FRAGMENT_VISIBLE = false;
	public static  boolean IS_STATUS_UPDATE_CALL_ON_CREATE = true;
	public static  boolean IS_PREPAID_CARD_REQUEST = false;
	public static  boolean IS_CREDIT_CARD_REQUEST = false;
	public static  boolean IS_DROP_OFF_REQUIRED = false;
	public static boolean IS_DEVICE_TYPE_450 = false;
	public static boolean IS_ACCESSIBILITY_MODE = false;
	public static boolean IS_VIDEO_DOWNLOADING = false;

	public static boolean PUT_DEVICE_IN_LOCK_MODE = false;
	public static boolean DEVICE_BOOTED = false;

    public static boolean shouldConnectUSB =false;
    public static boolean IS_METER_CONNECTED=false;
    public static boolean blueBambooAvailable=false;
    public static boolean btMeterAvailable=false;
    public static boolean centrodyneMeterAvailable=true;
    
	public static boolean IS_INGENICO_CONNECTED = false;
	public static boolean IS_SWIPER_SETUP_COMPLETED = false;
	public static boolean SWIPER_CURRENT_STATUS = false;
	public static boolean IS_SWIPER_INITIALIZING = false;
	public static boolean IS_PCL_SWIPER_CONNECTED = false;
	
	public static boolean isDeviceSetupCall = false;
	public static boolean isBatteryCheckCall = false;
	public static boolean isSetupRoamSDKCalled = false;
	public static boolean isSessionRenewed = false;
	
	public static String InQuirySuccessCardType = "";
	public static boolean isSpecialCardRequest = false;
	public static boolean IS_SQUARE_PAYMENT_METHOD = false;
	
	public static  boolean IsLatestAppAvailableForDownload = false;
	
	public static boolean IS_FIXED_FARE = false;
	
	public static boolean ALLOW_CHECK_BALANCE = true;
	public static boolean IS_SWIPE_CALL_IN_PROGRESS = false;
	
	/**
	 * Starts null and has no default, so code using it must handle the case where it has not been
	 * set.
	 */
	public static Activity GLOBAL_CONTEXT=null;
	public static TextToSpeech textToSpeech=null;
	public static boolean IS_DRIVER_LOGIN = false;
	
	public static boolean AllowDetailedException = false;
	public static boolean IS_NETWORK_ACCESSIBLE = true;
	
	public static boolean CalculateTipByFareOnly = false;

	public static boolean AllowBanner = false;

	public static boolean isMuteVolume=false;
	
	public static boolean isUserSelectedTip = false;
	
	public static boolean IS_METER_FAILURE = false;
	/**
	 * Copied from the build configuration when the class loads. It starts with the build flag's
	 * value but can be reassigned at run time.
	 */
	public static boolean bUSBMeter = BuildConfig.Allow_USB_Support;

	
	/**
	 * The trip, icabbi and heartbeat objects start null, so readers must handle null until these
	 * fields are set.
	 */
	public static  TripData tripData=null;
	public static  ArrayList<String> mediaStatsArrayList = null;
	public static  TripData oldTripData=null;
	public static  IcabbiData icabbiData=null;
	public static  HeartBeatInfo heartBeatInfo=null;
	public static  Dialog customProgressDialog=null;
    /**
     * Fare and extra are kept as two-decimal strings starting at 0.00 rather than as numbers.
     */
    public static  String FARE_UPDATE="0.00";
    public static  String EXTRA_UPDATE="0.00";
    public static  JSONObject fareDetailObj = null;

	public static  IngenicoSdk ingenicoSdk=null;
    public static  PclSwiper pclSwiper=null;
	public static  IngenicoUSbAutoConnectivity ingenicoUSbAutoConnectivity=null;
    public static  PosClient posClient=null;
    
	public static  String PIMMeterController = "PDA";

	public static SharedPreferences userInfoPrefs=null;
    public static  Handler powerOFFHandler=null;
    public static  Runnable powerOFFRunnable=null;

    public  static Device selectedIngenicoDevice=null;
    public  static AudioManager audioManager=null;
    
    
    public static WindowManager windowManager=null;
    public static CustomViewGroup blockingViewTop =null;
    public static CustomViewGroup blockingViewBottom = null;

    
    public static  DevicePolicyManager devicePolicyManager= null;
    public static  ComponentName componentName=null;
    public static  ConnectivityManager connectivityManager=null;
    public static  WifiManager.WifiLock wifiLock=null;
    public static  FileWriter_ITC file_writer;
    
	/**
	 * APIs.GetURIFor appends /api to this field whenever it lacks that suffix. After any such call
	 * the field ends in /api, and the prepaid-card addresses are built on it.
	 */
	public static String InLoadAPI_URL = "";

	public static String PREPAID_CARD_SALE_ICON_LINK = "";
	public static String INQUIRY_RESPONSE = "";

}
