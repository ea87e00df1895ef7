/*
 * Contract for a progress reporter: maximum, current position, status text and cancellation flag.
 */
package org.util;

public interface IProgressMonitor {
    void setMaximum(int max);
    void setSelection(int selection);
    int getSelection();
    void setText(String text);
    void cancel();
    boolean isCanceled();
}
