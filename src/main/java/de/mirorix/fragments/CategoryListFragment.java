/*
 * Shows one level of a category chooser as a plain text list built from the argument lists of ids
 * and names, and passes a tapped row's id and name to the hosting activity. The listener is bound
 * in onAttach, the lists are read in onCreate, and the title and adapter are set in
 * onActivityCreated, so rows exist only once all three have run. Ids and names are paired by
 * position in their lists.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * One level of the category chooser: lists the child categories given in the arguments
 * ("categoryIds", "categoryNames"; "header" is the screen title). A tap is passed to the hosting
 * activity, which must implement {@link ICategoryChooserListener}.
 */
public class CategoryListFragment extends ListFragment {

    /**
     * The host of the category lists.
     */
    public interface ICategoryChooserListener {
        public void onSelectCategoryRequest(String categoryId, String categoryName);
    }

    private ArrayList<String> mCategoryIds;
    private ArrayList<String> mCategoryNames;
    private ICategoryChooserListener mListener;

    public CategoryListFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The failed cast is rethrown with the activity's name in the message, so a host
            // without the interface fails as soon as it attaches rather than on the first tap.
            mListener = (ICategoryChooserListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ICategoryChooserListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mCategoryIds = args != null ? args.getStringArrayList("categoryIds") : null;
        mCategoryNames = args != null ? args.getStringArrayList("categoryNames") : null;
        if (mCategoryIds == null) {
            mCategoryIds = new ArrayList<String>();
        }
        if (mCategoryNames == null) {
            // Without names the ids themselves become the row labels, e.g. ids "12" and "34" show
            // as rows "12" and "34".
            mCategoryNames = new ArrayList<String>(mCategoryIds);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String header = getArguments() != null ? getArguments().getString("header") : null;
        // getActionBar returns null on activities without an action bar; the title is then left as
        // it is.
        if (header != null && getActivity().getActionBar() != null) {
            getActivity().getActionBar().setTitle(header);
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                mCategoryNames));
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Rows come from the names list, so this bounds check keeps a names list longer than the
        // ids list from indexing past the ids.
        if (mListener != null && position < mCategoryIds.size()) {
            // A missing name is passed on as null rather than failing.
            String name = position < mCategoryNames.size() ? mCategoryNames.get(position) : null;
            mListener.onSelectCategoryRequest(mCategoryIds.get(position), name);
        }
    }
}
