/*
 * Round-trip tests for license keys: a LicenseValidator is filled with date, modules, version,
 * serial number, users and licensee, and its key is read back by License.build for the same
 * licensee and program. The tests check the key's shape, the error code and message for each kind
 * of bad input, the values a valid key grants, when demo mode applies, and how out-of-range setter
 * values come back.
 */
package net.mimefen.license;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

class LicenseTest {

    private static final String LICENSEE = "Jane Doe";
    /**
     * Two separate module bits; readsWhatKeyGrants expects both to read back as set and MODULE_2,
     * which lies between them, as clear.
     */
    private static final int MODULES = License.KEY_FLAG_MODULE_1 | License.KEY_FLAG_MODULE_16;

    // a key for LICENSEE and KEY_PROGRAM_MIMEFEN, dated daysAhead from today
    private static String makeKey(int daysAhead, boolean useDate, int major, int minor, int flags) {
        // The date is shifted by whole days from now, so a negative daysAhead gives a date already
        // passed; module value 42, build 7, serial 123456 and 25 users are fixed so tests can
        // compare them.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, daysAhead);
        LicenseValidator validator = new LicenseValidator();
        validator.setDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH), useDate);
        validator.setModules(License.KEY_PROGRAM_MIMEFEN, MODULES, 42);
        validator.setVersion(major, minor, 7, flags);
        validator.setSerialNrAndUser(123456, 25);
        validator.setLicensee(LICENSEE);
        return validator.getKey();
    }

    private static License read(String key) {
        return License.build(key, LICENSEE, License.KEY_PROGRAM_MIMEFEN);
    }

    @Test
    void makesKeyOfFiveGroupsOfSixBase36Characters() {
        // Five hyphen-joined groups of six uppercase letters or digits; the error cases in
        // checksKey break this shape in different ways.
        assertTrue(makeKey(30, true, 2, 1, License.KEY_FLAG_FULL_VERSION).matches("[0-9A-Z]{6}(-[0-9A-Z]{6}){4}"));
    }

    @Test
    void checksKey() {
        String key = makeKey(30, true, 2, 1, License.KEY_FLAG_FULL_VERSION);
        // The licensee differs in case and has spaces at both ends, yet the key must still be
        // valid, so the comparison has to ignore both.
        License license = License.build(key, " jANE dOE ", License.KEY_PROGRAM_MIMEFEN);
        assertTrue(license.isValid());
        assertTrue(license.isSet());

        // Only the first character is swapped, keeping length and groups intact, so the error
        // comes from decoding rather than from the shape checks.
        String badChar = "!" + key.substring(1);
        // Each row holds key, licensee, program ID, expected error code and its message. Dropping
        // seven characters removes a whole group with its hyphen and gives a length error;
        // dropping one keeps the groups but leaves one short and gives a format error. An empty
        // key or licensee means no license, and IDs 0, 17 or another program's constant all give
        // the wrong-program error.
        Object[][] cases = {
            { "", LICENSEE, License.KEY_PROGRAM_MIMEFEN, License.KEY_ERROR_PARAMETER_INVALID, "No license set." },
            { key, "", License.KEY_PROGRAM_MIMEFEN, License.KEY_ERROR_PARAMETER_INVALID, "No license set." },
            { key.substring(7), LICENSEE, License.KEY_PROGRAM_MIMEFEN, License.KEY_ERROR_KEY_LENGTH_INVALID, "License key has invalid length." },
            { key.substring(1), LICENSEE, License.KEY_PROGRAM_MIMEFEN, License.KEY_ERROR_KEY_PARTS_LENGTH_INVALID, "License key has invalid format." },
            { badChar, LICENSEE, License.KEY_PROGRAM_MIMEFEN, License.KEY_ERROR_EXCEPTION, "Unknown error with license key." },
            { key, LICENSEE, License.KEY_PROGRAM_N2PDF_SEARCH, License.KEY_ERROR_WRONG_PROGRAM_ID, "The license is not valid for this product." },
            { key, LICENSEE, 0, License.KEY_ERROR_WRONG_PROGRAM_ID, "The license is not valid for this product." },
            { key, LICENSEE, 17, License.KEY_ERROR_WRONG_PROGRAM_ID, "The license is not valid for this product." },
            { key, "John Doe", License.KEY_PROGRAM_MIMEFEN, License.KEY_ERROR_LICENSEE_INVALID, "The licensee doesn't fit for the license key." },
        };
        for (Object[] c : cases) {
            License bad = License.build((String) c[0], (String) c[1], (int) c[2]);
            // The key is the failure message, so a failing row can be identified.
            assertEquals(c[3], bad.getKeyError(), (String) c[0]);
            assertEquals(c[4], bad.getKeyErrorMessage(bad.getKeyError()));
            assertFalse(bad.isValid());
            // Every rejected key must leave the program in demo mode, even when asked about
            // version 0.0.
            assertTrue(bad.isDemoMode(0, 0));
        }
    }

    @Test
    void readsWhatKeyGrants() {
        License license = read(makeKey(30, true, 2, 1, License.KEY_FLAG_FULL_VERSION | License.KEY_FLAG_SERVER_VERSION));
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, 30);
        // getDate(null) uses yyyy-MM-dd, while a pattern argument formats the same date with that
        // pattern.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(date.getTime()), license.getDate(null));
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(date.getTime()), license.getDate("dd.MM.yyyy"));
        // A date 30 days ahead must report 31 remaining days, one more than the offset used to
        // make the key.
        assertEquals(31, license.getRemainingDays());
        assertTrue(license.useDays());
        assertTrue(license.useModule(License.KEY_FLAG_MODULE_1));
        assertTrue(license.useModule(License.KEY_FLAG_MODULE_16));
        assertFalse(license.useModule(License.KEY_FLAG_MODULE_2));
        assertEquals(42, license.getModuleValue());
        assertEquals(2, license.getVersion(License.KEY_MAJOR_VERSION));
        assertEquals(1, license.getVersion(License.KEY_MINOR_VERSION));
        assertEquals(7, license.getVersion(License.KEY_BUILD_VERSION));
        // Selector 4 is none of the three version constants and returns -1.
        assertEquals(-1, license.getVersion(4));
        assertTrue(license.isVersionFlag(License.KEY_FLAG_SERVER_VERSION));
        assertFalse(license.isVersionFlag(License.KEY_FLAG_COMPANY_VERSION));
        // Any requested version at or below the key's 2.1 is accepted, such as 1.5, while a higher
        // minor or major is not.
        assertTrue(license.isVersionValid(2, 1));
        assertTrue(license.isVersionValid(1, 5));
        assertFalse(license.isVersionValid(2, 2));
        assertFalse(license.isVersionValid(3, 0));
        assertEquals(123456, license.getSerialNumber());
        assertEquals(25, license.getUser());
    }

    @Test
    void demoMode() {
        int full = License.KEY_FLAG_FULL_VERSION;
        // Not demo: a valid full-version key within its date, or a past date when the key is not
        // date-bound.
        assertFalse(read(makeKey(30, true, 2, 1, full)).isDemoMode(2, 1));
        assertFalse(read(makeKey(-30, false, 2, 1, full)).isDemoMode(2, 1));
        // Demo: a License never built from a key, a date-bound key dated yesterday, a key for 2.0
        // asked about 2.1, and a key with the company flag but without the full-version flag.
        assertTrue(new License().isDemoMode(0, 0));
        assertTrue(read(makeKey(-1, true, 2, 1, full)).isDemoMode(2, 1));
        assertTrue(read(makeKey(30, true, 2, 0, full)).isDemoMode(2, 1));
        assertTrue(read(makeKey(30, true, 2, 1, License.KEY_FLAG_COMPANY_VERSION)).isDemoMode(2, 1));
    }

    @Test
    void settersFallBackToZeroOutOfRange() {
        LicenseValidator validator = new LicenseValidator();
        // Every value here is out of range: program ID 16, module value 256, each version part
        // 256, serial 0x40000 and users 0x1000; the zeroed program ID makes the key fail as for
        // the wrong program.
        validator.setModules(16, MODULES, 256);
        validator.setVersion(256, 256, 256, License.KEY_FLAG_FULL_VERSION);
        validator.setSerialNrAndUser(0x40000, 0x1000);
        validator.setLicensee(LICENSEE);
        License license = read(validator.getKey());
        assertEquals(License.KEY_ERROR_WRONG_PROGRAM_ID, license.getKeyError());

        // Only the program ID is reset, so the earlier out-of-range values remain, and in the now
        // valid key each of them must read back as 0.
        validator.setModules(License.KEY_PROGRAM_MIMEFEN, MODULES, 256);
        license = read(validator.getKey());
        assertTrue(license.isValid());
        assertEquals(0, license.getModuleValue());
        assertEquals(0, license.getVersion(License.KEY_MAJOR_VERSION));
        assertEquals(0, license.getVersion(License.KEY_MINOR_VERSION));
        assertEquals(0, license.getVersion(License.KEY_BUILD_VERSION));
        assertEquals(0, license.getSerialNumber());
        assertEquals(0, license.getUser());
    }
}
