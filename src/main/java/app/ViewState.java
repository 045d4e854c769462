package app;

/**
 * A mutable holder whose fields start as false, null and 0.
 */
public final class ViewState {
    public boolean visible;
    public boolean enabled;
    public String label;
    public int limit;
    public int count;
    public int index;
}
