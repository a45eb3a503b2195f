/*
 * Checks a license key against a licensee name and a program ID, then decodes the expiry date,
 * modules, version, serial number and user count from it. setKey must run first. It splits the key
 * into five six-character parts and puts their characters back in order with unscrambleKey. It
 * parses each part as a base-36 int into keyList and compares the program bits and the licensee
 * CRC32. Only when every check passes does isSet become true. Every accessor reads bit fields from
 * keyList and gives a neutral default while isSet is false.
 */
package net.mimefen.license;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.zip.CRC32;

public class License {
    
	/**
	 * Result codes returned by setKey and kept in keyError; only KEY_ERROR_NONE means the key was
	 * accepted.
	 */
	public static final int KEY_ERROR_NONE                  = 0;
	public static final int KEY_ERROR_EXCEPTION             = -1;
    public static final int KEY_ERROR_UNKNOWN               = -2;	
	public static final int KEY_ERROR_PARAMETER_INVALID     = -3;
	public static final int KEY_ERROR_KEY_LENGTH_INVALID    = -4;
	public static final int KEY_ERROR_KEY_PARTS_LENGTH_INVALID = -5;
	public static final int KEY_ERROR_WRONG_PROGRAM_ID      = -6;
	public static final int KEY_ERROR_LICENSEE_INVALID      = -7;
    public static final int KEY_ERROR_VERSION_INVALID       = -8;
	
    private static final String LICENSE_NOT_VALID_FOR_PRODUCT = "The license is not valid for this product.";
	private static final String LICENSE_LICENSEE_NOT_VALID = "The licensee doesn't fit for the license key.";
 	private static final String LICENSE_WRONG_KEY_LENGTH = "License key has invalid length.";
	private static final String LICENSE_WRONG_KEY_FORMAT = "License key has invalid format.";
	private static final String LICENSE_NO_LICENSE_SET = "No license set.";
	private static final String LICENSE_UNKNOWN_ERROR = "Unknown error with license key.";
    
	public static final int KEY_MAJOR_VERSION   = 1;
	public static final int KEY_MINOR_VERSION   = 2;
	public static final int KEY_BUILD_VERSION   = 3;
    public static final int KEY_PROGRAM_MIMEFEN  = 1;
	public static final int KEY_PROGRAM_N2PDF_SEARCH = 2;
	
    public static final int KEY_FLAG_MODULE_1   = 0x8000;
    public static final int KEY_FLAG_MODULE_2   = 0x4000;
    public static final int KEY_FLAG_MODULE_3   = 0x2000;
    public static final int KEY_FLAG_MODULE_4   = 0x1000;
    public static final int KEY_FLAG_MODULE_5   = 0x800;
    public static final int KEY_FLAG_MODULE_6   = 0x400;
    public static final int KEY_FLAG_MODULE_7   = 0x200;
    public static final int KEY_FLAG_MODULE_8   = 0x100;
    public static final int KEY_FLAG_MODULE_9   = 0x80;
    public static final int KEY_FLAG_MODULE_10  = 0x40;
    public static final int KEY_FLAG_MODULE_11  = 0x20;
    public static final int KEY_FLAG_MODULE_12  = 0x10;
    public static final int KEY_FLAG_MODULE_13  = 0x08;
    public static final int KEY_FLAG_MODULE_14  = 0x04;
    public static final int KEY_FLAG_MODULE_15  = 0x02;
    public static final int KEY_FLAG_MODULE_16  = 0x01;

    /**
     * Edition flags live in bits 24..27 of the version part, above the 24 bits of major, minor and
     * build numbers.
     */
    public static final int KEY_FLAG_FULL_VERSION      = 0x1000000;
    public static final int KEY_FLAG_COMPANY_VERSION   = 0x2000000;
    public static final int KEY_FLAG_CORPORATE_VERSION = 0x4000000;
    public static final int KEY_FLAG_SERVER_VERSION    = 0x8000000;
    
    /**
     * Clearing bit 31 and setting bit 30 (RANDOM_MASK) keeps a value in [2^30, 2^31), so in base
     * 36 it always has exactly six digits (36^5 = 60466176 < 2^30 and 2^31-1 < 36^6).
     */
    protected static final int REMOVE_SIGN             = 0x7FFFFFFF;
    protected static final int RANDOM_MASK             = 0x40000000;
    /**
     * Same bit as KEY_FLAG_SERVER_VERSION, but it is read from the date part rather than the
     * version part.
     */
    protected static final int KEY_FLAG_DATE           = 0x8000000;
    
