/*
 * Mutable width and height pair; the getters return the public fields.
 */
package app.jalromex.core;

public final class ContainerSize {
    public int width;

    public int height;

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }
}
