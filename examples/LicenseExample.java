/*
 * Command-line caller of the license library: given only a licensee it builds and prints a new
 * key, and given a key as well it checks that key against the licensee and prints what it grants.
 * Both paths use the same program ID, so a key printed by one run reads back in a later run with
 * the same licensee.
 */
import java.util.Calendar;

import net.mimefen.license.License;
import net.mimefen.license.LicenseValidator;

// A caller of the library: makes a key for a licensee, or reads a given key back.
// java -cp target/classes examples/LicenseExample.java "Jane Doe" [KEY]
public class LicenseExample {

    public static void main(String[] args) {
        // Both paths need a licensee, so without one only the usage line is printed.
        if (args.length == 0) {
            System.out.println("usage: LicenseExample LICENSEE [KEY]");
            return;
        }
        String licensee = args[0];
        int programID = License.KEY_PROGRAM_MIMEFEN;

        if (args.length == 1) {
            LicenseValidator validator = new LicenseValidator();
            Calendar nextYear = Calendar.getInstance();
            nextYear.add(Calendar.YEAR, 1);
            // Calendar.MONTH counts from zero, so one is added for the validator's month; the
            // final true makes the key date-bound.
            validator.setDate(nextYear.get(Calendar.YEAR), nextYear.get(Calendar.MONTH) + 1, nextYear.get(Calendar.DAY_OF_MONTH), true);
            validator.setModules(programID, License.KEY_FLAG_MODULE_1 | License.KEY_FLAG_MODULE_2, 0);
            validator.setVersion(2, 1, 0, License.KEY_FLAG_FULL_VERSION);
            validator.setSerialNrAndUser(1234, 5);
            validator.setLicensee(licensee);
            System.out.println(validator.getKey());
            return;
        }

        License license = License.build(args[1], licensee, programID);
        // A key that fails any check prints only the message for its error code, and none of the
        // granted values.
        if (!license.isValid()) {
            System.out.println("invalid key: " + license.getKeyErrorMessage(license.getKeyError()));
            return;
        }
        System.out.println("date:           " + license.getDate(null));
        System.out.println("remaining days: " + license.getRemainingDays());
        System.out.println("version:        " + license.getVersion(License.KEY_MAJOR_VERSION) + "."
                + license.getVersion(License.KEY_MINOR_VERSION) + "." + license.getVersion(License.KEY_BUILD_VERSION));
        System.out.println("serial number:  " + license.getSerialNumber());
        System.out.println("users:          " + license.getUser());
        System.out.println("demo mode:      " + license.isDemoMode(2, 0));
    }
}
