/*
 * Mutable holder for one form entry: display strings, option choices, a name and value, enabled
 * and visible flags, an integer state and an optional bound TextView.
 */
package app.jalromex.core;

import android.widget.TextView;

public final class MessageDraft {
    public String title;
    public String subtitle;
    public String caption;
    public String footer;
    public String[] options;

    public String firstName = "";
    public String value = "";
    public boolean enabled = true;
    public boolean visible = true;
    /**
     * Stays -1 until setState is called.
     */
    public int state = -1;

    public TextView titleView;

    public void setValue(String value) {
        this.value = value;
    }

    public void setName(String firstName) {
        this.firstName = firstName;
    }

    public void disable() {
        this.visible = false;
    }

    public void setState(int state) {
        this.state = state;
    }
}
