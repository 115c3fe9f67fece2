/*
 * Supplies HTML rendering with images read from the app's image folder, with each file named by
 * SurveyFileStore's mapping of the image URL; nothing is downloaded.
 */
package html;

import android.graphics.drawable.Drawable;
import android.text.Html;

import com.cylara.mobiaudit.model.SurveyFileStore;

import java.io.File;

import u3.FileStorage;

/** Images in HTML text from the app's image cache; an image not cached yet is left out. */
public class HtmlImageGetter implements Html.ImageGetter {
    @Override
    public Drawable getDrawable(String source) {
        File file = new File(FileStorage.getImagesDir(), SurveyFileStore.getFileNameForUrl(source));
        Drawable d = file.exists() ? Drawable.createFromPath(file.getPath()) : null;
        if (d != null) {
            // Bounds must be set for the drawable to take up space; this keeps its natural size.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        }
        return d;
    }
}
