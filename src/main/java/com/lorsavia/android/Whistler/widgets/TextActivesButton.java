/*
 * Inflates a single text button and passes its taps to a TextActivesDelegate supplied through
 * setTextActivesDelegate. Taps are forwarded only while buttonEnabled is true. setButtonState
 * stores the enabled and active flags, restyles the title and icon, and shows the whole view only
 * when enabled is true. setupView calls it with false, so the view starts hidden.
 */
package com.lorsavia.android.Whistler.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavia.android.Whistler.R;

public class TextActivesButton extends LinearLayout {

    public interface TextActivesDelegate {
        void launchTextOrPageView();
    }

    private View replicaTextButton;

    private TextActivesDelegate delegate;
    private boolean buttonEnabled = false;
    /**
     * Read only by isButtonEnabled; it has no effect on visibility or on tap forwarding.
     */
    private boolean buttonActive = false;
    /**
     * Decides whether setButtonState swaps in the hover icon; a change takes effect at the next
     * setButtonState call.
     */
    private boolean showTextButton = true;

    /**
     * Constructs the view, initializing internal state.
     * 
     * @param context the rendering context
     */
    public TextActivesButton(Context context) {
        super(context);
        setupView();
    }

    public TextActivesButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView();
    }

    private void setupView() {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.text_actives, this);

        this.replicaTextButton = this.findViewById(R.id.replica_text_button);
        // Without the button in the layout, no listener is attached and the initial hidden state
        // is not applied. setButtonState also dereferences this field, so it needs the button to
        // be present.
        if (this.replicaTextButton != null) {
            bindTitle(this.replicaTextButton, this.getContext().getString(R.string.text_button));
            this.replicaTextButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (buttonEnabled) {
                        // The assert is checked only when assertions are enabled; otherwise a null
                        // delegate throws NullPointerException on the next line.
                        assert (delegate != null) : "TextActivesDelegate should not be null";
                        delegate.launchTextOrPageView();
                    }
                }
            });

            this.setButtonState(false, false);
        }
    }

    private void bindTitle(View buttonView, String label) {
        TextView textView = (TextView) buttonView.findViewById(R.id.title);
        textView.setText(label);
        textView.setGravity(Gravity.CENTER);

        ImageView imageView = (ImageView) buttonView.findViewById(R.id.icon);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        buttonView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setButtonVisibility(int visibility) {
        this.setVisibility(visibility);
    }

    public boolean isButtonEnabled() {
        // True when either flag is set, so an active but disabled button reports true even though
        // setButtonState has hidden the view.
        return (this.buttonEnabled || this.buttonActive);
    }

    public void setButtonState(boolean enabled, boolean active) {
        this.buttonEnabled = enabled;
        this.buttonActive = active;

        TextView textView = (TextView) this.replicaTextButton.findViewById(R.id.title);
        ImageView imageView = (ImageView) this.replicaTextButton.findViewById(R.id.icon);

        // The disabled path changes neither colour nor icon and leaves the previous look, which is
        // not visible anyway because the view is set to GONE below.
        if (enabled) {
            textView.setTextColor(0xff6b6b6b);
            // When showTextButton is false the icon already in the layout is kept.
            if (this.showTextButton) {
                imageView.setImageResource(R.drawable.text_hover);
            }
        }

        // set the text
        textView.setText(R.string.text_button);

        if (enabled) {
            // Visibility follows only enabled, not active.
            this.setVisibility(VISIBLE);
        } else {
            this.setVisibility(GONE);
        }
    }

    public void setTextActivesDelegate(TextActivesDelegate delegate) {
        this.delegate = delegate;
    }

    public TextActivesDelegate getTextActivesDelegate() {
        return this.delegate;
    }

    public boolean isShowTextButton() {
        return this.showTextButton;
    }

    public void setShowTextButton(boolean showTextButton) {
        this.showTextButton = showTextButton;
    }
}
