/*
 * Shows a full-screen dialog for browsing storage and choosing a file or, in directory mode, a
 * folder, then reports the choice to a listener. Builder-style setters set the mode, title and
 * suffix filter before showDialog builds the dialog. loadFileList refreshes the shared listing
 * state (mCurrentPath, mFileList, mDirectoryCount) and moves the storage spinner to the matching
 * root. Both adapters and all click handlers read that state, and each reload is followed by
 * notifyDataSetChanged. Tapping a folder or '..' navigates; tapping a file or the select button
 * dismisses the dialog and fires the listener.
 */
package com.pelvetor.recorder.utility;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvetor.recorder.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressLint("DefaultLocale")
public class FileDialog {
	
	public interface FileSelectedListener {
		void fileSelected(File file);
	}

	private boolean mDirectoryMode = false;

	private String mTitle;
	/**
	 * Current listing: '..' first when the folder has a parent, then sorted folder names, then
	 * sorted file names. It is null until the first load.
	 */
	private String[] mFileList;
	private String[] mFileEndsWith;

	private File mCurrentPath;

	/**
	 * Number of leading mFileList entries that are '..' or folders; entries at this index and
	 * above are files. Example: a folder with a parent, two subfolders and one file gives ['..',
	 * a, b, f.wav] and a count of 3.
	 */
	private int mDirectoryCount;
	private FileSelectedListener mListener;

	private final Context mContext;
	/**
	 * Storage root paths. The spinner position equals the index in this list, and index 0 is
	 * labelled 'Phone'.
	 */
	private final List<String> mRoots;

	private final LayoutInflater mInflater;
    private final Drawable mDrawableFolder;
    private final Drawable mDrawableFile;

	private Spinner mLocation;

	/**
	 * Set to true just before the spinner listener is attached, so the first onItemSelected
	 * callback is ignored; otherwise that callback would reload the list at a root and replace the
	 * initial path.
	 */
	private Boolean mIsSpinnerFirstCall;

    @SuppressWarnings("ConstantConditions")
	public FileDialog(Context activity, File initialPath) {
		mContext = activity;
		mRoots = ExternalStorage.getSdCardPaths(true);
		mCurrentPath = initialPath;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mDrawableFile = mContext.getResources().getDrawable(R.drawable.ic_description_black_24dp);
        mDrawableFolder = mContext.getResources().getDrawable(R.drawable.ic_folder_black_24dp);
	}

	// FileFilter: Directories only
	private static final FilenameFilter m_filterDir = new FilenameFilter() {
		public boolean accept(final File dir, final String filename) {
			return new File(dir, filename).isDirectory();
		}
	};

