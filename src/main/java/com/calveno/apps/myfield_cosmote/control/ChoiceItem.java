package com.calveno.apps.myfield_cosmote.control;

/**
 * One row of a choice dialog: a title, a subtitle ("" for none), the check state and whether the
 * element already has coordinates.
 */
public class ChoiceItem {

    private String title;
    private String subtitle;
    private boolean selected;
    private boolean mappable;

    /**
     * Subtitle may be null; ElementChoiceAdapter treats null like "" and hides the subtitle view.
     */
    public ChoiceItem(String title, String subtitle, boolean selected, boolean mappable) {
        this.title = title;
        this.subtitle = subtitle;
        this.selected = selected;
        this.mappable = mappable;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the same title as getTitle, so code that asks for a label shows the title.
     */
    public String getLabel() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isMappable() {
        return mappable;
    }
}
