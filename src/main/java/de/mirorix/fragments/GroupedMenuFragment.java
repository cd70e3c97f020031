/*
 * Builds a menu screen from the MenuTree parcelable under "menutree" in the arguments, adding rows
 * to one LinearLayout in depth-first order. A node with visible children becomes a section
 * separator followed by its subtree, and a visible leaf becomes a button. Tapping a button toggles
 * checkable items, returns the node to the caller as the activity result and finishes the
 * activity.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MyApplication;
import de.mirorix.bundles.MenuTree;
import de.mirorix.utils.DimensionUtils;
import de.mirorix.views.ListButton;
import de.mirorix.views.Separator;

public class GroupedMenuFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_grouped_menu, container, false);
		
		LinearLayout layout = (LinearLayout)result.findViewById(R.id.grouped_menu_linear_layout);
		
		if(getArguments() != null){
			if(getArguments().containsKey("menutree")){
				MenuTree menu = getArguments().getParcelable("menutree");
				// The root itself gets no separator; rows start with its children.
				if(menu != null && menu.hasVisibleChildren()){
					// One params object, full width and content height, is shared by every row
					// added.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
					
					for(int i = 0; i < menu.getChildrenCount(); i++){
						createMenuTree(menu.getChild(i), layout, params);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * A node with children but none visible, or an invisible leaf, adds nothing. Example: A with a
	 * visible leaf B and a hidden leaf C yields separator A, then button B.
	 */
	private void createMenuTree(MenuTree root, LinearLayout layout, LinearLayout.LayoutParams params){
		if(root != null){
			if(root.hasVisibleChildren()){
				layout.addView(createSeparator(root, params));
				
				for(int i = 0; i < root.getChildrenCount(); i++){
					createMenuTree(root.getChild(i), layout, params);
				}
			}
			else if(root.isVisible() && !root.hasChildren()){
				layout.addView(createButton(root, params));
			}
		}
	}
	
	private Separator createSeparator(MenuTree item, LinearLayout.LayoutParams params) {
		Separator result = new Separator(getActivity());
		result.setLayoutParams(params);
		result.setText(item.getName());
		// 25dp of top padding sets each group apart from the rows above it.
		result.setPadding(0, DimensionUtils.dpToPx(getActivity(), 25), 0, 0);
		
		return result;
	}
	
	private ListButton createButton(MenuTree item, LinearLayout.LayoutParams params) {
		ListButton result = new ListButton(getActivity());
		result.setLayoutParams(params);
		result.setText(item.getName());
		result.setDividerColor(MyApplication.getAppResources().getDrawable(R.color.light_gray));
		result.setSelector(MyApplication.getAppResources().getDrawable(R.color.holo_selection));
		
		if (item.isCheckable()) {
			// Only checkable items show a check state.
			result.setChecked(item.isChecked());
		}
		
		result.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(item.isCheckable()){
					// Toggled before the result is built, so the returned item carries the new
					// state.
					item.setChecked(!item.isChecked());
					result.setChecked(item.isChecked());
					result.invalidate();
				}
				
				Intent data = new Intent();
				data.putExtra("menutree", item);
				// The tapped item goes back to the starting activity with RESULT_OK under the same
				// "menutree" key.
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			}
		});
		
		return result;
	}
}