    protected static final int KEY_PART_DATE           = 0;
    protected static final int KEY_PART_MODULES        = 1;
    protected static final int KEY_PART_VERSION        = 2;
    protected static final int KEY_PART_SERIAL_NR      = 3;
    protected static final int KEY_PART_LICENSEE       = 4;

    /**
     * 86,400,000, the number of milliseconds in one day.
     */
    protected static final int MILLISECONDS_TO_DAYS    = 1000*60*60*24;
	
    protected static final int KEY_PARTS               = 5;
    protected static final int KEY_PART_LENGTH         = 6;

	private static final Charset currentCharset = Charset.forName(System.getProperty("file.encoding"));

    /**
     * Filled by setKey from the normalised licensee before isLicenseeValid compares it with the
     * key's licensee part.
     */
    private final CRC32 licenseeCRC32 = new CRC32();
	protected ArrayList<Integer> keyList = new ArrayList<>();
	protected boolean isSet = false;
    private int keyError = KEY_ERROR_NONE;
	/**
	 * Shared with LicenseValidator.setDate; getDate overwrites its time on every call.
	 */
	protected Calendar calendar = Calendar.getInstance();

	public License() {}

	public static License build(String key, String licensee, int programID) {
		License license = new License();
		license.setKey(key, licensee, programID);
		return license;
	}

    /**
     * Both branches yield UTF-8 bytes; the plain getBytes call relies on the platform charset
     * already being UTF-8.
     */
    public static byte[] getLicenseeAsUTF8(String licensee) {
		if (!currentCharset.name().equalsIgnoreCase("utf-8")) {
			return licensee.getBytes(StandardCharsets.UTF_8);
		} else {
			return licensee.getBytes();
		}
    }

    /**
     * Drops bits 28..31, which hold the random 1..7 prefix or RANDOM_MASK, leaving the 28 payload
     * bits.
     */
    private int unMaskValue(int value) {
        return (value & 0x0FFFFFFF);
    }
    
    private int getDays() {
        int days = 0;
        try {
            if (isSet)
                days = unMaskValue(keyList.get(KEY_PART_DATE)) & (KEY_FLAG_DATE - 1);
            return days;
        }
        catch (Exception ex) {
            return 0;
        }
    }

    public int getRemainingDays() {
		int days = 0;
        Calendar cal = Calendar.getInstance();
		try {
			if (isSet) {
				long value = cal.getTimeInMillis()/MILLISECONDS_TO_DAYS;
                // The +1 counts the expiry day itself: an expiry day equal to today gives 1,
                // yesterday gives 0.
                days = getDays() - (int) value + 1;
            }
            return days;
        }
    	catch (Exception ex) {
    		return 0;
    	}
    }

    public String getDate(String dateFormat) {
        String date = "";
        try {
            if (dateFormat == null) {
                dateFormat = "yyyy-MM-dd";
            }
            int days = getDays();
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            // Multiplying by 1l first makes the product a long, so large day counts do not
            // overflow int.
            long value = days * 1l * MILLISECONDS_TO_DAYS;
            this.calendar.setTimeInMillis(value);
            date = sdf.format(calendar.getTime());
            return date;
        }
        catch (Exception ex) {
            return date;
        }
    }
    
	public boolean useDays() {
        boolean useDays = true;
        try {
            if (isSet)
                useDays = (keyList.get(KEY_PART_DATE) & KEY_FLAG_DATE) == KEY_FLAG_DATE;
            return useDays;
        }
        catch (Exception ex) {
            return true;
        }
    }
    
    public boolean useModule(int module) {
		// While no key is set, and on any exception, every module reports as usable.
		boolean useModule = true;
        try {
            if (isSet) {
                int moduleValue = unMaskValue(keyList.get(KEY_PART_MODULES));
				useModule = (moduleValue & module) == module;
            }
            return useModule;
		}
        catch (Exception ex) {
            return true;
        }
    }


	public int getModuleValue() {
		int value = 0;
		if (isSet) {
			int moduleValue = unMaskValue(keyList.get(KEY_PART_MODULES));
			// Bits 20..27 hold the number that LicenseValidator.setModules stores above the
			// program ID.
			value = moduleValue >> 20;
		}
		return value;
	}

