/*
 * Composite row that inflates a layout with a title, a selection caption and a square button slot,
 * then fills the slot with one of three button kinds chosen by an XML attribute. The slot and the
 * button both use the grid item size from ADACUtils. For a selection button, the view registers
 * itself as a listener, so each selection rewrites the caption with the item's title, and clicks
 * anywhere on the row are forwarded to the button. The selection methods act only when the button
 * is an ADACSelectionButton; otherwise they do nothing or return -1 or null. setPressed copies the
 * pressed state to the texts and the button.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.iconnav.ADACUtils;
import de.mirorix.navigation.NavigationItem;

public class ADACSelectionView extends FrameLayout implements ADACSelectionButton.ADACSelectionButtonListener {
	private TextView mTextViewTitle;
	private TextView mTextViewSelection;
	private ADACTextButton mButton;

	public ADACSelectionView(Context context) {
		this(context, null);
	}

	public ADACSelectionView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ADACSelectionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        View view = LayoutInflater.from(context).inflate(R.layout.adac_selection_view, this, true);

        mTextViewTitle = (TextView) view.findViewById(R.id.adac_selection_view_textview_title);
        mTextViewSelection = (TextView) view.findViewById(R.id.adac_selection_view_textview_selection);
        FrameLayout btnContainer = (FrameLayout) view.findViewById(R.id.adac_selection_view_btn);

		int size = ADACUtils.getGridItemSize(context);
		
		btnContainer.getLayoutParams().width = size;
		btnContainer.getLayoutParams().height = size;

		final TypedArray aCommon = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Common, 0, 0);
		final TypedArray aAdac = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AdacView, 0, 0);
		
		try {
			// Common index 0 is the title; a missing title hides the text view.
			String title = aCommon.getString(0);
			if (title != null) {
				mTextViewTitle.setText(title);
			} else {
				mTextViewTitle.setVisibility(View.GONE);
			}

			// AdacView index 0 holds the initial caption; without it the caption stays hidden
			// until setSelectionText or a selection shows it.
			String selectionText = aAdac.getString(0);
			if (selectionText != null) {
				mTextViewSelection.setText(selectionText);
			} else {
				mTextViewSelection.setVisibility(View.GONE);
			}

			Drawable image = aCommon.getDrawable(6);
			// view type: 1 = icon button, 2 = selection button, otherwise text button
			int type = aAdac.getInteger(1, 0);
			
			switch (type) {
			case 1 :
				mButton = new ADACIconButton(context);
				// A non-clickable button does not consume touches, which leaves them to this view
				// or its parents.
				mButton.setClickable(false);
				
				if (image != null) {
					((ADACIconButton) mButton).setImageDrawable(image);
				}
				break;
			case 2 :
				// Stays clickable, so its own click listener advances the selection.
				mButton = new ADACSelectionButton(context);
				if (image != null) {
					((ADACSelectionButton) mButton).setImageDrawable(image);
				}
	
				ADACSelectionButton btn = ((ADACSelectionButton) mButton);
	
				btn.addSelectionListener(this);
				
				// Forwards a click on the whole row to the button, which calls selectNext.
				setOnClickListener(new OnClickListener() {
					@Override
                    public void onClick(View v) {
						mButton.performClick();
					}
				});
				break;
			default :
				mButton = new ADACTextButton(context);
				mButton.setClickable(false);
				break;
			}
		} finally {
			aCommon.recycle();
			aAdac.recycle();

			// Added in the finally block, after recycling, with size-by-size params matching the
			// container.
			btnContainer.addView(mButton,
					new FrameLayout.LayoutParams(size, size));
		}
	}
	
	public void setNavigationMenu(NavigationItem menu) {
		// Other button kinds ignore the menu.
		if (mButton instanceof ADACSelectionButton) {
			((ADACSelectionButton) mButton).setNavigationMenu(menu);
		}
	}

    public void setSelectedItemIndex(int index) {
        if (mButton instanceof ADACSelectionButton) {
            ((ADACSelectionButton) mButton).setSelectedItemIndex(index);
        }
    }

    public int getSelectedItemIndex() {
        if (mButton instanceof ADACSelectionButton) {
            return ((ADACSelectionButton) mButton).getSelectedItemIndex();
        }

        return -1;
    }

	public void addSelectionListener(ADACSelectionButton.ADACSelectionButtonListener listener) {
		if (mButton instanceof ADACSelectionButton) {
			((ADACSelectionButton) mButton).addSelectionListener(listener);
		}
	}
	
	public void removeSelectionListener(ADACSelectionButton.ADACSelectionButtonListener listener) {
		if (mButton instanceof ADACSelectionButton) {
			((ADACSelectionButton) mButton).removeSelectionListener(listener);
		}
	}

	@Override
	public void setPressed(boolean pressed) {
		// The children do not share the pressed state on their own, so it is set on each one to
		// keep their pressed colors in step.
		super.setPressed(pressed);
		
		mTextViewSelection.setPressed(pressed);
		mTextViewTitle.setPressed(pressed);
		mButton.setPressed(pressed);
	}
	
	public void setButtonText(String text) {
		// Works for all three kinds, since each extends ADACTextButton.
		mButton.setText(text);
	}
	
	public void setTitleText(String text) {
		// Unlike the constructor, a non-null text here also makes a hidden title visible again.
		if (text != null) {
			mTextViewTitle.setText(text);
			mTextViewTitle.setVisibility(View.VISIBLE);
		} else {
			mTextViewTitle.setVisibility(View.GONE);
		}
	}
	
	public void setSelectionText(String text) {
		if (text != null) {
			mTextViewSelection.setText(text);
			mTextViewSelection.setVisibility(View.VISIBLE);
		} else {
			mTextViewSelection.setVisibility(View.GONE);
		}
	}
	
	public ImageView getIconImageView() {
		// Icon and selection buttons return their image view (the selection button extends the
		// icon button); a text button gives null.
		if (mButton instanceof ADACIconButton) {
			return ((ADACIconButton) mButton).getIconImageView();
		} else {
			return null;
		}
	}

	@Override
    public void onSelected(int position, NavigationItem selectedItem) {
		// Keeps the caption in step with the current item's title.
		setSelectionText(selectedItem.getTitle());
    }
}
