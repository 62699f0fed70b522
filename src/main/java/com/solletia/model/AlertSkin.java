/*
 * Holds the title and button text for one alert priority; the setters turn null into an empty
 * string, so both getters never return null.
 */
package com.solletia.model;

/**
 * The look the server sets for the alerts of one priority: the title and the accept button's text.
 */
public class AlertSkin {

    /**
     * The priority this look applies to; 0 until set.
     */
    private int priority;
    private String title = "";
    private String buttonTitle = "";

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    public void setButtonTitle(String buttonTitle) {
        this.buttonTitle = buttonTitle == null ? "" : buttonTitle;
    }
}
