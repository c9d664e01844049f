/*
 * Maps the field's range onto SeekBar steps: progress p stands for min + p × 10^-decimals, so the
 * bar, the Down and Up buttons and the shown text all move in the field's last decimal. OK formats
 * the value and hands it to the listener, if one is set.
 */
package net.lanlero.andmultiwiiconf;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Picks a value for an RCEditText with a slider over the field's range, in steps of its decimals.
 * OK hands the formatted value to OnMyDialogResult.finish; Cancel changes nothing.
 */
public class ValueChangeDialog extends Dialog {

	public interface OnMyDialogResult {
		void finish(String result);
	}

	private final RCEditText mField;
	private final String mName;
	private final double mStep;
	private OnMyDialogResult mDialogResult;
	private SeekBar mValueBar;
	private TextView mValueText;

	public ValueChangeDialog(Context context, RCEditText field, String name) {
		super(context);
		mField = field;
		mName = name;
		// Two decimals give a step of 0.01.
		mStep = Math.pow(10, -field.getsFormatType());
	}

	public void setDialogResult(OnMyDialogResult dialogResult) {
		mDialogResult = dialogResult;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.valuechangedialog);
		setTitle(mName);

		mValueText = (TextView) findViewById(R.id.red_text);
		mValueBar = (SeekBar) findViewById(R.id.value_bar);
		// A range of 0 to 2.55 with step 0.01 gives (2.55 - 0) / 0.01, rounded, = 255 positions.
		mValueBar.setMax((int) Math.round((mField.getMaxValue() - mField.getMinValue()) / mStep));
		double value;
		try {
			value = mField.getRCData();
		} catch (NumberFormatException e) {
			// Text that does not parse starts the bar at the minimum.
			value = mField.getMinValue();
		}
		// SeekBar clamps progress to 0..max, so a value outside the range starts at one end; the
		// Down and Up buttons rely on the same clamping.
		mValueBar.setProgress((int) Math.round((value - mField.getMinValue()) / mStep));
		showValue();

		mValueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { showValue(); }
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		((Button) findViewById(R.id.btnDown)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { mValueBar.setProgress(mValueBar.getProgress() - 1); }
		});
		((Button) findViewById(R.id.btnUp)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { mValueBar.setProgress(mValueBar.getProgress() + 1); }
		});
		((Button) findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mDialogResult != null) mDialogResult.finish(formattedValue());
				dismiss();
			}
		});
		((Button) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { dismiss(); }
		});
	}

	private String formattedValue() {
		double value = mField.getMinValue() + mValueBar.getProgress() * mStep;
		// Locale.US keeps '.' as the decimal separator. Progress 57 with min 0 and step 0.01 gives
		// 0.57, and the format hides the binary rounding error.
		return String.format(Locale.US, "%." + mField.getsFormatType() + "f", value);
	}

	private void showValue() {
		mValueText.setText(formattedValue());
	}
}