	private Dialog createFileDialog() {
		final Dialog dialog = new Dialog(mContext, R.style.DialogFullscreen);

		// Inflate our "chooser" dialog layout
		final View view = mInflater.inflate(R.layout.dialog, null);

		// Lookup views and bind Click handlers
		if (mTitle != null) {
			UI.setText(view, R.id.file_chooser_title, mTitle);
		}

		mLocation = (Spinner) view.findViewById(R.id.location);
		mLocation.setAdapter(getStorageAdapter());
		mIsSpinnerFirstCall = true;
		mLocation.setOnItemSelectedListener(mLocationSelectedListener);

		// Runs after mLocation and its adapter are set, because loadFileList selects the matching
		// root in the spinner. The files adapter is attached afterwards, so its first getCount
		// sees a non-null mFileList.
		loadFileList(mCurrentPath);

		final ListView listView = (ListView) view.findViewById(R.id.list);
		listView.setAdapter(getFilesAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int which, long l) {
				// The position indexes mFileList directly, because the files adapter's items are
				// position-based.
				final String fileChosen = mFileList[which];
				final File chosenFile = getChosenFile(fileChosen);
				// Folders, including '..', navigate inside the dialog; anything else ends the
				// dialog and is reported.
				if (chosenFile.isDirectory()) {
					loadFileList(chosenFile);
					mFilesAdapter.notifyDataSetChanged();
				} else {
					dialog.dismiss();
					fireFileSelectedEvent(chosenFile);
				}
			}
		});

		final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.select);
		// The select button exists only in directory mode, where it returns the folder currently
		// shown rather than a tapped entry.
		if (!mDirectoryMode) {
			fab.setVisibility(View.GONE);
		} else {
			fab.setVisibility(View.VISIBLE);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
                	dialog.dismiss();
                	fireFileSelectedEvent(mCurrentPath);
				}
			});
		}

		dialog.setContentView(view);

		return dialog;
	}

	private BaseAdapter getStorageAdapter() {
		return mStorageAdapter;
	}

	private BaseAdapter getFilesAdapter() {
		return mFilesAdapter;
	}

	private BaseAdapter mStorageAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mRoots.size();
		}

		@Override
		public Object getItem(int position) {
			return mRoots.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = mInflater.inflate(android.R.layout.simple_list_item_1, null);
			}
			// The first root is labelled 'Phone' and the rest by their last path segment.
			UI.setText(view, android.R.id.text1, position == 0 ? "Phone" : new File(mRoots.get(position)).getName());
			return view;
		}

	};

	private BaseAdapter mFilesAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mFileList.length;
		}

		@Override
		public Object getItem(int position) {
			return mFileList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = mInflater.inflate(R.layout.list_item_file_chooser, null);
			}
            
            final TextView tv = (TextView) view;
            
            final String filename = mFileList[position];
            tv.setText(filename);
            
            // '..' gets no icon. It sits at index 0, below mDirectoryCount, so this check must
            // come before the folder test.
            if ("..".equals(filename)) {
            	tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            	return view;
            }

            if (position < mDirectoryCount) {
            	tv.setCompoundDrawablesWithIntrinsicBounds(mDrawableFolder, null, null, null);
            } else {
            	tv.setCompoundDrawablesWithIntrinsicBounds(mDrawableFile , null, null, null);
            }
			return view;
		}

	};

	private AdapterView.OnItemSelectedListener mLocationSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			if (mIsSpinnerFirstCall) {
				mIsSpinnerFirstCall = false;
			} else {
		    	// A user choice lists the selected root from its top, which also moves
		    	// mCurrentPath there.
		    	loadFileList(new File(mRoots.get(position)));
                mFilesAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {}

	};

	public FileDialog setFileListener(FileSelectedListener fileSelectedListener) {
		mListener = fileSelectedListener;
		return this;
	}

	/**
	 * @param dirOnly true - allow only the selection of directories.
	 * 				  false- allow only the selection of files
	 */
	public FileDialog setDirOnly(boolean dirOnly) {
		mDirectoryMode = dirOnly;
		return this;
	}

	public FileDialog setTitle(int titleId) {
		mTitle = mContext.getString(titleId);
		return this;
	}

	public FileDialog setTitle(CharSequence title) {
		mTitle = title.toString();
		return this;
	}

	/**
	 * Stores lower-cased suffixes so matching ignores case: '.WAV' matches 'take1.wav'. Null
	 * accepts every readable file, while a call with no arguments gives an empty array and accepts
	 * none.
	 */
	public FileDialog setFileEndsWith(String... aEndsWith) {
		if (aEndsWith == null) {
			mFileEndsWith = null;
		} else {
			mFileEndsWith = new String[aEndsWith.length];
			for (int i = 0; aEndsWith.length != i; i++) {
				mFileEndsWith[i] = aEndsWith[i].toLowerCase();
			}
		}
		return this;
	}

	public void showDialog() {
		final Dialog fileDialog = createFileDialog();
		fileDialog.show();
	}

	private void fireFileSelectedEvent(final File file) {
		if (mListener != null) {
			mListener.fileSelected(file);
		}
	}

	private boolean isAcceptedFile(final String filename) {
		if (mFileEndsWith == null) {
			return true;
		}
		final String lowercaseName = filename.toLowerCase();
		for (final String fileEndsWith : mFileEndsWith) {
			if (lowercaseName.endsWith(fileEndsWith)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A missing path still becomes mCurrentPath, but the previous listing and directory count are
	 * kept. Without a previous listing, a missing path lists only "..".
	 */
	private void loadFileList(final File path) {
		mCurrentPath = path;

		if (!path.exists() && mFileList != null) {
			return;
		}

		final List<String> entries = new ArrayList<>();

		// add parent directory
		if (path.getParentFile() != null) {
			entries.add("..");
		}

		// Filtered list of directories
		final String[] dirs = path.list(m_filterDir);
		// list returns null when the folder cannot be listed, which leaves only '..'.
		if (dirs != null) {
			Arrays.sort(dirs);
			Collections.addAll(entries, dirs);
		}

		// Counted before files are appended, so it marks the folder/file boundary that the adapter
		// uses to pick icons.
		mDirectoryCount = entries.size();

		if (!mDirectoryMode) {
			final String[] files = path.list(m_filterFiles);
			if (files != null) {
				Arrays.sort(files);
				Collections.addAll(entries, files);
			}
		}

		mFileList = entries.toArray(new String[entries.size()]);
		
        // Selects the first root whose path is a string prefix of the current path, so root order
        // decides between nested roots. If no root matches, the spinner keeps its old position.
        for (int i = 0; mRoots.size() != i; i++) {
            if (mCurrentPath.toString().startsWith(mRoots.get(i))) {
                mLocation.setSelection(i, false);
                return;
            }
        }
	}

	@NonNull private File getChosenFile(String fileChosen) {
		// '..' is listed only when a parent exists, so getParentFile is non-null here.
		return fileChosen.equals("..") ? mCurrentPath.getParentFile() : new File(mCurrentPath, fileChosen);
	}

	// FileFilter: Readable accepted files only
	private FilenameFilter m_filterFiles = new FilenameFilter() {
		public boolean accept(final File dir, final String filename) {
			final File sel = new File(dir, filename);
			// An entry is kept only if it is not a directory, is readable and matches a configured
			// suffix.
			return !sel.isDirectory() && sel.canRead() ? isAcceptedFile(filename) : false;
		}
	};
}
