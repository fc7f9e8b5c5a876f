/*
 * Shows a dialog that picks one value from a fixed int array, each shown with a unit suffix. The
 * NumberPicker works on indices 0 to length-1, and a formatter maps each index to its value. Call
 * setValues before setSelectedValue, because the index lookup searches the current array, and
 * before show, which does nothing without values. Scrolling updates selectedIndex, and onStop
 * reports the value at that index to the listener however the dialog was closed. Reflection
 * recolours private NumberPicker fields white to match the dialog style.
 */
package com.ralsania.glimmer.display.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.ralsania.glimmer.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NumberPickerDialog extends Dialog {

	private int[] values = null;
	private String unit = "";
	private int selectedIndex = 0;
	private SelectionListener listener;

	private NumberPicker picker;

	public NumberPickerDialog(Activity context) {
		super(context, R.style.myNumberPickerDialog);

	}

	/**
	 * Finds the picker's EditText child and sets both the private wheel paint and that text to the
	 * colour. It returns true on the first success, and false when there is no EditText child or
	 * every reflective attempt throws, since those exceptions are ignored.
	 */
	public static boolean tintPicker(NumberPicker numberPicker, int color) {
		final int count = numberPicker.getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = numberPicker.getChildAt(i);
			if (child instanceof EditText) {
				try {
					Field selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
					selectorWheelPaintField.setAccessible(true);
					((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
					((EditText) child).setTextColor(color);
					numberPicker.invalidate();
					return true;
				} catch (NoSuchFieldException e) {
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				}
			}
		}
		return false;
	}

	/**
	 * Returns 0 when there are no values or the value is absent. For example, with {10, 20, 30}
	 * and 25, the first entry is preselected.
	 */
	private int indexOfValue(int value) {
		if (this.values == null) {
			return 0;
		}
		for (int i = 0; i < this.values.length; i++) {
			if (this.values[i] == value) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Replaces the private divider drawable with a solid colour. If no field has that name, the
	 * picker is left unchanged.
	 */
	private void setDividerColor(NumberPicker picker, int color) {
		java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
		for (java.lang.reflect.Field pf : pickerFields) {
			if (pf.getName().equals("mSelectionDivider")) {
				pf.setAccessible(true);
				try {
					pf.set(picker, new ColorDrawable(color));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();

				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * The index is computed from the array set at this moment, so calling this before setValues
	 * always gives 0.
	 */
	public void setSelectedValue(int val) {
		this.selectedIndex = indexOfValue(val);
	}

	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setValues(int[] values) {
		this.values = values;
	}

	/**
	 * The value is delivered when the dialog stops, whether it was closed by OK, by tapping the
	 * picker or in another way.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (this.listener != null) {
			if (this.values == null) {
				this.listener.onSelected(0);
			}
			this.listener.onSelected(this.values[this.selectedIndex]);
		}

	}

	@Override
	public void show() {
		if (this.values == null) {
			return;
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_number_picker);

		picker = (NumberPicker) findViewById(R.id.number_picker);
		picker.setMinValue(0);
		// The picker selects indices, not values, so its range is the array's index range.
		picker.setMaxValue(values.length - 1);
		picker.setWrapSelectorWheel(false);

		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		picker.setValue(this.selectedIndex);
		setDividerColor(picker, Color.WHITE);
		tintPicker(picker, Color.WHITE);

		// For example, with values {5, 10, 15} and unit "min", index 1 is shown as "10 min".
		picker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return NumberPickerDialog.this.values[value] + " " + NumberPickerDialog.this.unit;
			}
		});

		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				NumberPickerDialog.this.selectedIndex = newVal;
			}
		});

		picker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NumberPickerDialog.this.dismiss();
			}
		});

		// Calls the picker's private changeValueByOne(true) by reflection. Any failure is only
		// printed, so the dialog is still shown.
		try {
			Method method = picker.getClass().getDeclaredMethod("changeValueByOne", new Class<?>[]
					{ boolean.class });
			method.setAccessible(true);
			method.invoke(picker, new Object[]
					{ true });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		// Dismissing here leads to onStop, which delivers the selection.
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NumberPickerDialog.this.dismiss();
			}
		});

		super.show();
	}

	public interface SelectionListener {
		public void onSelected(int val);
	}

}
