/*
 * Holds the string constants used as preference keys and the numeric IDs for back-end calls, plus
 * three lookups over those IDs. GetURIFor turns an ID into a request address built on
 * AppConstants.SERVER_URL or on StaticDeclarations.InLoadAPI_URL. GetApiCalled turns a method
 * name, compared without regard to case, back into an ID, and getApiName turns an ID into a name
 * string. All three lookups share the ID constants in APIs, so an ID added there needs a case in
 * each of them before it resolves. GetURIFor also rewrites the shared InLoadAPI_URL field as a
 * side effect of every call.
 */
package ralleren.bsd.backseat.common;

public class StaticClasses {
	
	 /**
	  * Key strings kept in one place so that code using a key refers to a single spelling. The
	  * stored string, not the field name, identifies an entry. DEVICE_TYPE and SERVER_ADDRESS hold
	  * values that differ from their names, so renaming a field changes nothing, while changing a
	  * value changes which entry is meant.
	  */
	 public static class SharedPreferenceKeys
	 {
		  /**
		   * The keys from here down to RESTART_APP_REASON are final constants.
		   */
		  public static final String DRIVER_ID ="DRIVER_ID";
		  public static final String DEVICE_ID ="DEVICE_ID";
		  public static final String VEHICLE_ID ="VEHICLE_ID";
	      public static final String SERVER_URL ="SERVER_URL";
		  public static final String INGENICO_ADDR ="INGENICO_ADDR";
 		  public static final String INGENICO_NAME ="INGENICO_NAME";
 		  public static final String CURRENT_TRIP_CONFIR_NUMBER ="CURRENT_TRIP_CONFIR_NUMBER";
 		  public static final String WIFI_NAME ="WIFI_NAME";
 		  public static final String WIFI_PASS ="WIFI_PASS";
 		  public static final String DEVICE_TYPE ="DEVICE_TPYE";
 		  public static final String SERVER_ADDRESS ="ITC_DIM_ADDRESS";
		  public static final String INGENICO_BLUETOOTH ="ingenico_bluetooth_device";
		  public static final String DEVICE_NAME ="DEVICE_NAME";
		  public static final String DEVICE_COMM_TYPE ="DEVICE_COMM_TYPE";
		  //Dome Light Feature
		  public static final String DIM_BLUETOOTH_ADDRESS = "DIM_BLUETOOTH_ADDRESS";
		  public static final String DOME_LIGHT_NAME = "DOME_LIGHT_NAME";
		  public static final String DOME_LIGHT_ADDRESS = "DOME_LIGHT_ADDRESS";
		  public static final String SDPIMPassword = "SDPIMPassword";
		  public static final String SDPerformPayment = "SDPerformPayment";
		  public static final String IS_VIDEO_DOWNLOAD_COMPLETE = "VideoDownloaded";
		  public static final String IS_System_Bar_Shown = "IS_System_Bar_Shown";
		  public static final String RESTART_APP_REASON = "RESTART_APP_REASON";
		  
