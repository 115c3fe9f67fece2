/*
 * Shows a dialog with the app's name as its title and its installed version in a localized
 * message, closed by a single OK button.
 */
package t3;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cylara.mobiaudit.R;

import localization.Localizer;

/** About the app: its name and version. */
public class InfoDialog extends DialogFragment {

    public static InfoDialog newInstance() {
        return new InfoDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String version;
        try {
            // versionName comes from the package manager for this app's own package; if the
            // package cannot be found, the message shows an empty version.
            version = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        Localizer l = Localizer.getInstance();
        return new AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.app_name))
                .setMessage(String.format(l.getString("message_info_version"), version))
                .setPositiveButton(l.getString("button_ok"), null)
                .create();
    }
}
