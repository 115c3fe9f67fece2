package app.inbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cylara.mobiaudit.R;

/** The inbox page of the main screen. */
public class InboxPage extends InboxFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_inbox, container, false);
        setEmptyTexts(root);
        return root;
    }
}
