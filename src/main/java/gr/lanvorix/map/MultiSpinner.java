package gr.lanvorix.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

/**
 * A spinner that picks several items: a tap opens a list with a checkbox per item and buttons
 * that select or clear them all. It shows the picked items, or the given text when all are.
 */
public class MultiSpinner extends Spinner {

	public interface MultiSpinnerListener {
		void onItemsSelected(boolean[] selected);
	}

	private List<String> items;
	private boolean[] checked;
	private String allText;
	private int selectAllRes, deselectAllRes;
	private MultiSpinnerListener listener;

	public MultiSpinner(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.spinnerStyle, Spinner.MODE_DROPDOWN);
	}

	public void setItems(List<String> items, String allText, int selectAllRes, int deselectAllRes,
			MultiSpinnerListener listener, boolean[] checked) {
		this.items = items;
		this.allText = allText;
		this.selectAllRes = selectAllRes;
		this.deselectAllRes = deselectAllRes;
		this.listener = listener;
		this.checked = checked;
		showSelection();
	}

	public boolean[] getChecked() {
		return checked;
	}

	private void showSelection() {
		StringBuilder sb = new StringBuilder();
		boolean all = true;
		for (int i = 0; i < items.size(); i++) {
			if (checked[i]) {
				sb.append(sb.length() > 0 ? ", " : "").append(items.get(i));
			}
			all &= checked[i];
		}
		setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,
				new String[] { all ? allText : sb.toString() }));
	}

	private void setAll(boolean value) {
		for (int i = 0; i < checked.length; i++) {
			checked[i] = value;
		}
		done();
	}

	private void done() {
		showSelection();
		listener.onItemsSelected(checked);
	}

	@Override
	public boolean performClick() {
		new AlertDialog.Builder(getContext())
				.setMultiChoiceItems(items.toArray(new String[items.size()]), checked,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								checked[which] = isChecked;
							}
						})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						done();
					}
				}).setNeutralButton(selectAllRes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setAll(true);
					}
				}).setNegativeButton(deselectAllRes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setAll(false);
					}
				}).show();
		return true;
	}
}
