/*
 * A dialog for browsing folders on device storage and picking one. It opens at the directory given
 * in the arguments or saved state if that directory is readable and writable, and at external
 * storage otherwise. navigateToDirectory lists only subdirectories, sorted by name, into the list
 * that backs the adapter, then moves a FileObserver onto the new folder. When entries are created,
 * deleted or moved, the observer reruns the navigation on the UI thread. The buttons go to the
 * parent folder, create a subfolder through TitleInputDialog, or pass the chosen path to the
 * listener and dismiss the dialog.
 */
package de.mirorix.saveoffline;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.utils.Log;
import de.mirorix.views.TitleInputDialog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

public class DirPickerDialogFragment extends DialogFragment implements View.OnClickListener {
	
	/**
	 * Initial directory path
	 */
	private static final String ARG_INITIAL_DIRECTORY = "INITIAL_DIRECTORY";
	
	// Views
	private ListView mListView;
	private ImageButton mBtnCreateFolder;
	private ImageButton mBtnParent;
	private Button mBtnSelect;
	private Button mBtnCancel;
	private TextView mTextViewSelectedDir;
	
	private ArrayAdapter<String> mListAdapter;
	/**
	 * Backs mListAdapter and is cleared and refilled in place, so the adapter sees changes through
	 * notifyDataSetChanged, and a list position maps straight to a child folder name.
	 */
	private ArrayList<String> mChildFilenames;
	
	/**
	 * Initial directory path
	 */
	private String mInitialDirectory;
	/**
	 * Null until the first successful listing, and replaced only when a directory can be listed.
	 */
	private File mSelectedDir;
	
	private DirPickerDialogFragmentListener mListener;
	
	/**
	 * Watches only the current directory and is replaced on each successful navigation.
	 */
	private FileObserver mFileObserver;
	
	public static interface DirPickerDialogFragmentListener {
		public void onDirectorySelected(String absoluteDirectoryPath);
	}
	
	public DirPickerDialogFragment() {}
	
	/**
	 * Puts the path in the arguments rather than a field, so the system can rebuild the fragment
	 * with the empty constructor and still find the path.
	 */
	public static DirPickerDialogFragment newInstance(final String initialDirectoryPath) {
		final DirPickerDialogFragment frag = new DirPickerDialogFragment();
		
		Bundle args = new Bundle();
		args.putString(ARG_INITIAL_DIRECTORY, initialDirectoryPath);
		frag.setArguments(args);
		
		return frag;
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// After recreation, this makes the dialog reopen at the folder the user had reached
		// instead of the original start path.
		if (mSelectedDir != null) {
			outState.putString(ARG_INITIAL_DIRECTORY, mSelectedDir.getAbsolutePath());
		}
	}
	
	public void setDirPickerDialogFragmentListener(DirPickerDialogFragmentListener listener) {
		mListener = listener;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Saved state is checked first, so a restored dialog ignores the original argument.
		if (savedInstanceState != null) {
			mInitialDirectory = savedInstanceState.getString(ARG_INITIAL_DIRECTORY);
		} 
		else if (getArguments() != null) {
			mInitialDirectory = getArguments().getString(ARG_INITIAL_DIRECTORY);
		}
		
		// Theme 0 keeps the default dialog theme and only drops the title bar.
		setStyle(STYLE_NO_TITLE, 0); // ohne Default Titel
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.directory_chooser, container, false);

		// Find views
		mBtnSelect = (Button) rootView.findViewById(R.id.btnConfirm);
		mBtnCancel = (Button) rootView.findViewById(R.id.btnCancel);
		mBtnParent = (ImageButton) rootView.findViewById(R.id.btnNavUp);
		mBtnCreateFolder = (ImageButton) rootView.findViewById(R.id.btnCreateFolder);

		mBtnSelect.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		mBtnParent.setOnClickListener(this);
		mBtnCreateFolder.setOnClickListener(this);

		mTextViewSelectedDir = (TextView) rootView.findViewById(R.id.txtvSelectedFolder);

