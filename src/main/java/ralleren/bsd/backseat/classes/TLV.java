/*
 * Builds and parses hex tag-length-value messages. addTAG stores hex values in one static map that
 * every instance shares. getByte turns the map into bytes in three steps: getXML wraps each entry
 * as <xTAG>value</xTAG> inside a REQUEST (FC) container, getHexadecimal collapses that markup into
 * tag, length and value hex, and the hex pairs become bytes. decryptHexadecimal goes the other
 * way, walking a hex string into a JSONObject keyed by tag and decoding each value by the kind
 * getTagType picks. Entries stay in the map until removeTAG or clear removes them.
 */
package ralleren.bsd.backseat.classes;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TLV {

    /**
     * Static, so every TLV instance reads and writes the same map; keys are tag codes, values are
     * upper-case, even-length hex strings prepared by the addTAG overloads.
     */
    private static HashMap<String, String> hashMap = new HashMap<String, String>();
    /**
     * Tag codes in hex. Being final with literal initializers they are compile-time constants,
     * which lets getTagType and isValidTAG use them as switch case labels. Codes starting DF must
     * match how decryptHexadecimal reads tags: DF followed by a byte above 7F takes a third byte
     * (DFFF20), while DF5A stays two bytes.
     */
    public final String  STATUS_CODE                            = "CC",
                         REQUEST_REFERENCE                      = "DD",
                         REQUEST_TYPE                           = "DC",
                         REFERENCE_TO_TRANSACTION               = "DE",
                         REQUEST                                = "FC",
                         RESPONSE                               = "FD",
                         EMV_APPLICATION_DEDICATED_FILE_NAME    = "84" ,
                         Terminal_Verification_Results          = "95",
                         TRANSACTION_DATE                       = "9A",
                         Transaction_Status_Information         = "9B",
                         AUTHORIZED_AMOUNT_OPTIONAL             = "9F02",
                         CVM_RESULT_FOR_TRANSACTION             = "9F34",
                         TRANSACTION_TIME                       = "9F21",
                         TRANSACTION_EMV_CRYPTOGRAM             = "9F26",
                         CARD_TECHNOLOGY                        = "9F39",
                         Issuer_Identification_Number           = "42",
                         Application_Identifier                 = "4F",
                         PAN_MASKED                             = "DF5A",
                         TOTAL_AMOUNT                           = "DFFE40",
                         FARE_AMOUNT                            = "DFFF20",
                         TIP_AMOUNT                             = "DFFF21",
                         TEST6                                  = "DFFF22",
                         EXTRA_AMOUNT                           = "DFFF24",
                         TRANSACTION_ID                         = "DFFE53",
                         AUTHORIZATION_TYPE                     = "DFFF01",
                         SUCCESS_OR_FAILURE_OPERATION           = "DFFF02",
                         TERMINAL_ID                            = "DFFF07",
                         REQUEST_STATUS_TEXT_MESSAGE            = "DFFF09",
                         POS_ENTRY_MODE                         = "DFFF0F",
                         EXTERNAL_DEVICE_ID                     = "DFFF25",
                         ADDITIONAL_FEE                         = "DFFF26",
                         DEFERRED_FEES                          = "DFFF27",
                         RECEIPT_NUMBER                         = "DFFF29",
                         CARDHOLDER_NAME                        = "DFFF30",
                         COMMERCE_RECEIPT                       = "DFFF03",
                         CLIENTS_RECEIPT                        = "DFFF04",
                         UNIQUE_TRANSACTION_ID                  = "DFFF31",
                         COMMERCE                               = "DFFF32",
                         FEE_AMOUNT                             = "DFFF2E",
                         CASHIER_OR_EMPLOYEE_NUMBER             = "DFFF2B",
                         RESPONSE_MESSAGE                       = "DFFF2C",
                         AUTHORIZATION_CODE                     = "DFFF2D",
                         ADDITIONAL_DATA_CONTAINER              = "DFFF34",  
                         LOT_NUMBER                             = "DF8007",  
                         UNKNOWN                                = "DF40",
                                        UNKNOWN_1                                        = "DF21",
                                        UNKNOWN_2                                        = "DF25";
    
    /**
     * Returns null if any step throws.
     */
    public byte[] getByte() {
        try {

        	String xml = getHexadecimal(getXML());

        	// The hex string has even length because tags, encoded lengths and stored values are
        	// all whole bytes, so each pair maps to one byte.
        	byte[] bytes = new byte[xml.length()/2];
        	int j= 0;
            for(int i = 0; i < xml.length();i+=2)
        		bytes[j++] = Integer.decode("0x".concat(xml.substring(i,i+2))).byteValue() ;

            return bytes;
		}
        catch (Exception e) { e.printStackTrace(); return null; }
    }
    
	public String getHexadecimal(String data) {
		// Turns the <xTAG>value</xTAG> markup into tag + length + value hex

		data = data.replace("\n","").replace(" ","");
		// Closing tags start with "</x", so they never split and each piece starts with one tag:
		// "<xFC><xCC>01</xCC></xFC>" gives "", "FC>" and "CC>01</xCC></xFC>".
		String[] patternTags = data.split("<x");

		String xml = "";

		for (int i=0; i < patternTags.length; i++ ) {

			// The text before the first ">" is the tag code. The container piece "FC>" has no
			// value part, so only its tag is written here and its length is added at the end.
			String[] tagInside = patternTags[i].split(">");
			xml += tagInside[0];

			if (tagInside.length > 1) {
				// The value ends at "</"; its byte length is half its character count, so values
				// must already be hex. For "CC>01</xCC>" this appends "CC", "01", "01".
				String[] bothParts = tagInside[1].split("</");
				String lenghtstr = encodeLength(bothParts[0].length() / 2);
				lenghtstr = ((lenghtstr.length() == 1) ? "0".concat(lenghtstr) : lenghtstr).toUpperCase();
				xml += lenghtstr + bothParts[0];
			}

		}

		// Inserts the byte length of everything after the first two characters right after them,
		// which assumes a two-character outer tag such as REQUEST. Continuing the example,
		// "FCCC0101" becomes "FC03CC0101".
		xml = xml.substring(0,2).concat(encodeLength(xml.substring(2).length() / 2)).concat(xml.substring(2)).toUpperCase();

		return xml;
	}

	/**
	 * Length in BER form: up to 127 is one byte, 128 to 255 gets an 81 prefix, larger gets 82. For
	 * example, 200 gives "81C8"; 300 gives "12C", padded to "82012C".
	 */
	private String encodeLength(int length) {
		String hex = Integer.toHexString(length).toUpperCase();
		if (hex.length() % 2 == 1) hex = "0".concat(hex);
		if (length > 255) return "82".concat(hex);
		if (length > 127) return "81".concat(hex);
		return hex;
	}

    
    /**
     * Spaces are removed and letters upper-cased first. Returns null if something outside value
     * decoding throws, for example a length that runs past the end of the input.
     */
    public JSONObject decryptHexadecimal(String data) {
    	JSONObject jsonObj = new JSONObject();
        try {  
            
            int position = 0;
            data = data.replaceAll(" ","").toUpperCase();

            while ( position < data.length() ) {

                String tag = data.substring(position,position+2);
                
                position += 2;

                
                // A tag starting DF takes a second byte, and a third when the second has its high
                // bit set: "DFFF20" reads DF, FF (255 > 127), 20. A tag starting 9F takes exactly
                // two bytes; any other tag is one byte.
                if (tag.equalsIgnoreCase("DF")) {
                	String dfTag = data.substring(position,position+2);
                	tag += dfTag;
                	position += 2;
                	
                	if (Integer.parseInt(dfTag,16) > 127) {
                		dfTag = data.substring(position,position+2);
                		tag += dfTag;
                		position += 2;
                	}

                }
                else if (tag.equalsIgnoreCase("9F")) {
                	String dfTag = data.substring(position,position+2);
                	tag += dfTag;
                	position += 2;
                }

                String sizeString = data.substring(position,position+2);
                position += 2;

                // 81 means the length is in the next byte and 82 means it is in the next two; any
                // other byte is itself the length, so "82012C" gives 300.
                if (sizeString.equals("81")) {
                	sizeString = data.substring(position,position+2);
                	position += 2;
                } else if (sizeString.equals("82")) {
                	sizeString = data.substring(position,position+4);
                	position += 4;
                }

                int tagSize = Integer.parseInt(sizeString,16);

                
                // Bytes become hex characters, since position counts characters.
                tagSize *=2;

                // Request/response containers: step into their content
                if (tag.equals(RESPONSE) || tag.equals(REQUEST)) continue;

                // Containers were passed over without skipping their value, so their children land
                // in this same JSON object and the container gets no key.
                String tagValue = data.substring(position,position+tagSize);

                
                try {

                	// Types 0 and -1 keep the hex text. If a conversion throws, such as type 2 on
                	// "FFFFFFFF", which is too big for an int, the exception is printed and the
                	// raw hex is stored.
                	int tagType = getTagType(tag);
                	
                	if (tagType == 1) { // nested TLV
                		// The nested value is stored as the JSON text of the inner object.
                		tagValue = this.decryptHexadecimal(tagValue).toString();
                	}
                	else if (tagType == 2) { // to number
                		tagValue = String.valueOf(Integer.parseInt(tagValue,16));
                 
                	}
                	else if (tagType == 3) { // each byte as decimal
                		// Byte values are joined as decimals with no separator: "010A" gives "1" +
                		// "10" = "110".
                		String sum = "";
                		for(int i = 0; i < tagValue.length(); i+=2 ) {
                			String hexToAscii = Character.toString(tagValue.charAt(i)) + Character.toString(tagValue.charAt(i+1));
                			int decimal = Integer.parseInt(hexToAscii,16);
                			sum += String.valueOf(decimal);
                		}
                		tagValue = sum;
                	}
                	else if (tagType == 4) { // to String
                		// Each byte becomes the character with that code: "4142" gives "AB".
                		String sum = "";
                		for(int i = 0; i < tagValue.length(); i+=2 ) {
                			String hexToAscii = Character.toString(tagValue.charAt(i)) + Character.toString(tagValue.charAt(i+1));
                			sum += (char)Integer.parseInt(hexToAscii,16);
                		}
                		tagValue = sum;
                	}
                		
                } catch (Exception ex) {
                	ex.printStackTrace();
                }
                

                // If a tag appears twice, the later value wins, since put replaces an existing
                // key.
                jsonObj.put(tag, tagValue);

                position += tagSize; 
            }
            
            Log.d("Parsing Completed", jsonObj.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return jsonObj;
    }
    
    
    /**
     * Stores a string value as hex under TAG, replacing any earlier value; an empty value is
     * ignored.
     */
    void addTAG(String TAG, String value) {
        try {
        	
        	if (value.isEmpty()) return;
        	
        	// Date and time are stored as given, so they must already be hex digits.
        	if (        TAG.equals(TRANSACTION_DATE)
        			 || TAG.equals(TRANSACTION_TIME)) {
        		// value is used as given
        	} else if  (TAG.equals(TOTAL_AMOUNT) 
        			 || TAG.equals(TIP_AMOUNT)
        			 || TAG.equals(EXTRA_AMOUNT)
        			 || TAG.equals(FARE_AMOUNT) ) {
        	
        		// Amounts are left-padded with zeros to 12 digits (6 bytes): "1500" becomes
        		// "000000001500". Longer values stay as they are, because the loop does not run
        		// for a negative difference.
        		int difference = 12 - value.length();
        		StringBuilder str = new StringBuilder();
        		
        		for (int i=0; i < difference; i++) str.append("0");
        		str.append(value);

        		value = str.toString();
        	}
        	else {
        		// ADDITIONAL_FEE is stored as given; every other tag has its text turned to hex
        		// byte by byte in the platform default charset: "AB" becomes "4142".
        		if (!TAG.equals(ADDITIONAL_FEE)) {
                	byte[] bytes = value.getBytes();
                	
                	String data = "";
                	
                	for (int i=0; i < bytes.length; i++) {
                		// Masking with 0xFF keeps bytes above 7F positive, giving two hex digits
                		// rather than a sign-extended int.
                		String fragment = Integer.toHexString(bytes[i] & 0xFF);
                		fragment = ((fragment.length() % 2 == 1) ? "0".concat(fragment) : fragment);
                		data += fragment;
                	}
                	
                	value = data;
            	}
        		
        	}
        	
        	
        	// A leading zero fills the last byte: "123" becomes "0123".
        	if(value.length() % 2 == 1) value = "0".concat(value);

            value = value.toUpperCase();
            
            hashMap.put(TAG, value);
            
        } catch (Exception ex) { ex.printStackTrace(); }
    }
    
    /**
     * Picks how decryptHexadecimal decodes a value: 1 nested TLV, 2 number, 3 bytes as decimals, 4
     * text, and 0 or -1 kept as hex. Any tag not listed gets -1.
     */
    private int getTagType(String tag) {
    	int type = 4; // is a string
    	
    	switch(tag) {
        	case ADDITIONAL_DATA_CONTAINER: // nested
        		type = 1;
        		break;
        		
        	case TRANSACTION_EMV_CRYPTOGRAM: // kept as hex
        	case TOTAL_AMOUNT:
        	case TRANSACTION_DATE:
        	case TIP_AMOUNT:
        	case EXTRA_AMOUNT:
        	case FARE_AMOUNT:
        		type = 0;
        		break;
        		
        	case RESPONSE_MESSAGE:
        	case COMMERCE:
        	case UNKNOWN_1:
        	case UNKNOWN_2:
        	case PAN_MASKED: // string
        	case COMMERCE_RECEIPT:
        	case CLIENTS_RECEIPT:
        	case AUTHORIZATION_CODE:
        	case TERMINAL_ID:
        		type = 4;
        		break;
        		
        	case AUTHORIZATION_TYPE:
        	case CARD_TECHNOLOGY:
        	case RECEIPT_NUMBER:
        	case STATUS_CODE:
        	case REFERENCE_TO_TRANSACTION:
        	case SUCCESS_OR_FAILURE_OPERATION: // bytes as decimals
        		type = 3;
        		break;       		
        		
        	case REQUEST_TYPE: // push to number
        	case TRANSACTION_ID:
        	case CVM_RESULT_FOR_TRANSACTION:
        		type = 2;
        		break;
        	
        	default:
        		type = -1;
    	} 

    	return type;
    }
    
    /**
     * Stores the int as even-length upper-case hex: 300 gives "12C", then "012C". Zero and
     * negative values are ignored, so any earlier value stays in place.
     */
    void addTAG(String TAG, int value) {
        try {
        	
        	if (value > 0) {
	            String hexValue = Integer.toHexString(value);
	            hexValue = ((hexValue.length() % 2 == 1) ? "0".concat(hexValue) : hexValue).toUpperCase();
	    
	        	hashMap.put(TAG, hexValue);
        	}
        } catch (Exception ex) { ex.printStackTrace(); }
    }
    
    /**
     * Affects every instance, since the map is static.
     */
    public void removeTAG(String TAG){
        hashMap.remove(TAG);
    }
    
    public void clear(){
        // Empties the map shared by all instances; getByte never does this itself.
        hashMap.clear();
        hashMap = null;
        hashMap = new HashMap<String, String>();
    }
    
    private String getXML(){
        // Builds the markup fed to getHexadecimal. Entries come out in HashMap iteration order,
        // not insertion order.
        String value = "";
        Iterator iterator = hashMap.entrySet().iterator();
        
		while (iterator.hasNext()) {
            Map.Entry en = (Map.Entry)iterator.next();
            value += convertToTag(en.getKey().toString(),en.getValue().toString());
        }
        
        value = convertToTag(REQUEST,value);
        return value;
    }
    
    private String convertToTag(String TAG,String value){
        return "<x" + TAG + ">" + value + "</x" + TAG + ">";
    }
    
    /**
     * Puts ch before each character whose index is a multiple of PeriodicTimer, starting at 0: (2,
     * "ABCD", ' ') gives " AB CD". An empty string gives ""; a period of zero throws
     * ArithmeticException on the first character.
     */
    public String insertCharacterForEveryNDistance(int PeriodicTimer, String stringFraction, char ch) {
        StringBuilder stringBuilder = new StringBuilder();

        char[] chArray = stringFraction.toCharArray();

        int x;

        for (x = 0; x < chArray.length; x++) {
            if (x % PeriodicTimer == 0) {
                stringBuilder.append(ch);
                stringBuilder.append(chArray[x]);
            } else {
                stringBuilder.append(chArray[x]);
            }
        }

        return stringBuilder.toString();
    }
    
    /**
     * Returns the first regex match in subject, or "" when nothing matches or the pattern fails to
     * compile.
     */
    public String findMatchingString(String subject, String pattern) {
    	String result = "";
    	
    	try {
	    	Matcher matcher;
	        Pattern p = Pattern.compile(pattern);
	        matcher = p.matcher(subject);
	        
	        boolean found = false;
	
	        while(matcher.find()){
	            result = matcher.group(0);
	             found = true;
	             break;
	        }
	
	        if (!found) {
	            result = "";
	        }
    	} catch(Exception ex) { ex.printStackTrace(); }

        return result;
    }
    
    
    /**
     * True only for the codes listed; defined codes left out, such as COMMERCE, TEST6, UNKNOWN_1
     * and UNKNOWN_2, return false. A null TAG throws NullPointerException in the string switch.
     */
    public boolean isValidTAG(String TAG) {
    	
    	switch(TAG) {
    		case RESPONSE:
    		case REQUEST:
    		case REQUEST_REFERENCE:
    		case REQUEST_TYPE:
    		case STATUS_CODE:
    		case REFERENCE_TO_TRANSACTION:
    		case AUTHORIZED_AMOUNT_OPTIONAL:
    		case RESPONSE_MESSAGE:
    		case AUTHORIZATION_CODE:
    		case Issuer_Identification_Number:
    		case EMV_APPLICATION_DEDICATED_FILE_NAME:
            case TRANSACTION_DATE:
            case TRANSACTION_TIME:
            case TRANSACTION_EMV_CRYPTOGRAM:
	    	case CARD_TECHNOLOGY:
            case PAN_MASKED:
            case TOTAL_AMOUNT:
            case TIP_AMOUNT:
            case EXTRA_AMOUNT:
            case FARE_AMOUNT:
	    	case TRANSACTION_ID:
	    	case AUTHORIZATION_TYPE:
            case SUCCESS_OR_FAILURE_OPERATION:
            case REQUEST_STATUS_TEXT_MESSAGE:
            case POS_ENTRY_MODE:
            case EXTERNAL_DEVICE_ID:
            case ADDITIONAL_FEE:
            case DEFERRED_FEES:
            case RECEIPT_NUMBER:
            case CARDHOLDER_NAME:
            case COMMERCE_RECEIPT:
            case CLIENTS_RECEIPT:
            case UNIQUE_TRANSACTION_ID:
            case FEE_AMOUNT:
            case CASHIER_OR_EMPLOYEE_NUMBER:
            case ADDITIONAL_DATA_CONTAINER:
            case CVM_RESULT_FOR_TRANSACTION:
            case LOT_NUMBER:
    		case UNKNOWN:
            	return true;
            default:
            	return false;
    	}
    	

    }
}
