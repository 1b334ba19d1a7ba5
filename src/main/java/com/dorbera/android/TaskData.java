package com.dorbera.android;

/**
 * The output of one finished task, shown as a result page.
 */
public class TaskData {
    public final String title;
    public final String text;
    public final String summary;
    public final String tag;

    public TaskData(String title, String text, String summary, String tag) {
        this.title = title;
        this.text = text;
        this.summary = summary;
        this.tag = tag;
    }
}