		mListView = (ListView) rootView.findViewById(R.id.directoryList);
		// Register ListView listeners
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> view, final View item, final int position, final long id) {
				// Ignores taps that arrive before the first listing has set a directory.
				if (mSelectedDir == null || mChildFilenames == null) {
					return;
				}
				if (position >= 0 && position < mChildFilenames.size()) {
					navigateToDirectory(new File(mSelectedDir, mChildFilenames.get(position)));
				}
			}
		});
		// Must be created before navigateToDirectory below, which clears and fills this list.
		mChildFilenames = new ArrayList<String>();
		mListAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mChildFilenames);
		mListView.setAdapter(mListAdapter);
		
		// Falls back to external storage when the start path is null or fails isValidFile, for
		// example a folder that is readable but not writable.
		File initDir = Environment.getExternalStorageDirectory();
		if (mInitialDirectory != null && isValidFile(new File(mInitialDirectory))) {
			initDir = new File(mInitialDirectory);
		}
		navigateToDirectory(initDir);
		return rootView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (mFileObserver != null) {
			mFileObserver.stopWatching();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mFileObserver != null) {
			mFileObserver.startWatching();
		}
	}
	
	/**
	 * Does nothing for a null, missing or non-directory target. If listFiles returns null, the
	 * previous listing, selection and observer stay in place.
	 */
	private void navigateToDirectory(final File newDir) {
		if (newDir != null && newDir.exists() && newDir.isDirectory()) {
			File[] children = newDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(final File item) {
					return item.isDirectory();
				}
			});
			
			if (children != null) {
				mChildFilenames.clear(); // Clear filenames from last directory
				for (int i = 0; i < children.length; i++) {
					mChildFilenames.add(children[i].getName());
				}
				
				// Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
				Collections.sort(mChildFilenames);
				mSelectedDir = newDir;
				mListAdapter.notifyDataSetChanged();

				// Stops the old observer before replacing it, so only one directory is watched at
				// a time.
				if (mFileObserver != null) {
					mFileObserver.stopWatching();
				}
				mFileObserver = createFileObserver(newDir.getAbsolutePath());
				mFileObserver.startWatching();
			} 
			else {
				Log.d(this.getClass(), "Could not change folder: contents of dir were null");
			}
			
			// Update UI
			refreshUI();
		}
	}
	
	private void refreshUI() {
		if (mSelectedDir != null) {
			// Update views
			mTextViewSelectedDir.setText(mSelectedDir.getAbsolutePath());
			// Selecting and creating a folder are allowed only where isValidFile holds. An alpha
			// of 75 instead of 255 dims the icons of disabled buttons, and the parent button is
			// disabled at the root, where getParentFile is null.
			mBtnSelect.setEnabled(isValidFile(mSelectedDir));
			
			mBtnCreateFolder.getDrawable().setAlpha(mBtnSelect.isEnabled() ? 255 : 75);
			mBtnCreateFolder.setEnabled(mBtnSelect.isEnabled());
			mBtnParent.getDrawable().setAlpha(mSelectedDir.getParentFile() == null ? 75 : 255);
			mBtnParent.setEnabled((mSelectedDir.getParentFile() != null));
		}
	}
	
	/**
	 * FileObserver calls onEvent on its own background thread, so the refresh is posted to the UI
	 * thread because it touches the adapter and views. Events that arrive after the fragment has
	 * lost its activity are dropped.
	 */
	private FileObserver createFileObserver(final String path) {
		return new FileObserver(path, FileObserver.CREATE | FileObserver.DELETE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO) {
			@Override
			public void onEvent(final int event, final String file) {
				// Post to UI thread
				final Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mSelectedDir != null) {
								// Refresh folder
								navigateToDirectory(mSelectedDir);
							}
						}
					});
				}
			}
		};
	}
	
	/**
	 * Returns a string resource id for the toast. A new folder created in a writable directory
	 * gives "created", an existing name gives "exists", and an unwritable directory gives "no
	 * permission". A null directory or a failed mkdir keeps the "could not create" default.
	 */
	private int createNewFolder(final String newFolder) {
		int resId = R.string.Ordner_konnte_nicht_erstellt_werden_;
		if (mSelectedDir != null && mSelectedDir.canWrite()) {
			File newDir = new File(mSelectedDir, newFolder);
			
			if (!newDir.exists()) {
				boolean result = newDir.mkdir();
				if (result) {
					resId = R.string.Ordner_wurde_erstellt;
				}
			} 
			else {
				resId = R.string.Dieser_Ordner_existiert_bereits_;
			}
		}
		else if (mSelectedDir != null && !mSelectedDir.canWrite()) {
			resId = R.string.Keine_Berechtigung_um_in_diesem_Ordner_zu_schreiben_;
		}
		return resId;
	}

	private boolean isValidFile(final File file) {
		return (file != null && file.isDirectory() && file.canRead() && file.canWrite());
	}

	@Override
	public void onClick(final View view) {
		// Select still dismisses the dialog when the listener is missing or the folder is invalid.
		// The listener is called only for a folder that passes isValidFile.
		if (view == mBtnSelect) {
			if (mListener != null && isValidFile(mSelectedDir)) {
				mListener.onDirectorySelected(mSelectedDir.getAbsolutePath());
			}
			dismiss();
		}
		if (view == mBtnCancel) {
			dismiss();
		}
		else if (view == mBtnParent && mSelectedDir != null && mSelectedDir.getParentFile() != null) {
			navigateToDirectory(mSelectedDir.getParentFile());
		}
		else if (view == mBtnCreateFolder) {
			showNewFolderDialog();
		}
	}
	
	private void showNewFolderDialog() {
		final TitleInputDialog.ITitleInputListener dialogListener = new TitleInputDialog.ITitleInputListener() {
			@Override
			public void onTitleEntered(String title) {
				// createNewFolder returns a resource id, which makeText resolves to the message.
				Toast.makeText(getActivity(), createNewFolder(title), Toast.LENGTH_SHORT).show();
			}
		};

		TitleInputDialog.create(getActivity(), dialogListener).setTitleAcceptor(new TitleInputDialog.ITitleInputAcceptor() {
			@Override
			public boolean acceptTitle(String title) {
				// Rejects names that already exist in the current folder, so the input dialog
				// shows the "already exists" message and never calls onTitleEntered for them.
				return !new File(mSelectedDir, title).exists();
			}
		}).setCaption(R.string.Ordner_erstellen).setConfirmCaption(R.string.Erstellen).setNotAcceptedMessage(R.string.Dieser_Ordner_existiert_bereits_).show();
	}
}
