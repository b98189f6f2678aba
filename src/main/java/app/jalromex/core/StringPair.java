package app.jalromex.core;

/**
 * Small class holding a pair of strings.
 * 
 */
public final class StringPair {
	
    public final String first;
    public final String second;

    /**
     * Both values may be null; nothing is checked.
     */
    public StringPair(String a, String b) {
        this.first = a;
        this.second = b;
    }

}
