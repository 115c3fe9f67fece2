/*
 * Resolves a relative path against the app's private files folder. Any path whose canonical form
 * is not strictly below that folder is refused with an unchecked InvalidFilenameException.
 */
package u3;

import com.cylara.mobiaudit.survey.InvalidFilenameException;

import java.io.File;
import java.io.IOException;

/** Guards paths inside the app's private files: a relative path may not climb out of them. */
public final class FileNameValidator {
    private FileNameValidator() {}

    public static String getInternalRoot() {
        return FileStorage.getFile(true, "").getPath();
    }

    /** Refuses a relative path that leads outside the internal root. */
    public static void validate(String relativePath) {
        try {
            String root = new File(getInternalRoot()).getCanonicalPath();
            String target = new File(getInternalRoot(), relativePath).getCanonicalPath();
            // Canonical paths resolve ".." and links first. The added separator refuses the root
            // itself and any sibling that shares its prefix: for a root ending in "files", the
            // path "../files2/x" starts with the root's text but not with the root plus the
            // separator.
            if (!target.startsWith(root + File.separator)) {
                throw new InvalidFilenameException();
            }
        } catch (IOException e) {
            throw new InvalidFilenameException();
        }
    }
}
