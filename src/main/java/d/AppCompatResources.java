/*
 * Resolves color state lists and drawables by resource id, with a compatibility path for older
 * platform versions. On API 23 and above, color state lists come straight from the Context. Below
 * that, XML color state lists are inflated with the current theme and cached per Context and
 * resource id, together with the Configuration they were built under. A cached entry is returned
 * only while the Context's configuration still equals that snapshot, and is removed otherwise.
 * Plain color values skip the cache and go through ContextCompat, and drawables are delegated to
 * ResourceManagerInternal.
 */
package d;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;

import java.util.WeakHashMap;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

@SuppressLint("RestrictedAPI")
public final class AppCompatResources {

    /**
     * Keeps one reusable TypedValue per thread, so resource type checks avoid a new allocation on
     * each call.
     */
    private static final ThreadLocal<TypedValue> TYPED_VALUE = new ThreadLocal<>();

    /**
     * Weak keys let a Context's entries be dropped once the Context is collected; every access to
     * the map and its SparseArrays holds CACHE_LOCK.
     */
    private static final WeakHashMap<Context, SparseArray<ColorStateListCacheEntry>> CACHE = new WeakHashMap<>(0);
    private static final Object CACHE_LOCK = new Object();

    private static void addToCache(Context context, int resId,
            ColorStateList value) {
        synchronized (CACHE_LOCK) {
            SparseArray<ColorStateListCacheEntry> entries = CACHE.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                CACHE.put(context, entries);
            }
            // append is fastest when ids arrive in increasing order, and otherwise behaves like
            // put, replacing any entry for the same id.
            entries.append(resId, new ColorStateListCacheEntry(value,
                    context.getResources().getConfiguration()));
        }
    }

    private static ColorStateList getFromCache(Context context, int resId) {
        synchronized (CACHE_LOCK) {
            final SparseArray<ColorStateListCacheEntry> entries = CACHE.get(context);
            if (entries == null || entries.size() <= 0) {
                return null;
            }
            final ColorStateListCacheEntry entry = entries.get(resId);
            if (entry != null) {
                if (entry.configuration.equals(context.getResources().getConfiguration())) {
                    // If the local configuration matches the cache entry's config, we can
                    // use the cached value
                    return entry.value;
                }
                // Configurations don't match so we should remove this entry
                entries.remove(resId);
            }
            return null;
        }
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        }
        // Lookup order is the cache, then XML inflation with the result cached, then ContextCompat
        // for plain colors or failed inflation.
        ColorStateList csl = getFromCache(context, resId);
        if (csl != null) {
            return csl;
        }

        csl = createFromResource(context, resId);
        if (csl != null) {
            addToCache(context, resId, csl);
            return csl;
        }

        return ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    private static TypedValue getTypedValue() {
        TypedValue tv = TYPED_VALUE.get();
        if (tv == null) {
            tv = new TypedValue();
            TYPED_VALUE.set(tv);
        }
        return tv;
    }

    private static ColorStateList createFromResource(Context context,
                                                     int resId) {
        if (isColorResource(context, resId)) {
            // Plain color values are not inflated as a color state list
            return null;
        }

        final Resources r = context.getResources();
        // The parser is closed in finally whether inflation succeeds or throws.
        final XmlResourceParser parser = r.getXml(resId);
        try {
            return ColorStateListInflaterCompat.createFromXml(r, parser, context.getTheme());
        } catch (Exception e) {
            // Failed to inflate the ColorStateList, return null
            return null;
        } finally {
            parser.close();
        }
    }

    private static boolean isColorResource(Context context, int resId) {
        Resources r = context.getResources();
        TypedValue value = getTypedValue();
        // Passing true resolves references, so an id that aliases a color still counts as a plain
        // color; types between TYPE_FIRST_COLOR_INT and TYPE_LAST_COLOR_INT are color ints.
        r.getValue(resId, value, true);
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    private static class ColorStateListCacheEntry {
        final ColorStateList value;
        final Configuration configuration;

        ColorStateListCacheEntry(ColorStateList value,
                                 Configuration configuration) {
            this.value = value;
            this.configuration = configuration;
        }
    }
}
