/*
 * Builds license keys that License.setKey accepts. The constructor fills all five parts with
 * random values and sets the date part to today with the date flag, so any part left unset still
 * encodes to six base-36 digits. The setters then overwrite single parts, each packing its fields
 * into the bit layout the License accessors decode. getKey turns each part into base-36,
 * interleaves the characters with scrambleKey and upper-cases the result.
 */
package net.mimefen.license;

import java.util.Calendar;
import java.util.Random;
import java.util.zip.CRC32;

public class LicenseValidator extends License {

	protected Random randomGenerator = new Random();
    protected int[] moduleList = { KEY_FLAG_MODULE_1, KEY_FLAG_MODULE_2, KEY_FLAG_MODULE_3, KEY_FLAG_MODULE_4, 
								   KEY_FLAG_MODULE_5, KEY_FLAG_MODULE_6, KEY_FLAG_MODULE_7, KEY_FLAG_MODULE_8,
            					   KEY_FLAG_MODULE_9, KEY_FLAG_MODULE_10, KEY_FLAG_MODULE_11, KEY_FLAG_MODULE_12,
    							   KEY_FLAG_MODULE_13, KEY_FLAG_MODULE_14, KEY_FLAG_MODULE_15, KEY_FLAG_MODULE_16 };
    
    protected int[] versionFlags = { KEY_FLAG_FULL_VERSION, KEY_FLAG_COMPANY_VERSION, KEY_FLAG_CORPORATE_VERSION, KEY_FLAG_SERVER_VERSION };
    
    public LicenseValidator() {
    	initKey();
    }
    
