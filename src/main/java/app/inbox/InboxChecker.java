/*
 * Guards the login flow: validate either returns false so saving can go on, or shows a localized
 * error dialog on the host's parent FragmentManager and returns true.
 */
package app.inbox;

import androidx.fragment.app.Fragment;

import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;

import app.ui.MessageDialog;
import localization.Localizer;

/** Checks a login's inbox before its profile is saved. */
public final class InboxChecker {
    private InboxChecker() {}

    /**
     * Refuses an inbox without account details, or one for a user and server that already have a
     * profile. Returns true when it refused, after telling the user why.
     */
    public static boolean validate(Fragment host, Profile profile, Inbox inbox) {
        String message = null;
        if (inbox == null || inbox.getInboxDetails() == null) {
            // These are Localizer keys, resolved only once a dialog is needed.
            message = "message_invalid_server_response";
        } else {
            ProfileManager manager = ProfileManager.getInstance();
            // Username and URL both compare case-insensitively against every saved profile; the
            // loop does not stop at a match, but any match gives the same message.
            for (int i = 0; i < manager.getCount(); i++) {
                Profile p = manager.getProfileAt(i);
                if (p.getUsername().equalsIgnoreCase(profile.getUsername()) && p.getUrl().equalsIgnoreCase(profile.getUrl())) {
                    message = "message_profile_exists";
                }
            }
        }
        if (message == null) {
            return false;
        }
        Localizer l = Localizer.getInstance();
        MessageDialog dialog = MessageDialog.newInstance();
        dialog.setTitle(l.getString("title_error"));
        dialog.setMessage(l.getString(message));
        dialog.setButtonText(l.getString("button_ok"));
        // The dialog is only shown here; the caller must stop on a true result itself.
        dialog.show(host.getParentFragmentManager(), "message_error");
        return true;
    }
}
