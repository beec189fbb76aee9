/*
 * Wraps a top bar found inside a given root view: it shows and hides the bar, sets its title, and
 * wires a left button and an optional right button. The title and right button may be absent from
 * the layout and are then skipped, while setButtonAction uses the left button with no null check.
 */
package com.evsanex.view;

import android.view.View;
import android.widget.TextView;

import com.evsanex.R;

public class Toolbar {

    private final View toolbarView;
    private final View button;
    private final TextView title;
    private final View rightButton;

    public Toolbar(View toolbarView) {
        // The bar is looked up by id inside the passed view, so show and hide act on that child,
        // not on the passed view.
        this.toolbarView = toolbarView.findViewById(R.id.topBar);
        this.button = toolbarView.findViewById(R.id.topBarButton);
        this.title = (TextView) toolbarView.findViewById(R.id.topBarTitle);
        this.rightButton = toolbarView.findViewById(R.id.toolbarRightButton);
    }

    public void setTitle(String title) {
        if (this.title != null) {
            this.title.setVisibility(View.VISIBLE);
            this.title.setText(title);
        }
    }

    public void setButtonAction(View.OnClickListener callback, int backgroundResId) {
        button.setBackgroundResource(backgroundResId);
        button.setOnClickListener(callback);
        button.setVisibility(View.VISIBLE);
    }

    public void setRightButtonAction(View.OnClickListener callback, int backgroundResId) {
        if (rightButton == null) {
            return;
        }
        // A null listener hides the right button but keeps its space, since it uses INVISIBLE
        // rather than GONE.
        if (callback == null) {
            rightButton.setVisibility(View.INVISIBLE);
            return;
        }
        rightButton.setBackgroundResource(backgroundResId);
        rightButton.setOnClickListener(callback);
        rightButton.setVisibility(View.VISIBLE);
    }

    public void show() {
        toolbarView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // GONE lets the layout reclaim the bar's space.
        toolbarView.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return toolbarView.getVisibility() == View.VISIBLE;
    }
}