    // initialize key parts with random values and the date of today
    private void initKey() {
        for (int i = 0; i < KEY_PARTS; i++) {
            // RANDOM_MASK guarantees a six-digit base-36 value even for parts never overwritten.
            this.keyList.add(randomGenerator.nextInt(Integer.MAX_VALUE) | RANDOM_MASK);
        }
        setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH), true);
        isSet = true;
    }
    
    private int maskWithRandomValue() {
        // Puts 1..7 in bits 28..30, so the value is at least 0x10000000 and still has six base-36
        // digits; License.unMaskValue strips it again.
        return (randomGenerator.nextInt(7)+1) << 28;
    }
    
    public void setDate(int year, int month, int day, boolean useDate) {
        // Calendar months start at zero, so the 1-based month is reduced by one.
        this.calendar.set(year, month - 1, day);
        int days = (int) (this.calendar.getTimeInMillis()/MILLISECONDS_TO_DAYS);
        // A day count that would reach the date flag bit is replaced by 0.
        if (days > (KEY_FLAG_DATE-1))
            days = 0;
        days = (days | maskWithRandomValue());
        // With useDate false, a key carrying the full-version flag never expires.
        if (useDate)
            days |= KEY_FLAG_DATE;
        keyList.set(KEY_PART_DATE, days);
    }
    
    public void setModules(int programID, int modules, int number) {
        try {
	        if (number < 0 || number > 255)
	            number = 0;
	        // Example: setModules(1, KEY_FLAG_MODULE_1, 2) gives 2<<4 = 0x20, then (1|0x20)<<16 =
	        // 0x210000, and with the module bit 0x218000; getModuleValue returns 2 and
	        // isProgramID(1) matches.
	        number = (number& 0x0FF) << 4;
	        
	        if (programID > 15 || programID < 0)
	            programID = 0;
	        programID = (programID | number) << 16;
	        
	        for (int i = 0; i < moduleList.length; i++) {
	            // Only the 16 listed module bits are copied, so higher bits in modules are
	            // ignored.
	            if ((modules & moduleList[i]) == moduleList[i])
	                programID |= moduleList[i];
	        }
	        
	        programID |= maskWithRandomValue();
	        keyList.set(KEY_PART_MODULES, programID);
        }
        catch (Exception ex) {
        	// nothing when setting invalid values happens
        }
    }
    
    public void setVersion(int mainVersion, int minorVersion, int buildVersion, int flags) {
        try {
	        if (mainVersion > 255 || mainVersion < 0)
	            mainVersion = 0;
	        if (minorVersion > 255 || minorVersion < 0)
	            minorVersion = 0;
	        if (buildVersion > 255 || buildVersion < 0)
	            buildVersion = 0;
	        int versionValue = mainVersion;
	        // Example: version 2.5.7 packs to 0x020507, with edition flags above bit 23.
	        versionValue = (versionValue << 8) | minorVersion;
	        versionValue = (versionValue << 8) | buildVersion;
	        
	        for (int i = 0; i < versionFlags.length; i++) {
	            if ((flags & versionFlags[i]) == versionFlags[i])
	                versionValue |= versionFlags[i];
	        }
	        versionValue |= maskWithRandomValue();
	        keyList.set(KEY_PART_VERSION, versionValue);
        }
        catch (Exception ex) {
        	// nothing when setting invalid values happens
        }
    }
    
    public void setSerialNrAndUser(int serialNr, int user) {
        try {
	        if (serialNr > 0x0003FFFF || serialNr < 0)
	            serialNr = 0;
	        if (user > 0x0FFF || user < 0)
	            user = 0;
	        int value = user;
	        value = (value << 18) | serialNr;
	        // RANDOM_MASK is used instead of the random prefix because the user count occupies
	        // bits 28 and 29.
	        value |= RANDOM_MASK;
	        keyList.set(KEY_PART_SERIAL_NR, value);
	    }
        catch (Exception ex) {
        	
        }
    }
    
    public void setLicensee(String licensee) {
    	if (licensee == null || licensee.isEmpty())
    		return;
        try {
			CRC32 crc = new CRC32();
			// The normalisation must match License.setKey, or the licensee check fails.
			byte[] licenseeBytes = License.getLicenseeAsUTF8(licensee.toLowerCase().replaceAll(" ", ""));
			crc.update(licenseeBytes);
			int value = Long.valueOf(crc.getValue()).intValue();
            value |= RANDOM_MASK;
            value &= REMOVE_SIGN;
            keyList.set(KEY_PART_LICENSEE, value);
        }
        catch (Exception ex) {
        	
        }
	}

	// interleaves the characters of the key over the key parts and joins them with '-'
	private String scrambleKey(String inKey) {
		String[] keyPart = new String[KEY_PARTS];
		String[] lastKeyPartChar = new String[KEY_PARTS];

		for (int i = 0; i < keyPart.length; i++) {
			keyPart[i] = "";
			lastKeyPartChar[i] = "";
		}
		String key = "";
		int charPos = 0;
		int listPos = -1;
		int lastCharPos = 0;

		int pos = 0;
		do {
			// Expects a 30-character input. Of every six characters, the first five go round-robin
			// to parts 0..4, and the sixth is held back.
			String value = inKey.substring(charPos, charPos + 1);
			if (pos < KEY_PARTS) {
				pos++;
				listPos = (listPos + 1 < KEY_PARTS ? ++listPos : 0);
				keyPart[listPos] += value;
			} else {
				lastKeyPartChar[lastCharPos] = value + "-";
				lastCharPos++;
				pos = 0;
			}
			charPos++;

		} while (charPos < inKey.length());

		lastCharPos = 0;
		for (int j = KEY_PARTS-1; j >= 0; j--) {
			// Held-back characters are appended in reverse: part 4 gets the first and part 0 the
			// last, which is the order unscrambleKey reads them back in.
			keyPart[j] += lastKeyPartChar[lastCharPos];
			key = keyPart[j] + key;
			lastCharPos++;
		}
		
		// Removes the dash left after the final part.
		return key.substring(0, key.length()-1);
	}

    public String getKey() {
    	StringBuilder buf = new StringBuilder();
    	for (Integer keyValue : keyList) {
    		// Each part is in [2^28, 2^31), so each gives exactly six digits; upper-casing later
    		// does not matter to parseInt with radix 36.
    		buf.append(Integer.toString(keyValue, 36));
    	}
    	String key = buf.toString();
    	key = scrambleKey(key);
    	return key.toUpperCase();
    }
}
