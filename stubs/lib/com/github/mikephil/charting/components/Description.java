// Stand-in for MPAndroidChart (com.github.mikephil.charting.components.Description): the text a chart
// writes in its bottom right corner while enabled.
package com.github.mikephil.charting.components;

public class Description {
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getText() {
        return "Description Label";
    }
}