		  /**
		   * Unlike the keys above, the fields from here on are not final. An assignment anywhere
		   * changes the key for every later user, and these fields cannot serve as compile-time
		   * constants such as switch case labels.
		   */
		  public static String DRIVER_PICTURE ="DRIVER_PICTURE";
		  public static String DRIVER_NAME ="DRIVER_NAME";
		  public static String DRIVER_NUMBER ="DRIVER_NUMBER";
		  public static String VEHICLE_NUMBER ="VEHICLE_NUMBER";
		  public static String CLIENT_ID ="CLIENT_ID";
		  public static String CLIENT_LOGO ="CLIENT_LOGO";
		  public static String CLIENT_NAME ="CLIENT_NAME";
		  public static String CLIENT_CURRENCY ="CLIENT_CURRENCY";
		  public static String JOB_ID ="JOB_ID";
		  public static String CONFIRMATION_NUMBER ="CONFIRMATION_NUMBER";
		  public static String TRIP_STATE ="TRIP_STATE";
		  public static String TRIP_PAY_STATUS ="TRIP_PAY_STATUS";
		  public static String PICK_UP_ADDRESS ="PICK_UP_ADDRESS";
		  public static String PICK_UP_LONGITUDE ="PICK_UP_LONGITUDE";
		  public static String PICK_UP_LATITUDE ="PICK_UP_LATITUDE";
		  public static String DROP_OFF_ADDRESS ="DROP_OFF_ADDRESS";
		  public static String DROP_OFF_LONGITUDE ="DROP_OFF_LONGITUDE";
		  public static String DROP_OFF_LATITUDE ="DROP_OFF_LATITUDE";
		  public static String FIXED_PRICE ="FIXED_PRICE";
		  public static String CURRENT_FARE ="CURRENT_FARE";
		  public static String CURRENT_TIP ="CURRENT_TIP";
		  public static String CURRENT_EXTRA ="CURRENT_EXTRA";
		  public static String TOTAL ="TOTAL";
		  public static String MIN_PRICE ="MIN_PRICE";
		  public static String CARD_EXPIRY ="CARD_EXPIRY";
		  public static String CARD_NUMBER ="CARD_NUMBER";
		  public static String CARD_TYPE ="CARD_TYPE";
		  public static String AUTH_CODE ="AUTH_CODE";
		  public static String CARD_BALANCE ="CARD_BALANCE";
		  public static String PAYMENT_METHOD ="PAYMENT_METHOD";
		  public static String SERVICE_ID ="SERVICE_ID";
		  public static String DISTANCE ="DISTANCE";
		  public static String DRIVER_STATUS ="DRIVER_STATUS";
		  public static String DISTANCE_UNIT ="DISTANCE_UNIT";
		  public static String DRIVER_CARD_EXPIRY ="DRIVER_CARD_EXPIRY" ;
		  public static String DRIVER_FACE_CARD_ID ="DRIVER_FACE_CARD_ID" ;
		  public static String DRIVER_FACE_CARD_IMAGE ="DRIVER_FACE_CARD_IMAGE" ;
		  public static String PAID_AMOUNT ="PAID_AMOUNT" ;
		  public static String FINAL_SALE_RESPONSE ="FINAL_SALE_RESPONSE" ;
		  public static String INQUIRY_RESPONSE ="INQUIRY_RESPONSE" ;
		  public static String PRE_PAY_SALE_AMOUNT ="PRE_PAY_SALE_AMOUNT" ;
		  public static String CLIENT_PHONE_NUMBER ="CLIENT_PHONE_NUMBER" ;
		  public static String MAX_TIP ="MAX_TIP" ;
		  public static String IS_MAX_TIP_IN_PERCENTAGE ="IS_MAX_TIP_IN_PERCENTAGE" ;
		  public static String TIP_STATE ="TIP_STATE" ;
		  public static String IS_TIP_APPLICABLE ="IS_TIP_APPLICABLE" ;
		  public static String IS_SIGNATURE_REQUIRED ="IS_SIGNATURE_REQUIRED" ;
		  public static String CACHED_TRANSACTION_ID ="CACHED_TRANSACTION_ID" ;
		  public static String CACHED_CREDIT_REFUNDABLE_TRANSACTION_ID ="CACHED_CREDIT_REFUNDABLE_TRANSACTION_ID" ;
		  public static String PRE_AUTH_AMOUNT ="PRE_AUTH_AMOUNT" ;
	    }
	 
	 
	 /**
	  * Numeric IDs for the back-end calls. ERROR marks a name that GetApiCalled could not match,
	  * and the real IDs run from 11 to 34 without gaps.
	  */
	 public static class APIs
	 {    
		  public static final int ERROR= -1;
		  public static final int GetBackSeatDeviceMediaLinks =11;
		  public static final int GetDriverInfo =12;
		  public static final int AddEmergencyMsgFromDevice =13;
 		  public static final int SEND_TRIP_EMAIL_TO_CUSTOMER =14;
  		  /**
  		   * PLACES_AUTO_COMPLETE and PLACES_DETAIL have no case in any of the three lookups below.
  		   * For them, GetURIFor returns the bare base URI, GetApiCalled never returns them, and
  		   * getApiName reports Unknown.
  		   */
  		  public static final int PLACES_AUTO_COMPLETE=15;
 		  public static final int PLACES_DETAIL =16;
  		  public static final int SDGetCreditCardProcessingCompany =17;
 		  public static final int SDUpdateDriverRating =18;
   		  public static final int SDGetHardwareAddresses =19;
   		  public static final int SDUpdateHardwareAddress =20;
   		  public static final int SDGetAppStoreVersion =21;
   		  public static final int INGENICO_LOGIN_REQ =22;
   		  public static final int PROCESS_MJM_INQUIRY =23;
  		  public static final int PROCESS_MJM_SALE =24;
  		  public static final int GET_FETCH_GENERAL_SETTINGS =25;
  		  public static final int SDCreateFlagger =26;
  		  public static final int PERFORM_PAYMENT =27;
  		  
