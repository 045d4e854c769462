/*
 * A BaseListener implementation that adds no members of its own.
 */
package app;

public final class EmptyListener implements BaseListener {

}
