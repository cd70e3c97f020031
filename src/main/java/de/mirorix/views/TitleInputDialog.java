/*
 * Collects options through chained setters and applies them only when show runs. show inflates
 * title_input_dialog, fills its edit field and wires the layout's own save and cancel buttons. The
 * dialog closes only where confirm or a cancel lets it. confirm trims the text, answers an empty
 * title or one the acceptor refuses with a toast, and otherwise dismisses and hands the trimmed
 * title to the listener. The cancel button and the back key both reach the cancel listener.
 */
package de.mirorix.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.mirorix.alpregio.Limes.R;

/**
 * Dialog asking for a title, set up with chained setters and shown with {@link #show()}. An empty
 * title, or one the acceptor turns down, keeps the dialog open with a message.
 */
public class TitleInputDialog {

    public interface ITitleInputListener {
        public void onTitleEntered(String title);
    }

    public interface ITitleInputAcceptor {
        public boolean acceptTitle(String title);
    }

    public interface ICancelListener {
        public void onInputCanceled();
    }

    private final Context mContext;
    private final ITitleInputListener mListener;
    private ITitleInputAcceptor mAcceptor;
    private ICancelListener mCancelListener;
    /**
     * 0 leaves the dialog without a title.
     */
    private int mCaptionResId = 0;
    private int mConfirmCaptionResId = R.string.Speichern;
    private int mNotAcceptedMessageResId = R.string.Dieser_Titel_ist_bereits_vergeben;
    private boolean mCancelable = true;
    private String mEditText;
    /**
     * -1 puts the cursor at the end of the preset text.
     */
    private int mEditSelection = -1;

    private AlertDialog mDialog;
    private EditText mEditTextView;

    /**
     * Instances come only from create.
     */
    private TitleInputDialog(Context context, ITitleInputListener listener) {
        mContext = context;
        mListener = listener;
    }

    public static TitleInputDialog create(Context context, ITitleInputListener listener) {
        return new TitleInputDialog(context, listener);
    }

    public TitleInputDialog setCaption(int resId) {
        mCaptionResId = resId;
        return this;
    }

    public TitleInputDialog setConfirmCaption(int resId) {
        mConfirmCaptionResId = resId;
        return this;
    }

    /**
     * A dialog that is not cancelable has no cancel button and ignores the back key.
     */
    public TitleInputDialog setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    public TitleInputDialog setEditText(String text) {
        mEditText = text;
        return this;
    }

    public TitleInputDialog setEditSelection(int position) {
        mEditSelection = position;
        return this;
    }

    public TitleInputDialog setTitleAcceptor(ITitleInputAcceptor acceptor) {
        mAcceptor = acceptor;
        return this;
    }

    public TitleInputDialog setNotAcceptedMessage(int resId) {
        mNotAcceptedMessageResId = resId;
        return this;
    }

    public TitleInputDialog setCancelListener(ICancelListener listener) {
        mCancelListener = listener;
        return this;
    }

    /**
     * The text typed so far (also while the dialog is open), or the preset text before show.
     */
    public String getEnteredTitle() {
        if (mEditTextView != null)
            return mEditTextView.getText().toString();
        return mEditText;
    }

    public void show() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.title_input_dialog, null);
        mEditTextView = (EditText) view.findViewById(R.id.title_input_dialog_edittext);
        Button saveButton = (Button) view.findViewById(R.id.title_input_dialog_btn_save);
        Button cancelButton = (Button) view.findViewById(R.id.title_input_dialog_btn_cancel);

        if (mEditText != null) {
            mEditTextView.setText(mEditText);
            int length = mEditTextView.getText().length();
            // The selection is clamped to the text. For the preset "Tour", a selection of 10 and a
            // selection of -1 both put the cursor at 4.
            mEditTextView.setSelection(mEditSelection >= 0 ? Math.min(mEditSelection, length) : length);
        }

        // When not cancelable, the back key does not close the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setView(view).setCancelable(mCancelable);
        if (mCaptionResId != 0)
            builder.setTitle(mCaptionResId);
        mDialog = builder.create();
        // A tap outside never closes it, even when cancelable.
        mDialog.setCanceledOnTouchOutside(false);
        // Runs for the cancel button and the back key but not for the dismiss in confirm, so the
        // cancel listener hears only of cancellation.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mCancelListener != null)
                    mCancelListener.onInputCanceled();
            }
        });

        // The layout's own button, not an AlertDialog button (which would dismiss on every click),
        // lets confirm keep the dialog open for a rejected title.
        saveButton.setText(mConfirmCaptionResId);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        if (mCancelable) {
            cancelButton.setText(R.string.Abbrechen);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.cancel();
                }
            });
        } else {
            // GONE also frees the button's space in the layout.
            cancelButton.setVisibility(View.GONE);
        }

        if (mDialog.getWindow() != null)
            mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mDialog.show();
    }

    private void confirm() {
        // Trimmed first, so "   " counts as empty and " Alps " is passed on as "Alps".
        String title = mEditTextView.getText().toString().trim();
        if (title.length() == 0) {
            Toast.makeText(mContext, R.string.Bitte_geben_Sie_einen_Titel_ein_, Toast.LENGTH_SHORT).show();
            return;
        }
        // The acceptor sees the trimmed title; false keeps the dialog open with the not-accepted
        // message.
        if (mAcceptor != null && !mAcceptor.acceptTitle(title)) {
            Toast.makeText(mContext, mNotAcceptedMessageResId, Toast.LENGTH_SHORT).show();
            return;
        }
        mDialog.dismiss();
        if (mListener != null)
            mListener.onTitleEntered(title);
    }
}
