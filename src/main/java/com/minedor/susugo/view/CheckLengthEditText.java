/*
 * An EditText that limits its content by byte count rather than character count. The constructors
 * that take attributes read the limit from the first attribute of the editable styleable,
 * defaulting to 100. They also install a watcher that rolls back any edit that pushes the text
 * over the limit.
 */
package com.minedor.susugo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import com.minedor.susugo.R;

public class CheckLengthEditText extends EditText {
    /**
     * Stays 0 with the one-argument constructor, which also installs no watcher, so no limit
     * applies there.
     */
    int maxLengthBytes = 0;

    public CheckLengthEditText(Context context) {
        super(context);
    }

    public CheckLengthEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
                R.styleable.editable);
        maxLengthBytes = mTypedArray.getInteger(0, 100);
        setLengthListener();
    }

    private void setLengthListener() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int bytes = 0;
                // Measured with the platform default charset, so a character that encodes to
                // several bytes counts several times.
                bytes = s.toString().getBytes().length;
                if(bytes > maxLengthBytes) {
                    // Keeps only the text before the change point, so the whole insertion is
                    // dropped along with anything after it. With a limit of 10, typing "xyz" after
                    // "abcdefgh" gives 11 bytes, and the text returns to "abcdefgh". The nested
                    // setText re-enters this method with text that fits, so the rollback stops
                    // there.
                    CheckLengthEditText.this.setText(s.toString().substring(0, start));
                }
                Log.e("CharSequence",s.toString());
                Log.e("CharSequence length", String.valueOf(s.toString().getBytes().length));
                Log.e("start", String.valueOf(start));
                Log.e("before", String.valueOf(before));
                Log.e("count", String.valueOf(count));

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public CheckLengthEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
                R.styleable.editable);
        maxLengthBytes = mTypedArray.getInteger(0, 100);
        setLengthListener();
    }
}
