package com.cylara.mobiaudit;

import static com.cylara.mobiaudit.AppTestSupport.latestDialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.model.AppSettings;
import com.cylara.mobiaudit.model.ProfileManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TourAndInfoTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.tearDown();
    }


    @Test
    public void tourStartsAfterConfirmationAndBlocksProfileChanges() {
        AppSettings.getInstance().setOffice(new Office("United States", "us"));
        MobiAudit main = AppTestSupport.start(MobiAudit.class);
        main.findViewById(R.id.button_tour_mode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("CONFIRM_TOUR_MODE");
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppContext.isTourMode());

        main.openProfileList();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.profileUsername)).setText("anna");
        ((EditText) main.findViewById(R.id.profilePassword)).setText("secret");
        EditText url = main.findViewById(R.id.profileUrl);
        url.setText("demo...");
        url.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This is not possible during the tour.", latestDialogMessage());
        assertEquals(0, ProfileManager.getInstance().getCount());
    }

    @Test
    public void infoDialogShowsTheVersion() {
        AppSettings.getInstance().setOffice(new Office("United States", "us"));
        MobiAudit main = AppTestSupport.start(MobiAudit.class);
        main.showInfoDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Version 1.0", latestDialogMessage());
    }

    @Test
    public void userGuideFromTheDrawerCanStartTheTour() {
        AppSettings.getInstance().setOffice(new Office("United States", "us"));
        MobiAudit main = AppTestSupport.start(MobiAudit.class);
        ((android.widget.ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 6, 6);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment guide = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("USER_GUIDE");
        android.webkit.WebView page = guide.getView().findViewById(R.id.userguidewebView);
        assertEquals("file:///android_asset/www/userguide/index.html", shadowOf(page).getLastLoadedUrl());
        com.cylara.mobiaudit.userguides.UserGuideDialogJSStuff bridge =
                (com.cylara.mobiaudit.userguides.UserGuideDialogJSStuff) shadowOf(page).getJavascriptInterface("MobiAudit");
        assertEquals("1.0", bridge.getVersion());
        bridge.takeATour();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("CONFIRM_TOUR_MODE") != null);
    }
}
