/*
 * A LinearLayout that inflates expand_slider into itself and wires a header that opens and closes
 * a detail section, headerLayout2, with HeightAnimation. Tapping headerLayout1 expands the hidden
 * section and lets the title wrap over several lines. Tapping btn_layout2 collapses a visible
 * section, returns the title to one ellipsized line, and stores the section's height in
 * expandedHeight so the next expansion animates to it. The setters fill the logo, title and
 * message.
 */
package com.garletra.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.noknok.android.utils.R;

public class SliderExpandable extends LinearLayout {


    // Height of the detail section when it was last collapsed; 0 means measure it
    public int expandedHeight = 0;

    /**
     * inflateLayout must run before setupListeners, because the listeners look up views in the
     * inflated hierarchy; in the other order findViewById returns null and setup throws.
     */
    public SliderExpandable(Context context) {
        super(context);
        inflateLayout(context);
        setupListeners();
    }

    public SliderExpandable(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
        setupListeners();
    }

    public final void setupListeners() {
        final RelativeLayout headerLayout1 = (RelativeLayout) findViewById(R.id.headerLayout1);
        final LinearLayout headerLayout2 = (LinearLayout) findViewById(R.id.headerLayout2);

        final TextView domainTxt =  (TextView) findViewById(R.id.domainTxt);

        headerLayout1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Acts only while the section is hidden, so taps once it is visible do nothing.
                if (headerLayout2.getVisibility() != View.VISIBLE) {
                    HeightAnimation anim = new HeightAnimation(headerLayout2, 200, HeightAnimation.EXPAND);
                    // On the first expansion expandedHeight is 0, so setStartHeight measures the
                    // content; later it reuses the height captured at the last collapse, for
                    // example 240 px.
                    anim.setStartHeight(expandedHeight);
                    headerLayout2.startAnimation(anim);

                    domainTxt.setEllipsize(null);
                    domainTxt.setSingleLine(false);

                }
            }
        });

        final ImageView expButton = (ImageView) findViewById(R.id.btn_layout2);
        expButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Acts only on a visible section; once collapsed it is GONE and further taps are
                // ignored.
                if (headerLayout2.getVisibility() == View.VISIBLE) {
                    domainTxt.setEllipsize(TextUtils.TruncateAt.END);
                    domainTxt.setSingleLine(true);
                    HeightAnimation anim = new HeightAnimation(headerLayout2, 200, HeightAnimation.COLLAPSE);
                    // Read before the animation starts, while the section still has its full
                    // laid-out height; the constructor changed only layout params, not the current
                    // height.
                    expandedHeight = anim.getCurrentHeight();
                    headerLayout2.startAnimation(anim);

                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                    });
                }
            }
        });
    }

    /**
     * Passing this as the root attaches the inflated views as children of this layout.
     */
    public final void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.expand_slider, this);
    }

    public void setBannerLogo(Bitmap logo) {
        // A null bitmap leaves the current image in place.
        if (logo != null) {
            ImageView img = (ImageView) findViewById(R.id.client_icon);
            img.setImageBitmap(logo);
        }
    }

    public void setSliderTitle(String title) {
    	TextView textView =  (TextView) findViewById(R.id.domainTxt);
    	// A missing view, a null title or an empty title leaves the current text unchanged;
    	// setSliderMessage below follows the same rule for headerText.
    	if ( textView != null ) {
    		if (title != null && !title.isEmpty()) {
    			textView.setText(title);
    		}
    	}
    }

    public void setSliderMessage(String message) {
    	TextView textView =  (TextView) findViewById(R.id.headerText);
    	if ( textView != null ) {
    		if (message != null && !message.isEmpty()) {
    			textView.setText(message);
    		}
    	}
    }

}
