/*
 * Draws the home-screen widget's text as a localized format filled with SurveyStore's survey
 * count. Both paths use views. onUpdate refreshes the widget ids the system passes, while update
 * redraws every instance of this provider after a sync.
 */
package app.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.SurveyStore;

import localization.Localizer;

/** The home-screen widget: how many surveys the inbox holds. */
public class InboxWidgets extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        manager.updateAppWidget(ids, views(context));
    }

    private static RemoteViews views(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_inbox);
        // message_widget_surveys is used as a format string, with the count as its single
        // argument.
        views.setTextViewText(R.id.widget_text, String.format(Localizer.getInstance().getString("message_widget_surveys"),
                SurveyStore.getInstance().getCount()));
        return views;
    }

    /** Redraws the widgets after a sync fetched a profile's inbox. */
    public static void update(Context context, Profile profile, Inbox inbox) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // A ComponentName for this class reaches all placed widgets without needing their ids.
        manager.updateAppWidget(new ComponentName(context, InboxWidgets.class), views(context));
    }
}
