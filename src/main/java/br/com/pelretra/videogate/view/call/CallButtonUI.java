/*
 * Image view used for the dialer's call and erase buttons, providing the two-argument constructor
 * that layout inflation calls.
 */
package br.com.pelretra.videogate.view.call;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CallButtonUI extends AppCompatImageView {
	public CallButtonUI(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