    private boolean isProgramID(int id) {
        try {
            // Takes bits 16..23; because setKey only passes IDs 1..15, only the program bits
            // 16..19 decide the match.
            int moduleValue = (unMaskValue(keyList.get(KEY_PART_MODULES)) >> 16) & 0x0FF;
            return (moduleValue & id) == id;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    public boolean isVersionFlag(int flag) {
        boolean isFlag = false;
        try {
            if (isSet) {
                int flagValue = unMaskValue(keyList.get(KEY_PART_VERSION));
                // All bits of flag must be set, so a combined mask only matches if every edition
                // in it is present.
                isFlag = (flagValue & flag) == flag;
            }
            return isFlag;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    public int getVersion(int versionPart) {
        int version = -1;
        try {
            if (isSet) {
                int versionValue = unMaskValue(keyList.get(KEY_PART_VERSION));
                version = switch (versionPart) {
                    case KEY_MAJOR_VERSION -> (versionValue >> 16) & 0x0FF;
                    case KEY_MINOR_VERSION -> (versionValue >> 8) & 0x0FF;
                    case KEY_BUILD_VERSION -> versionValue & 0x0FF;
                    // An unknown versionPart keeps -1, the same value returned when no key is set.
                    default -> version;
                };
            }
            return version;
        }
        catch (Exception ex) {
            return -1;
        }
    }
    
    public int getSerialNumber() {
        int serialNrValue = 0;
        try {
            if (isSet) {
                // Low 18 bits; the user count and RANDOM_MASK sit above them.
                serialNrValue = (keyList.get(KEY_PART_SERIAL_NR) & 0x0003FFFF);
            }
            return serialNrValue;
        }
        catch (Exception ex) {
            return 0;
        }
    }
    
    public int getUser() {
        int userValue = 0;
        try {
            if (isSet) {
                // Bits 18..29; the & 0x0FFF drops the RANDOM_MASK bit at 30.
                userValue = (keyList.get(KEY_PART_SERIAL_NR) >> 18) & 0x0FFF;
            }
            return userValue;
        }
        catch (Exception ex) {
            return 0;
        }
    }
    
    private boolean isLicenseeValid() {
        int value;

        try {
            // intValue keeps the low 32 bits of the CRC, and the next two steps apply the same
            // masking as LicenseValidator.setLicensee, so equal names give equal parts.
            value = Long.valueOf(licenseeCRC32.getValue()).intValue();
            value |= RANDOM_MASK;
            value &= REMOVE_SIGN;
			return keyList.get(KEY_PART_LICENSEE).equals(value);
        }
        catch (Exception ex) {
            return false;
        }
    }

    // reverses the character interleaving of the key parts and splits the result into parts of KEY_PART_LENGTH
    protected String[] unscrambleKey(String[] inKey) {

		if (inKey == null)
			return new String[0];
		StringBuilder combinedKey = new StringBuilder();
        String[] lastKeyPartChar = new String[inKey.length];

        for (int i = 0; i < inKey.length; i++) {
            // The sixth character of every part is set aside, because the scrambler put it there
            // out of the round-robin order.
            lastKeyPartChar[i] = inKey[i].substring(inKey[i].length()-1);
            combinedKey.append(inKey[i]);
        }

        int pos = 0;
		int charPos = 0;
		int lastCharPos = (KEY_PARTS-1);
        // With five parts of six characters, 25 round-robin characters are read and five set-aside
        // ones are reinserted, giving 30.
        int keyLength = combinedKey.length() - KEY_PARTS;
        StringBuilder unscrambledKey = new StringBuilder();

		for (int i = 0; i < keyLength; i++) {
			// A stride of six visits character b of parts 0..4 in turn; after the fifth, the
			// set-aside character of part 4, then 3, and so on, is appended. Example: combined[0],
			// [6], [12], [18], [24], then part 4's last character.
			unscrambledKey.append(combinedKey.substring(charPos, charPos + 1));
			pos++;
            charPos += KEY_PART_LENGTH;
			if (pos == KEY_PARTS) {
				unscrambledKey.append(lastKeyPartChar[lastCharPos]);
                lastCharPos--;
				pos = 0;
			}
			if (charPos >= combinedKey.length())
				charPos = (charPos - combinedKey.length())+1;
		}
		
		// The \G lookbehind splits after every six characters, giving the five base-36 parts
		// again.
		return unscrambledKey.toString().split("(?<=\\G.{" + KEY_PART_LENGTH + "})");
	}

    public boolean isSet() {
        return isSet;
    }
    
    private boolean isLicenseExpired() {
    	// A full version without the date flag never expires; any other key expires once no days
    	// remain.
    	return (!isVersionFlag(KEY_FLAG_FULL_VERSION) || useDays()) && getRemainingDays() <= 0 ;
	}
	
	public boolean isVersionValid(int mainVersion, int minorVersion) {
		// The build number is ignored. An unset key gives -1 here, so it fails for any
		// non-negative requested major version.
		int major = getVersion(1);
		if (major < mainVersion)
			return false;
		if (major > mainVersion)
			return true;
		int minor = getVersion(2);
		if (minor < minorVersion)
			return false;
		return true;
	}
	
	public boolean isDemoMode(int mainVersion, int minorVersion) {
		return (!isSet() || isLicenseExpired() || !isVersionValid(mainVersion, minorVersion) || !isVersionFlag(KEY_FLAG_FULL_VERSION));
    }

    public int getKeyError() {
		return keyError;
    }

    public boolean isValid() {
		return (keyError == KEY_ERROR_NONE);
	}

    /**
     * KEY_ERROR_EXCEPTION, KEY_ERROR_UNKNOWN and KEY_ERROR_VERSION_INVALID all fall back to the
     * unknown-error text.
     */
    public String getKeyErrorMessage(int keyError) {
		return switch (keyError) {
            case KEY_ERROR_NONE -> "";
            case KEY_ERROR_PARAMETER_INVALID -> LICENSE_NO_LICENSE_SET;
            case KEY_ERROR_KEY_LENGTH_INVALID -> LICENSE_WRONG_KEY_LENGTH;
            case KEY_ERROR_KEY_PARTS_LENGTH_INVALID -> LICENSE_WRONG_KEY_FORMAT;
            case KEY_ERROR_WRONG_PROGRAM_ID -> LICENSE_NOT_VALID_FOR_PRODUCT;
            case KEY_ERROR_LICENSEE_INVALID -> LICENSE_LICENSEE_NOT_VALID;
            default -> LICENSE_UNKNOWN_ERROR;
        };
	}

    public int setKey(String key, String licensee, int programID) {
        // State is reset first, so a failed call never leaves an earlier key active; keyList may
        // stay partly filled, but isSet remains false.
        isSet = false;
		if (keyList != null)
			keyList.clear();
		if (key == null || licensee == null || key.isEmpty() || licensee.isEmpty()) {
			keyError = KEY_ERROR_PARAMETER_INVALID;
			return keyError;
		}

        try {
            licenseeCRC32.reset();
			// Lower-casing and removing spaces makes "John Doe" and "johndoe" produce the same
			// CRC.
			byte[] licenseeBytes = getLicenseeAsUTF8(licensee.toLowerCase().replaceAll(" ", ""));
            licenseeCRC32.update(licenseeBytes);

			String[] keyParts = key.split("-");

			// A wrong number of dash-separated parts is reported as a length error.
			if (keyParts.length != KEY_PARTS) {
				keyError = KEY_ERROR_KEY_LENGTH_INVALID;
				return keyError;
			}

			for (String keyPart : keyParts) {
				if (keyPart.length() != KEY_PART_LENGTH) {
					keyError = KEY_ERROR_KEY_PARTS_LENGTH_INVALID;
					return keyError;
				}
			}

			keyParts = unscrambleKey(keyParts);

			for (String keyPart : keyParts) {
				// Throws NumberFormatException for characters outside 0-9/A-Z, or for values above
				// Integer.MAX_VALUE such as "ZZZZZZ" (2176782335); this ends in
				// KEY_ERROR_EXCEPTION.
				this.keyList.add(Integer.parseInt(keyPart, 36));
			}

            if (programID <= 0 || programID > 15 || !isProgramID(programID)) {
				keyError = KEY_ERROR_WRONG_PROGRAM_ID;
				return keyError;
            }
			
            // This uses licenseeCRC32, which was filled before parsing began.
            if (!isLicenseeValid()) {
				keyError = KEY_ERROR_LICENSEE_INVALID;
				return keyError;
            }
			this.isSet = true;
			keyError = KEY_ERROR_NONE;
            return keyError;
        }
        catch (NumberFormatException | NullPointerException ex) {
			keyError = KEY_ERROR_EXCEPTION;
			return keyError;
		}
    }
}
