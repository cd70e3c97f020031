package de.mirorix.framework;

/**
 * Something that can show an indeterminate progress bar (an activity's title bar spinner), driven
 * by {@link LoadWithProgressTask}.
 */
public interface ProgressBarHolder {

    void showIndeterminateProgressBar(boolean visible);
}
