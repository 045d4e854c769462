/*
 * Holds a name, two flags and four ints as plain public fields with no behavior.
 */
package app;

public final class ViewState {
    public boolean contiguous;
    public boolean directory;
    public String name;
    public int parent;
    public int firstBlock;
    public int size;
}
