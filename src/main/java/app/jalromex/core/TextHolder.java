package app.jalromex.core;

/**
 * Holds a text value.
 */
public final class TextHolder {
    /**
     * Set once at construction; null is stored as given.
     */
    public final String text;

    public TextHolder(String text) {
        this.text = text;
    }
}
