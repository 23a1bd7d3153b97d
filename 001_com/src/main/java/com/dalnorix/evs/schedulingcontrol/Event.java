/*
 * Describes a scheduling event as a category plus optional data. Each factory method refills and
 * returns the same static instance, and progress data reuses one static ProgressData, so values
 * read from an earlier result change after the next factory call.
 */
package com.dalnorix.evs.schedulingcontrol;

public class Event {
    private static final Event temp = new Event();

    /**
     * toString gives "category:" plus the number, for example "category:1" for PROGRESS.
     */
    public enum Category {
        PROGRESS(1),
        BEFORE_FINISH(2);

        private final int value;

        Category(int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return "category:" + value;
        }
    }

    public static class ProgressData {
        private long progress;
        private ProgressData() {}
        private ProgressData setProgress(long progress) {
            this.progress = progress;
            return this;
        }

        public long getProgress() {
            return progress;
        }

        @Override
        public String toString() {
            return "process: " + progress;
        }

        /**
         * The single ProgressData shared by every progress event.
         */
        private static ProgressData instance = new ProgressData();
    }

    private Category category;
    private Object data;

    private Event() {}

    public Category getCategory() {
        return category;
    }

    public Object getData() {
        return data;
    }

    private void setCategory(Category category) {
        this.category = category;
    }

    private void setData(Object data) {
        this.data = data;
    }

    public static Event createProgressEvent(long progress) {
        temp.setCategory(Category.PROGRESS);
        temp.setData(ProgressData.instance.setProgress(progress));
        return temp;
    }

    public static Event createBeforeFinishEvent(long progress) {
        // The data is set to null so the ProgressData from an earlier progress event is not
        // carried over.
        temp.setCategory(Category.BEFORE_FINISH);
        temp.setData(null);
        return temp;
    }

    @Override
    public String toString() {
        // For example, "category:1 process: 500" for a progress event at 500.
        return category + " " + data;
    }
}
