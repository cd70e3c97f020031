package de.mirorix.api;

import de.mirorix.objects.Category;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.views.ConditionFilterView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One progress message of the {@link ElementLoaderTask}: built by a static factory in the
 * background and handled on the UI thread by its {@link ActionType}.
 */
public class UpdateAction {

    /**
     * What the message asks the UI thread to do.
     */
    public enum ActionType {
        ADD_ALL, ADD_PUBLISHED_OR_OWN, CLEAR, CATEGORIES_LOADED, ON_TASK_UPDATED, FILTER, LOAD_CATEGORY_ICON
    }

    private final ActionType mActionType;
    private ArrayList<TourOrPoi> mElements;
    private List<Category> mCategories;
    private ConditionFilterView.TimeFilterValue mFilter;

    private UpdateAction(ActionType actionType) {
        mActionType = actionType;
    }

    /**
     * Adds all elements to the container. The elements are copied, so the caller may reuse its
     * collection.
     */
    public static UpdateAction addAll(Collection<? extends TourOrPoi> elements) {
        UpdateAction action = new UpdateAction(ActionType.ADD_ALL);
        action.mElements = copy(elements);
        return action;
    }

    /**
     * Adds the published elements and the user's own ones to the container. The elements are
     * copied.
     */
    public static UpdateAction addPublishedOrOwn(Collection<? extends TourOrPoi> elements) {
        UpdateAction action = new UpdateAction(ActionType.ADD_PUBLISHED_OR_OWN);
        action.mElements = copy(elements);
        return action;
    }

    public static UpdateAction categoriesLoaded(List<Category> categories) {
        UpdateAction action = new UpdateAction(ActionType.CATEGORIES_LOADED);
        action.mCategories = categories != null ? new ArrayList<Category>(categories) : new ArrayList<Category>();
        return action;
    }

    public static UpdateAction clearElements() {
        return new UpdateAction(ActionType.CLEAR);
    }

    /**
     * Sets the time filter of the container; null removes it.
     */
    public static UpdateAction filterElements(ConditionFilterView.TimeFilterValue filter) {
        UpdateAction action = new UpdateAction(ActionType.FILTER);
        action.mFilter = filter;
        return action;
    }

    public static UpdateAction loadCategoryIcon() {
        return new UpdateAction(ActionType.LOAD_CATEGORY_ICON);
    }

    public static UpdateAction onTaskUpdated() {
        return new UpdateAction(ActionType.ON_TASK_UPDATED);
    }

    public ActionType getActionType() {
        return mActionType;
    }

    /**
     * The elements of ADD_ALL and ADD_PUBLISHED_OR_OWN; empty for the other types.
     */
    public ArrayList<TourOrPoi> getElements() {
        return mElements != null ? mElements : new ArrayList<TourOrPoi>();
    }

    /**
     * The categories of CATEGORIES_LOADED; empty for the other types.
     */
    public List<Category> getCategories() {
        return mCategories != null ? mCategories : new ArrayList<Category>();
    }

    public ConditionFilterView.TimeFilterValue getFilter() {
        return mFilter;
    }

    private static ArrayList<TourOrPoi> copy(Collection<? extends TourOrPoi> elements) {
        ArrayList<TourOrPoi> result = new ArrayList<TourOrPoi>();
        if (elements != null) {
            result.addAll(elements);
        }
        return result;
    }
}
