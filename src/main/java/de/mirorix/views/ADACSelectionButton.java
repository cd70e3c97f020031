/*
 * Icon button that cycles through the children of a NavigationItem on each click, showing the
 * selected child's icon and title and notifying registered listeners. The selection starts at -1,
 * so the first selectNext lands on index 0. setNavigationMenu makes that first selection and shows
 * an arrow indicator when the menu has more than one item. A null menu, or one with fewer than two
 * items, leaves selection unchanged.
 */
package de.mirorix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.images.ColoredIcon;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ADACSelectionButton extends ADACIconButton {
	public interface ADACSelectionButtonListener {
		public void onSelected(int position, NavigationItem item);
	}

	private List<ADACSelectionButtonListener> mListeners;
	private NavigationItem mNavigationMenu;
    private int mCurrentSelection;
	private ImageView mImageViewSelectIndicator;

	public ADACSelectionButton(Context context) {
		this(context, null);
	}
	
	public ADACSelectionButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ADACSelectionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        Log.e(getClass(), "s constructor: " + (mImageView != null));

		mListeners = new ArrayList<>();
        // -1 means nothing is selected yet.
        mCurrentSelection = -1;

		mImageViewSelectIndicator = new ImageView(context);
		mImageViewSelectIndicator.setVisibility(View.GONE);
		mImageViewSelectIndicator.setImageDrawable(
                new ColoredIcon(R.drawable.iconnav_btn_pfeile_links_rechts));
		mImageViewSelectIndicator.setScaleType(ImageView.ScaleType.CENTER_CROP);

		// Added with default layout params after the icon, so it is drawn on top of it.
		addView(mImageViewSelectIndicator);
		
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectNext();
			}
		});
	}
	
	public void addSelectionListener(ADACSelectionButtonListener listener) {
		// Duplicates are skipped, so a listener is notified once per selection.
		if ( ! mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}
	
	public void removeSelectionListener(ADACSelectionButtonListener listener) {
		mListeners.remove(listener);
	}
	
	public void setNavigationMenu(NavigationItem menu) {
		mNavigationMenu = menu;
		if (mNavigationMenu != null && mNavigationMenu.size() > 1) {
			mImageViewSelectIndicator.setVisibility(View.VISIBLE);
			selectNext();
		}
	}

	public void selectNext() {
		if (mNavigationMenu != null && mNavigationMenu.size() > 1) {
			++mCurrentSelection;
			// Wraps around: with 3 items and selection 2, 3 % 3 gives 0.
			mCurrentSelection %= mNavigationMenu.size();
	
			setSelectedItemIndex(mCurrentSelection);
		}
	}

	public void setSelectedItemIndex(int index) {
		// Out-of-range indexes and single-item menus are ignored, and no listener is called.
		// Reselecting the current index still notifies.
		if (mNavigationMenu != null && mNavigationMenu.size() > 1 && index >= 0 && index < mNavigationMenu.size()) {
            mCurrentSelection = index;

			final NavigationItem selected = mNavigationMenu.getNavigationItem(mCurrentSelection);

			mImageView.setImageDrawable(selected.getIcon());
			mTextView.setText(selected.getTitle());

            for (ADACSelectionButtonListener listener : mListeners) {
                if (listener != null) {
                    listener.onSelected(mCurrentSelection, selected);
                }
            }
		}
	}

    public NavigationItem getSelectedItem() {
        // Returns null until a first selection is made.
        if (mNavigationMenu != null && mCurrentSelection >= 0 && mCurrentSelection < mNavigationMenu.size()) {
            return mNavigationMenu.getNavigationItem(mCurrentSelection);
        }
        
        return null;
    }

    public int getSelectedItemIndex() {
        // With a menu but no selection yet, the stored -1 is returned as is; an index beyond a
        // shorter menu gives -1.
        if (mNavigationMenu != null && mCurrentSelection < mNavigationMenu.size()) {
            return mCurrentSelection;
        }

        return -1;
    }
}
