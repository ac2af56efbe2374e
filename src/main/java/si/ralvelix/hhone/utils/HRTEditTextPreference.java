/*
 * A string preference shown as a dialog with a single-line EditText, which saves its value through
 * the standard Preference persistence. The constructor takes the dialog and row layouts from XML
 * attributes, and when none is given it falls back to a row layout that depends on whether the app
 * runs as MOBILE or TV. mText caches the current value; setText is the single path that persists
 * it and notifies dependents. When the dialog closes, the soft keyboard of Status.currentActivity
 * is hidden.
 */
package si.ralvelix.hhone.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import si.ralvelix.hhone.R;
import si.ralvelix.hhone.singleton.NetworkCommunication;
import si.ralvelix.hhone.singleton.Status;

public class HRTEditTextPreference extends DialogPreference {
    private EditText mEditText;
    private String   mText;
    private boolean  mTextSet;

    public HRTEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(true);
        // The order of this attribute array sets the indices used below: 0 is id, 1 is
        // dialogLayout and 2 is layout.
        TypedArray    array    = context.obtainStyledAttributes(
                attrs, new int[]{android.R.attr.id, android.R.attr.dialogLayout, android.R.attr.layout});
        int           dialogId = array.getResourceId(1, R.layout.preference_dialog_edit_text_preference_text);
        // The layout attribute wins when it is present; otherwise the fallback row is the mobile
        // layout for MOBILE and the TV layout for any other application type.
        int           widgetId = NetworkCommunication.getInstance().applicationType == NetworkCommunication.ApplicationType.MOBILE ? array.getResourceId(2, R.layout.mobile_preference) : array.getResourceId(2, R.layout.tv_preference);
        array.recycle();
        setDialogLayoutResource(dialogId);
        setLayoutResource(widgetId);
    }

    @Override
    protected void onBindDialogView(View dialogView) {
        super.onBindDialogView(dialogView);
        mEditText = dialogView.findViewById(android.R.id.edit);
        mEditText.setSingleLine();
        mEditText.setText(mText);
        // Puts the cursor at the end of the current text, which is empty while mText is unset.
        mEditText.setSelection(mEditText.getText().length());
        // On TV the keyboard cannot be dismissed by touch, so a toast tells the user how to close
        // it.
        if (NetworkCommunication.getInstance().applicationType == NetworkCommunication.ApplicationType.TV) {
            Toast.makeText(
                    Status.getInstance().currentContext, "Press back to close the keyboard", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            String value = mEditText.getText().toString();
            // A change listener can veto the new value by returning false, and in that case the
            // typed text is dropped.
            if (callChangeListener(value)) {
                setText(value);
            }
        }

        // Runs for both confirm and cancel. It requires Status.currentActivity to be set, because
        // it is dereferenced without a null check.
        View v = Status.getInstance().currentActivity.getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) Status.getInstance().currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the stored string is used and mText is the fallback if nothing is
        // stored; otherwise the value comes from the XML default returned by onGetDefaultValue.
        setText(restorePersistedValue ? getPersistedString(mText) : (String) defaultValue);
    }

    @Override
    public boolean shouldDisableDependents() {
        // An empty or null value disables dependent preferences.
        return TextUtils.isEmpty(mText) || super.shouldDisableDependents();
    }

    public void setText(String text) {
        // mTextSet makes the first call persist even when the value is unchanged. For example,
        // setText(null) while mText is null still saves, but it sends no change notifications
        // because changed is false.
        final boolean changed = !TextUtils.equals(mText, text);
        if (changed || !mTextSet) {
            mText = text;
            mTextSet = true;
            persistString(text);
            if (changed) {
                notifyDependencyChange(shouldDisableDependents());
                notifyChanged();
            }
        }
    }

    public String getText() {
        return mText;
    }
}
