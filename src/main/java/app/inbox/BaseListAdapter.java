/*
 * Abstract base for list adapters in this package; it adds no members of its own.
 */
package app.inbox;

import android.widget.BaseAdapter;

public abstract class BaseListAdapter extends BaseAdapter {
}
