package de.syritia.blaetterkatalog.android.bkapp.app.model;

/**
 * Told of a background task's start, progress and result.
 */
public interface ITaskExecutor {

    void onTaskStart(String... pParams);

    void onTaskProgress(Integer pProgress);

    void onTaskFinish(Boolean pSuccess);
}
