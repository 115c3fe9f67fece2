/*
 * Prepares intents that hand media capture to other apps. One method puts an output uri and read
 * and write grants on an intent; the other expands an intent into one explicit copy per installed
 * activity that handles it.
 */
package w3;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.cylara.mobiaudit.AppContext;

import java.util.List;

/** Intent helpers for handing media capture to other apps. */
public final class IntentHelper {
    private IntentHelper() {}

    /** Asks the capturing app to write to the uri, with the right to do so. */
    public static void setOutputUri(Intent intent, Uri uri) {
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Both grants travel with the intent, so the receiving app may write the capture to the
        // uri and read it back.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** Adds one explicit copy of the intent for each activity that handles it. */
    public static void addResolvedIntents(List<Intent> list, Intent intent) {
        // With flags 0, the query lists all matching activities; when none match, nothing is added
        // to the list.
        List<ResolveInfo> handlers = AppContext.getContext().getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : handlers) {
            // The copy constructor keeps the action, data, extras and flags, so an output uri and
            // grants set earlier carry over to each copy.
            Intent copy = new Intent(intent);
            copy.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            list.add(copy);
        }
    }
}
