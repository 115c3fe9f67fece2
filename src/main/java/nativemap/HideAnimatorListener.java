/*
 * Completes an animated hide: when the fade ends it takes the map panel out of the layout and only
 * then sends the success reply for the stored message ID. The panel keeps alpha 0, which
 * ShowMapTask resets on the next display.
 */
package nativemap;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HideAnimatorListener extends AnimatorListenerAdapter {
    final HideMapTask task;
    final int messageID;

    HideAnimatorListener(HideMapTask task, int messageID) {
        this.task = task;
        this.messageID = messageID;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        task.bridge.getMapView().setVisibility(View.GONE);

        task.bridge.respond(messageID, null, null);
    }
}
