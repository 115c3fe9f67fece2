/*
 * Callbacks an inbox tile uses on its page: resources, dialing, e-mail, refreshing the empty
 * state, and click handling inherited from View.OnClickListener.
 */
package app.actions;

import android.content.res.Resources;
import android.view.View;

/** What an inbox tile asks of its page; button clicks arrive with the Survey in the view's tag. */
public interface SurveyActions extends View.OnClickListener {
    Resources getResources();

    void callPhone(String number);

    void sendEmail(String to, String subject, String body);

    void updateEmptyState();
}
