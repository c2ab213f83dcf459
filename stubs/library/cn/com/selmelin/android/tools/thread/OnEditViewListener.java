// Stands in for the maker's library interface OnEditViewListener.
package cn.com.selmelin.android.tools.thread;

/** Called (on the UI thread, by the worker's own code) to show a worker's result. */
public interface OnEditViewListener<T> {
    void editView(InterruptThread thread, T data);
}
