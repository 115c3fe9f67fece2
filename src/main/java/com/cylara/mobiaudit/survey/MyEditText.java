/*
 * An EditText that reports selection moves and text edits to EventLogger as one-letter codes, and
 * passes a released back key to its TextBoxActivity. The values in one logged entry are joined
 * with the U+001F unit separator.
 */
package com.cylara.mobiaudit.survey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.cylara.mobiaudit.model.EventLogger;

import util.HtmlText;

public class MyEditText extends EditText {

    public TextBoxActivity activity;

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void logEditEvent()
    {
        // Logs the e code with an empty payload; no method here calls it.
        EventLogger.log("e", "");
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {

        // Logs start and end, e.g. a caret at 4 gives 4, U+001F, 4.
        EventLogger.log("s", selStart + "\u001f" + selEnd);

        super.onSelectionChanged(selStart, selEnd);

    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {

        // Logs only the inserted text, HTML-encoded, then start and the replaced length; typing x
        // at position 3 with nothing replaced logs x, 3 and 0 joined by U+001F.
        EventLogger.log("c", HtmlText.encode(text.subSequence(start, start+lengthAfter).toString()) + "\u001f" + start + "\u001f" + lengthBefore);

        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // activity must be assigned before the back key can reach this view.
        // Only the key-up of the press finishes, so the result is delivered once.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
        {
            activity.finishWithResult();
        }

        // After finishing, the key still goes to the base handler, whose result is returned.
        return super.onKeyPreIme(keyCode, event);
    }
}
