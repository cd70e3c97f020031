/*
 * Base for activities whose list elements are filled into one DetailListObjectContainer by
 * ElementLoaderTask runs. Subclasses call initElementLoader with a load bundle and callbacks, then
 * loadElements or loadElementsForceRefresh. Each load builds a new task: the first from the
 * activity's state, later ones copied from the previous task. updateElements runs a category
 * update on the current task, passes each event to the caller, and reloads when it ends; onDestroy
 * cancels any task.
 */
package de.mirorix.activities;

import android.os.Bundle;

import de.mirorix.api.ElementLoaderTask;
import de.mirorix.api.OAApiV1;
import de.mirorix.bundles.LoadBundle;
import de.mirorix.objects.DetailListObjectContainer;
import de.mirorix.objects.TourOrPoi;

import java.util.Set;

/**
 * <p>
 * Base activity for detail lists whose elements are loaded by an ElementLoaderTask
 * </p>
 */
public abstract class DetailListActivity extends ActionBarFragmentActivity {
    private DetailListObjectContainer mObjectContainer;
    private ElementLoaderTask mElementLoaderTask;

    private LoadBundle mLoadBundle;
    private ElementLoaderTask.ElementLoaderActivityCallbacks mCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, 5);

        // One container per activity, handed to every loader task.
        mObjectContainer = new DetailListObjectContainer();
    }

    @Override
    public void onDestroy() {
        // Null when no load was ever started.
        if (mElementLoaderTask != null) {
            mElementLoaderTask.cancel(true);
        }
        super.onDestroy();
    }

    public DetailListObjectContainer getObjectContainer() {
        return mObjectContainer;
    }

    /**
     * Requires a load to have started, since the update runs on the current task; the progress
     * indicator is switched on first.
     */
    public void updateElements(final OAApiV1.UpdateListener listener) {
        setProgressBarIndeterminateVisibility(true);
        mElementLoaderTask.startCategoryUpdate(new OAApiV1.UpdateListener() {
            @Override
            public void onUpdateStarted(String[] categoryIds) {
                listener.onUpdateStarted(categoryIds);
            }

            @Override
            public void onUpdateFinished(String[] categoryIds) {
                listener.onUpdateFinished(categoryIds);

                // The finished task is cancelled and replaced by a copy of itself, which loads the
                // list again.
                mElementLoaderTask.cancel(false); // Task is done
                mElementLoaderTask = new ElementLoaderTask(mElementLoaderTask);
                mElementLoaderTask.loadElements(true, false);
            }

            @Override
            public void onCategoryUpdateDone(String categoryId, Set<TourOrPoi> updateElements) {
                listener.onCategoryUpdateDone(categoryId, updateElements);
            }

            @Override
            public void onNoCategoryUpdateNeeded(String categoryId) {
                listener.onNoCategoryUpdateNeeded(categoryId);
            }

            @Override
            public void onCategoryUpdateFailed(String categoryId) {
                listener.onCategoryUpdateFailed(categoryId);
            }
        });
    }

    protected LoadBundle getLoadBundle() {
        // Before the first load this is the bundle given to initElementLoader; afterwards the
        // current task's bundle.
        return mElementLoaderTask != null ? mElementLoaderTask.getLoadBundle() : mLoadBundle;
    }

    /**
     * Must come before the first load, since the first task is built from these values.
     */
    protected void initElementLoader(LoadBundle loadBundle, ElementLoaderTask.ElementLoaderActivityCallbacks callbacks) {
        mLoadBundle = loadBundle;
        mCallbacks = callbacks;
    }

    protected void loadElements() {
        loadElements(false);
    }

    protected void loadElementsForceRefresh() {
        loadElements(true);
    }

    /**
     * Requires a task to exist, i.e. a load already started.
     */
    protected void cancelElementLoading() {
        mElementLoaderTask.cancel(false);
    }

    /**
     * The first call builds a task from the activity's callbacks, container and bundle; later
     * calls copy the previous task and start it again.
     */
    private void loadElements(boolean forceRefresh) {
        if (mElementLoaderTask == null) {
            mElementLoaderTask = new ElementLoaderTask(this, mCallbacks, getObjectContainer(), mLoadBundle);
        } else {
            mElementLoaderTask = new ElementLoaderTask(mElementLoaderTask);
        }

        mElementLoaderTask.loadElements(forceRefresh);
    }
}
