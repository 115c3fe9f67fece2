/*
 * A LinearLayout that infers the soft keyboard's state from its own measure passes and reports it
 * to a LayoutListener. When the height offered by the parent is below the height from the last
 * layout, it calls onKeyboardOpened. Otherwise it calls onKeyboardClosed, but only when
 * isKeyboardOpen returns false. Either callback can fire on every measure pass.
 */
package com.cylara.mobiaudit.survey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class MyLinearLayout extends LinearLayout {

    public MyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * While null, onMeasure skips the keyboard checks and only measures.
     */
    LayoutListener listener;

    public LayoutListener getListener() {
        return listener;
    }

    public void setListener(LayoutListener listener) {
        this.listener = listener;
    }

    public static interface LayoutListener
    {
        public abstract boolean isKeyboardOpen();
        public abstract void onKeyboardOpened();
        public abstract void onKeyboardClosed();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if(listener != null)
        {
            int proposedHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            // getHeight is the height from the last layout; it is 0 before the first one, so the
            // check below reports nothing until then.
            int actualHeight = getHeight();

            new StringBuilder().append("prop: ").append(proposedHeight).append(" act: ").append(actualHeight);

            // A shrinking height means the soft keyboard was opened
            if(actualHeight != 0)
            {
                if(actualHeight > proposedHeight)
                {
                    // E.g. a current height of 1800 with 1000 offered counts as the keyboard
                    // opening.
                    listener.onKeyboardOpened();
                }
                else if (!listener.isKeyboardOpen())
                {
                    // Reached when the height held or grew and isKeyboardOpen returned false.
                    listener.onKeyboardClosed();
                }
            }

        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
