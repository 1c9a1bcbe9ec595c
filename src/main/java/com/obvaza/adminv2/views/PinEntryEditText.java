package com.obvaza.adminv2.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/** Text field for the 4-digit PIN on the PIN screen. */
public class PinEntryEditText extends AppCompatEditText {

    /**
     * Only the inflation constructor exists, so this field is created from layouts.
     */
    public PinEntryEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
