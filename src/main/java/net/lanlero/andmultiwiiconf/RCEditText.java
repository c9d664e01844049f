/*
 * Numeric EditText whose decimals, minValue and maxValue come from custom XML attributes in the
 * app's namespace. setRCData formats a value with a DecimalFormat pattern chosen by the decimals
 * setting, and getRCData parses the text back into a Double. The field reports itself as a text
 * editor only when the hosting AndMultiWiiConf activity is not in slider mode.
 */
package net.lanlero.andmultiwiiconf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import java.text.DecimalFormat;

public class RCEditText extends EditText {
	/** Debugging */
	private static final boolean D = true;
	private static final String TAG = "AndMultiWiiConf.RCEditText";
	/** Constants *******************************************/
	public static final int PRECISION_NONE = 0;
	public static final int PRECISION_SINGLE = 1;
	public static final int PRECISION_DOUBLE = 2;
	public static final int PRECISION_TRIPLE = 3;
	
	/** Variables *******************************************/
	private int sFormatType;
	private int minValue;
	private int maxValue;
	
	/**
	 * Only this constructor reads the attributes, with defaults of 0 decimals, min 0 and max 100;
	 * the other two leave all three fields at 0.
	 */
	public RCEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		/* Get precision attribute set from XML layout */
		sFormatType = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/net.lanlero.andmultiwiiconf", "decimals", 0);
		
		/* Get minimum value attribute set from XML layout */
        minValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/net.lanlero.andmultiwiiconf", "minValue", 0);
		
        /* Get maximum value attribute set from XML layout */
        maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/net.lanlero.andmultiwiiconf", "maxValue", 100);
	}

	public RCEditText(Context context) {
		super(context);
	}
	
	public RCEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onCheckIsTextEditor(){
		// The context must be an AndMultiWiiConf activity, or this cast throws; returning false in
		// slider mode stops the field acting as a text editor.
		AndMultiWiiConf mainActivity = (AndMultiWiiConf)getContext();
		return !mainActivity.getUseSliderState();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		s.toString().matches("");
	}

	
	private void textFormat() {
		String mFormat = getFormatString();
		
		DecimalFormat df= new DecimalFormat(mFormat);
		setText(df.format(getText()));
	}
	
	/**
	 * Maps the decimals setting to a pattern, falling back to "0" for unknown values; with
	 * PRECISION_DOUBLE, 3.14159 becomes "3.14".
	 */
	private String getFormatString(){
		String mFormat;
		switch (sFormatType){
		case PRECISION_NONE:
			mFormat = "0";
			break;
			
		case PRECISION_SINGLE:
			mFormat = "0.0";
			break;
			
		case PRECISION_DOUBLE:
			mFormat = "0.00";
			break;
			
		case PRECISION_TRIPLE:
			mFormat = "0.000";
			break;
			
		default:
			mFormat = "0";
			break;
		}
		return mFormat;
	}
	
	public Double getRCData(){
		// DecimalFormat follows the default locale and may use a comma separator, so commas are
		// turned into points first; "1,25" parses as 1.25, and empty text throws
		// NumberFormatException.
		return Double.parseDouble(super.getText().toString().replace(',', '.'));
	}
	
	public void setRCData (double value, int precision) {
		String mFormat = getFormatString();
		
		DecimalFormat df= new DecimalFormat(mFormat);
		super.setText(df.format(value));
	}
	
	public int getsFormatType() {
		return sFormatType;
	}
	
	public int getMinValue() {
		return minValue;
	}
	
	public int getMaxValue() {
		return maxValue;
	}
}
