// Stand-in for com.github.mikephil.charting.components.Description (MPAndroidChart 3.0.x, not
// served here): the text BarChart draws in its lower right corner while enabled.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String text = "Description Label";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
