/*
 * Shows download progress in a dialog the back key can't close. It is built from a custom layout
 * with a message, a main and a small progress bar, a percentage, a "loaded / total" text and three
 * part labels shown on request. Callers set the total with setBytesToLoad and then report progress
 * with setLoadedBytes. That call rewrites the bytes text and puts the percentage on the main bar's
 * primary or secondary progress. The fields bytesToLoad, loadedBytes and percentInt carry state
 * between these calls.
 */
package de.mirorix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MyApplication;

import java.text.DecimalFormat;

public class DownloadProgressDialog extends android.app.AlertDialog {

	/**
	 * One formatter with a single decimal, shared by every dialog through bytesToString.
	 */
	private static DecimalFormat formatter = new DecimalFormat("0.0");
	/**
	 * Selectors for setLoadedBytes: PROGRESS_ONE drives primary progress, any other value drives
	 * secondary progress.
	 */
	public static final int PROGRESS_ONE = 1;
	public static final int PROGRESS_TWO = 2;

	private TextView dialogMessage;
	private ProgressBar progressBar, progressBarSmall;
	private TextView percentTextView, bytesTextView;
	private CheckedTextView partOneTextView;
	private CheckedTextView partTwoTextView;
	private CheckedTextView partThreeTextView;
	/**
	 * Keeps the last percentage so a zero total repeats it instead of dividing.
	 */
	private int percentInt = 0;
	private long bytesToLoad = 0, loadedBytes = 0;

	public DownloadProgressDialog(Context context, String messageText, boolean showThreeSmallBars) {
		super(context);
		
		// Inflate dialog layout.
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.custom_dialog, null);

		// Setup dialog's message.
		dialogMessage = (TextView)dialogView.findViewById(R.id.dialogMessage);
		dialogMessage.setText(messageText);

		// Setup progress bar, percentage view and bytes view.
		progressBar = (ProgressBar)dialogView.findViewById(R.id.dialogProgressBar);
		progressBarSmall = (ProgressBar)dialogView.findViewById(R.id.dialogProgressBarSmall);

		percentTextView = (TextView)dialogView.findViewById(R.id.dialogPercent);
		percentTextView.setText("0 %");

		bytesTextView = (TextView)dialogView.findViewById(R.id.dialogBytes);
		bytesTextView.setText(MyApplication.getStringValue(R.string.Initialisiere___));
		
		partOneTextView = (CheckedTextView)dialogView.findViewById(R.id.dialogPart01);
		partTwoTextView = (CheckedTextView)dialogView.findViewById(R.id.dialogPart02);
		partThreeTextView = (CheckedTextView)dialogView.findViewById(R.id.dialogPart03);
		
		// The part labels stay hidden unless requested; they copy the bytes text colours, and the
		// first is bold.
		if(showThreeSmallBars){
			partOneTextView.setVisibility(View.VISIBLE);
			partOneTextView.setTextColor(bytesTextView.getTextColors());
			partOneTextView.setTypeface(null,Typeface.BOLD);
			partTwoTextView.setVisibility(View.VISIBLE);
			partTwoTextView.setTextColor(bytesTextView.getTextColors());
			partThreeTextView.setVisibility(View.VISIBLE);
			partThreeTextView.setTextColor(bytesTextView.getTextColors());
		}

		// Use the custom view as dialog content.
		setView(dialogView);
		setCancelable(false);
	}

	public TextView getDialogMessage() {
		return dialogMessage;
	}

	public void setDialogMessage(TextView dialogMessage) {
		this.dialogMessage = dialogMessage;
	}

	public TextView getPercentTextView() {
		return percentTextView;
	}

	public TextView getBytesTextView() {
		return bytesTextView;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public ProgressBar getProgressBarSmall() {
		return progressBarSmall;
	}

	/**
	 * Call setBytesToLoad first; with a total of 0 the text reads "… / 0 Byte" and the percentage
	 * stays where it was.
	 */
	public void setLoadedBytes(long loadedBytes, int whichProgress) {
		this.loadedBytes = loadedBytes;
		bytesTextView.setText(bytesToString(loadedBytes) + " / " + bytesToString(bytesToLoad));
		calculateAndSetPercent(whichProgress);
	}

	private void calculateAndSetPercent(int whichProgress) {
		// Calculate percentage (50/100 = 0.5 = 50%) and set it in the views.
		if (bytesToLoad != 0) {
			// Example: 512 of 2048 bytes gives 25.0, which MathUtils.round turns into 25.
			double percentDouble = ((loadedBytes * 100.0) / bytesToLoad);
			percentInt = MathUtils.round(percentDouble);
			percentTextView.setText(Integer.toString(percentInt) + " %");
		} else {
			percentTextView.setText(Integer.toString(percentInt) + " %");
		}

		if (whichProgress == PROGRESS_ONE)
			progressBar.setProgress(percentInt);
		else
			progressBar.setSecondaryProgress(percentInt);
	}
	
	public static String bytesToString(long bytes) {
		String toReturn;
		// Thresholds are strictly greater than 1024, so 1024 prints "1024 Byte". KB counts whole
		// kilobytes, so 1536 bytes shows as 1.0 KB, and 3145728 bytes shows as 3.0 MB.
		if (bytes > 1024) { // kB
			long kilobytes = bytes / 1024L;
			if (kilobytes > 1024) { // MB
				double sizeInUnit = (double)kilobytes / 1024.0;
				if (sizeInUnit > 1024) { // GB
					sizeInUnit = sizeInUnit / 1024.0;
					toReturn = formatter.format(sizeInUnit) + " GB";
				} else { // MB
					toReturn = formatter.format(sizeInUnit) + " MB";
				}
			} else { // KB
				double sizeInUnit = (double)kilobytes;
				toReturn = formatter.format(sizeInUnit) + " KB";
			}
		} else { // Byte
			toReturn = bytes+" Byte";
		}
		return toReturn;
	}

	public void setBytesToLoad(long bytesToLoad) {
		this.bytesToLoad = bytesToLoad;
	}
	
	public CheckedTextView getPartOneTextView() {
		return partOneTextView;
	}

	public CheckedTextView getPartTwoTextView() {
		return partTwoTextView;
	}

	public CheckedTextView getPartThreeTextView() {
		return partThreeTextView;
	}

	/**
	 * Resets the first progress to 0%
	 */
	public void resetProgressOne() {
		// Goes through setLoadedBytes so the bytes text and percentage update together with the
		// primary bar.
		setLoadedBytes(0, 1);
	}
}