   		  /**
   		   * These IDs are switch case labels, so they must stay static final with distinct values;
   		   * two labels with the same value in one switch do not compile.
   		   */
   		  public static final int PIMHandShake =28;
  		  public static final int PIMRegister =29;
 		  public static final int PIMOrBannerStatusUpdate =30;
  		  public static final int UpdateTripStatus =31;
  		  public static final int SDUploadSignature =32;
  		  public static final int GetPaymentTypeIconLinks =33;
  		  public static final int UpdateBackSeatMediaViewedStats =34;
   		 
		  
		  /**
		   * Builds the request address for an ID. Most IDs are appended to the main server base,
		   * and the prepaid-card calls use the InLoadAPI_URL base. The Ingenico login returns a
		   * fixed absolute address that ignores both bases, and an ID with no case returns the
		   * main base on its own.
		   */
		  public static String GetURIFor(int nApiID) 
		  {
			  // Works on a local copy, so AppConstants.SERVER_URL itself is never changed. With a
			  // server URL of base, the local value becomes base/api; a URL already ending in /api
			  // is left as is, so the suffix is not doubled.
			  String strURI=AppConstants.SERVER_URL;
			  
			  if(!AppConstants.SERVER_URL.endsWith("/api"))
			  {
				  strURI=AppConstants.SERVER_URL.concat("/api");
			  }
			  
			  // Unlike the main base, the shared InLoadAPI_URL is rewritten in place on every
			  // call, whatever the ID. The endsWith check keeps repeated calls from appending /api
			  // twice, and any reader of that field after a GetURIFor call sees the suffixed form.
			  if(!StaticDeclarations.InLoadAPI_URL.endsWith("/api"))
			  {
				  StaticDeclarations.InLoadAPI_URL=StaticDeclarations.InLoadAPI_URL.concat("/api");
			  }
			  
			  switch (nApiID) 
			  {		
		              // Example: SDCreateFlagger with a server URL of base yields
		              // base/api/Trips/SDCreateFlagger.
		              case SDGetHardwareAddresses:			
		            	  return strURI.concat("/Common/SDGetHardwareAddresses");
		              case SDUpdateHardwareAddress:			
		            	  return strURI.concat("/Common/SDUpdateHardwareAddress");
		              case SDCreateFlagger:			
		            	  return strURI.concat("/Trips/SDCreateFlagger");
		              case SDUpdateDriverRating:			
		            	  return strURI.concat("/Common/SDUpdateDriverRating");
		              case SDGetCreditCardProcessingCompany:			
		            	  return strURI.concat("/Common/SDGetCreditCardProcessingCompany");
		              case SDGetAppStoreVersion:			
		            	  return strURI.concat("/Common/SDGetAppstoreVersion");
		              case GetBackSeatDeviceMediaLinks:			
		            	  return strURI.concat("/Common/GetBackSeatDeviceMediaLinks");
		              case AddEmergencyMsgFromDevice:			
		            	  return strURI.concat("/Common/AddEmergencyMsgFromDevice");
		              case SEND_TRIP_EMAIL_TO_CUSTOMER:			
		            	  return strURI.concat("/Common/SendTripEmailToCustomer");
		              case GetDriverInfo:			
		            	  return strURI.concat("/Common/GetDriverInfo"); 
		              // Returns a fixed external address, so changing SERVER_URL has no effect on
		              // this call.
		              case INGENICO_LOGIN_REQ:			
		            	  return "https://uatdws.roamdata.com/apiws/service/user/login?";
		              // Both prepaid-card calls build on the already suffixed InLoadAPI_URL rather
		              // than on strURI.
		              case PROCESS_MJM_INQUIRY:			
		            	  return StaticDeclarations.InLoadAPI_URL.concat("/PrepaidCard/Process_Inquiry");
		              case PROCESS_MJM_SALE:			
		            	  return StaticDeclarations.InLoadAPI_URL.concat("/PrepaidCard/Process_Sale");
		              case GET_FETCH_GENERAL_SETTINGS:			
		            	  return strURI.concat("/Common/SDFetchGeneralSettings"); 
		              case PERFORM_PAYMENT:			
		            	  return strURI.concat("/Trips/SDPerformPayment"); 
		              case PIMHandShake:			
		            	  return strURI.concat("/PIMAndBanner/PIMHandShake"); 
		              case PIMRegister:			
		            	  return strURI.concat("/PIMAndBanner/PIMRegister"); 
		              case PIMOrBannerStatusUpdate:			
		            	  return strURI.concat("/PIMAndBanner/PIMOrBannerStatusUpdate");
		              case UpdateTripStatus:			
		            	  return strURI.concat("/Trips/UpdateTripStatus");
		              case SDUploadSignature:			
		            	  return strURI.concat("/Common/SDUploadSignature");
		              case GetPaymentTypeIconLinks:			
		            	  return strURI.concat("/Common/GetPaymentTypeIconLinks");
		              case UpdateBackSeatMediaViewedStats:			
		            	  return strURI.concat("/Common/UpdateBackSeatMediaViewedStats");
			  }
			 
			  // Reached by ERROR, by IDs 15 and 16, and by any other value without a case above.
			  return strURI;
		  }
		 
		  
		  
		  
		  /**
		   * Maps a method name to its ID by testing each name in turn without regard to case, and
		   * returns ERROR when none matches. A null name throws NullPointerException at the first
		   * equalsIgnoreCase call.
		   */
		  public static int GetApiCalled(String method) 
		  {
			  if (method.equalsIgnoreCase("GetBackSeatDeviceMediaLinks")) 
			  {
				 return GetBackSeatDeviceMediaLinks;
			  }else if (method.equalsIgnoreCase("GetDriverInfo")) 
			  {
				 return GetDriverInfo;
			  }else if (method.equalsIgnoreCase("AddEmergencyMsgFromDevice")) 
			  {
					return AddEmergencyMsgFromDevice;
			  }else if (method.equalsIgnoreCase("SendTripEmailToCustomer")) 
			  {
					return SEND_TRIP_EMAIL_TO_CUSTOMER;
			  }
			  else if (method.equalsIgnoreCase("SDGetHardwareAddresses")) 
			  {
					return SDGetHardwareAddresses;
			  }
			  else if (method.equalsIgnoreCase("SDUpdateHardwareAddress")) 
			  {
					return SDUpdateHardwareAddress;
			  }
			  else if (method.equalsIgnoreCase("SDGetCreditCardProcessingCompany")) 
			  {
					return SDGetCreditCardProcessingCompany;
			  }
			  else if (method.equalsIgnoreCase("SDUpdateDriverRating")) 
			  {
					return SDUpdateDriverRating;
			  }
			  else if (method.equalsIgnoreCase("SDGetAppStoreVersion")) 
			  {
					return SDGetAppStoreVersion;
			  }
			  else if (method.equalsIgnoreCase("SDFetchGeneralSettingsResponse")) 
			  {
					return GET_FETCH_GENERAL_SETTINGS;
			  }
			  else if (method.equalsIgnoreCase("SDUploadSignature")) 
			  {
					return SDUploadSignature;
			  } 
			  else if (method.equalsIgnoreCase("SDCreateFlagger")) 
			  {
					return SDCreateFlagger;
			  }
			  else if (method.equalsIgnoreCase("SDPerformPaymentResponse")) 
			  {
					return PERFORM_PAYMENT;
			  }
			  else if (method.equalsIgnoreCase("UpdateTripStatusResponse")) 
			  {
					return UpdateTripStatus;
			  }
			  else if (method.equalsIgnoreCase("INGENICO_LOGIN_REQ")) 
			  {
					return INGENICO_LOGIN_REQ;
			  }
			  else if (method.equalsIgnoreCase("Process_Inquiry")) 
			  {
					return PROCESS_MJM_INQUIRY;
			  }
			  else if (method.equalsIgnoreCase("Process_Sale")) 
			  {
					return PROCESS_MJM_SALE;
			  }
			  else if (method.equalsIgnoreCase("PIMHandShake")) 
			  {
					return PIMHandShake;
			  }
			  else if (method.equalsIgnoreCase("PIMRegister")) 
			  {
					return PIMRegister;
			  }
			  else if (method.equalsIgnoreCase("PIMOrBannerStatusUpdate")) 
			  {
					return PIMOrBannerStatusUpdate;
			  }
			  else if (method.equalsIgnoreCase("GetPaymentTypeIconLinks")) 
			  {
					return GetPaymentTypeIconLinks;
			  }
			  else if (method.equalsIgnoreCase("UpdateBackSeatMediaViewedStats")) 
			  {
					return UpdateBackSeatMediaViewedStats;
			  }
			  else
			  {
				return ERROR;
			  }
		 }
		  
		  
		  /**
		   * Gives the name string for an ID, the reverse direction of GetApiCalled. Unmapped IDs,
		   * including ERROR, 15 and 16, yield Unknown.
		   */
		  public static String getApiName(int method) {

			  switch (method) {
			  case GetBackSeatDeviceMediaLinks:			
					return "GetBackSeatDeviceMediaLinks";
		      case GetDriverInfo:			
					return "GetDriverInfo";
 		      case AddEmergencyMsgFromDevice:			
					return "AddEmergencyMsgFromDevice";
 		      case SEND_TRIP_EMAIL_TO_CUSTOMER :			
					return "SendTripEmailToCustomer";
 		      case SDGetCreditCardProcessingCompany :			
					return "SDGetCreditCardProcessingCompany";
 		      case  SDUpdateDriverRating :			
					return "SDUpdateDriverRating";
  		      case  SDGetHardwareAddresses :			
					return "SDGetHardwareAddresses";
  		      case  SDUpdateHardwareAddress :			
					return "SDUpdateHardwareAddress";
  		      // Returns SDGetAppstoreVersion with a lower-case s. GetApiCalled still maps it back
  		      // to SDGetAppStoreVersion because it ignores case.
  		      case  SDGetAppStoreVersion :			
					return "SDGetAppstoreVersion";
  		      // Returns the constant's identifier, which is the name GetApiCalled accepts for this
  		      // ID.
  		      case INGENICO_LOGIN_REQ :			
					return "INGENICO_LOGIN_REQ";
  		     case PROCESS_MJM_INQUIRY :			
					return "Process_Inquiry";
 		     case PROCESS_MJM_SALE :			
					return "Process_Sale";
 		     case GET_FETCH_GENERAL_SETTINGS :			
					return "SDFetchGeneralSettings";
 		     case SDCreateFlagger :			
					return "SDCreateFlagger";
 		     case PERFORM_PAYMENT :			
					return "SDPerformPayment";
 		     case PIMHandShake:			
					return "PIMHandShake";
		     case PIMRegister:			
					return "PIMRegister";
		     case PIMOrBannerStatusUpdate:			
					return "PIMOrBannerStatusUpdate";
		     case UpdateTripStatus:			
					return "UpdateTripStatus";
		     case SDUploadSignature:			
					return "SDUploadSignature";
		     case GetPaymentTypeIconLinks:			
					return "GetPaymentTypeIconLinks";
		     case UpdateBackSeatMediaViewedStats:			
					return "UpdateBackSeatMediaViewedStats";
			  }
			 
			  return "Unknown";
		  }
		  
	 }
	
}
