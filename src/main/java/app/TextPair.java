/*
 * Mutable holder for two strings; both fields stay null until assigned.
 */
package app;

public final class TextPair {
    public String first;
    public String second;
}
