/*
 * Provides a settings row that shows a title, a seekbar and the chosen integer, and saves that
 * integer to shared preferences. The range and step come from XML attributes read at construction.
 * The seekbar works in offsets from min, so its progress runs from 0 to max minus min, and the
 * stored value is min plus progress. Dragging snaps the progress to a step, but only releasing the
 * thumb offers the value to the change listener and, if accepted, commits it. A dependency can
 * disable the controls, and the flag is kept so that a row built later also starts disabled.
 */
package de.torbevex.wallpaper.aliendiscofree;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekbarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private SeekBar seekbar;
	private TextView viewName, viewCurrent;
	private int currentPrefValue;

	/**
	 * These initial values are overwritten by initAttrs in both constructors.
	 */
	public int max = 50;
	public int min = 2;
	public int interval = 2;
	public int defaultVal = 25;

	private static final String androidns="http://schemas.android.com/apk/res/android";

	public SeekbarPreference(Context context, AttributeSet attrs) { 
		super(context,attrs); 
		initAttrs(attrs);
	}

	public SeekbarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(attrs);
	}

	private void initAttrs(AttributeSet attrs) {		
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SeekbarPreference);

		// Styleable indices 0, 1 and 2 are read as interval, min and max, with 1, 1 and 10 used
		// when an attribute is absent.
		interval = a.getInt(0, 1);
		min = a.getInt(1, 1);
		max = a.getInt(2, 10);

		// The standard android defaultValue attribute is read as a raw int, falling back to 25.
		defaultVal = attrs.getAttributeIntValue(androidns, "defaultValue", 25);
	}

	// Clamps the progress to the seekbar range and snaps it down to a multiple of interval
	private int validateProgress(int progress) {
		// With min 2, max 50 and interval 4, progress 49 clamps to 48 and progress 7 becomes 7 - 3
		// = 4.
		if(progress > (max - min)) 
			progress = max - min;
		else if(progress < 0) 
			progress = 0;
		else if(progress % interval != 0) 
			progress =  progress - (progress % interval);
		return progress;
	}

	private int convertProgressToPrefValue(int progress) {
		return (min + progress);
	}

	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		int tmpProgressValue = validateProgress(value);
		if(tmpProgressValue != value) {
			// Setting the snapped progress fires this callback again, and that second call finds
			// the value already valid.
			seek.setProgress(tmpProgressValue);
		}

		viewCurrent.setText(String.valueOf(convertProgressToPrefValue(tmpProgressValue)));
	}

	public void onStartTrackingTouch(SeekBar seek) {}

	public void onStopTrackingTouch(SeekBar seek) {
		int tmpPrefValue = convertProgressToPrefValue(seek.getProgress());
		// A listener returning false vetoes the change, so nothing is stored even though the bar
		// stays where it was dropped.
		if(callChangeListener(tmpPrefValue)) {
			currentPrefValue = tmpPrefValue;
			updatePreference(currentPrefValue);
			notifyChanged();
		}
	}

	private void updatePreference(int newPreferenceValue) {
		SharedPreferences.Editor editor = getEditor(); 
		editor.putInt(getKey(), newPreferenceValue); 
		// commit writes synchronously before notifyChanged refreshes the row.
		editor.commit(); 
	}

	private boolean mIsDisabled;
	private LinearLayout layout = null;

	@Override 
	protected View onCreateView(ViewGroup parent) {

		layout = new LinearLayout(getContext());
		LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
															LinearLayout.LayoutParams.WRAP_CONTENT,
															LinearLayout.LayoutParams.WRAP_CONTENT);
		nameParams.gravity = Gravity.LEFT;
		
		LinearLayout.LayoutParams seekbarParams = new LinearLayout.LayoutParams(
															LinearLayout.LayoutParams.FILL_PARENT,
															LinearLayout.LayoutParams.WRAP_CONTENT);
		seekbarParams.gravity = Gravity.LEFT;
		seekbarParams.weight = 1;
		
		LinearLayout.LayoutParams currentParams = new LinearLayout.LayoutParams(
															40,
															LinearLayout.LayoutParams.WRAP_CONTENT);
		currentParams.gravity = Gravity.CENTER;

		layout.setPadding(15, 5, 15, 5);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		viewName = new TextView(getContext());
		viewName.setText(getTitle());
		viewName.setTextSize(18);
		viewName.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		viewName.setGravity(Gravity.LEFT);
		viewName.setLayoutParams(nameParams);
		
		seekbar = new SeekBar(getContext()); 
		seekbar.setMax(max - min);
		// The stored value is turned back into an offset, so with min 2 a stored 25 becomes
		// progress 23.
		seekbar.setProgress(getPersistedInt(defaultVal) - min);
		seekbar.setLayoutParams(seekbarParams);
		seekbar.setOnSeekBarChangeListener(this);
		seekbar.setPadding(15, 15, 15, 15);
		
		viewCurrent = new TextView(getContext());
		viewCurrent.setTextSize(12);
		viewCurrent.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
		
		viewCurrent.setLayoutParams(currentParams);
		viewCurrent.setPadding(2, 5, 0, 0);
		
		// The label shows the preference value, not the raw progress.
		viewCurrent.setText(String.valueOf(seekbar.getProgress()+ min));
		
		layout.addView(viewName);
		layout.addView(seekbar);
		layout.addView(viewCurrent);
		layout.setId(android.R.id.widget_frame);
		
		viewCurrent.setEnabled(!mIsDisabled);
		seekbar.setEnabled(!mIsDisabled);
		viewName.setEnabled(!mIsDisabled);
		
		return layout;
	}
	
	@Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, defaultVal);
    }

	
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When not restoring, the XML default is persisted so the key exists. The row itself reads
        // the persisted int, not currentPrefValue.
        int temp = restoreValue ? getPersistedInt(defaultVal) : (Integer)defaultValue;
        if(!restoreValue) {
            persistInt(temp);
        }
        currentPrefValue = temp;
    }
	@Override
	public View getView(View convertView, ViewGroup parent) {
        // The layout built on the first call is reused afterwards, and convertView is ignored.
        return layout == null ? onCreateView(parent) : layout; 
    }

	@Override
	public void onDependencyChanged(Preference dependency, boolean disableDependent) {
		super.onDependencyChanged(dependency, disableDependent);

		//Disable movement of seek bar according to dependency
		mIsDisabled = disableDependent;
		// Before onCreateView runs, the views do not exist, so the saved flag is applied when the
		// row is built.
		if (layout != null) {
			viewCurrent.setEnabled(!mIsDisabled);
			seekbar.setEnabled(!mIsDisabled);
			viewName.setEnabled(!mIsDisabled);
		}
	}

	
}
