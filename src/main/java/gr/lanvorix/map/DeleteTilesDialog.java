/*
 * Deletes cached map tiles for a chosen zoom range and set of map types. The two seek bars run
 * 0..20 and are read with +1, which gives zooms 1 to 21, and their listeners push each other so
 * min does not pass max. Pressing Delete hands the range and the spinner's checked flags to run.
 * run deletes one directory per map type and zoom on a background thread while a spinner progress
 * dialog is shown. The abort button or a back-cancel sets a volatile flag that the loops check.
 */
package gr.lanvorix.map;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import lanvorix.taxi.app.MainActivity;
import lanvorix.taxi.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class DeleteTilesDialog extends AlertDialog  implements MultiSpinner.MultiSpinnerListener {
	/**
	 * Volatile so the worker thread sees the write made on the UI thread; it is checked only
	 * between directories, so a deleteDir already running completes.
	 */
	private volatile boolean cancel = false;

	public DeleteTilesDialog(Context context) {
		super(context);

		setTitle(R.string.delete_map_tiles);

		LayoutInflater inflater = (LayoutInflater)ctx()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.delete_tiles, null);
		((TextView) view.findViewById(R.id.MinZoom_max)).setText("1");
		((TextView) view.findViewById(R.id.MaxZoom_max)).setText("21");
		((TextView) view.findViewById(R.id.MinZoom_min)).setText("1");
		((TextView) view.findViewById(R.id.MaxZoom_min)).setText("21");
		final SeekBar seekBar_min = (SeekBar) view
				.findViewById(R.id.ZoomToDownload_min);
		final SeekBar seekBar_max = (SeekBar) view
				.findViewById(R.id.ZoomToDownload_max);
		seekBar_min.setMax(20);
		seekBar_min.setProgress(0);
		
		seekBar_max.setMax(20);
		seekBar_max.setProgress(20);

		final List<String> items = new ArrayList<String>();
		final String[] values = ctx().getResources().getStringArray(
				R.array.MapTypesNames);
		boolean[] checkedValues = new boolean[values.length];
		for (int i = 0; i < values.length; i++) {
			items.add(values[i]);
			// Only the current map type starts checked; index i here must match index i of
			// MapTypesDirNames, which run uses.
			checkedValues[i] = (i == Preferences.getMapType());
		}

		final MultiSpinner spinner = (MultiSpinner) view
				.findViewById(R.id.multi_spinner);
		spinner.setItems(items, ctx().getString(R.string.all_map_types),
				R.string.select_all, R.string.deSelect_All, this,
				checkedValues);

		final TextView label_min = (TextView) view
				.findViewById(R.id.ZoomToDownload_min_label);
		final TextView label_max = (TextView) view
				.findViewById(R.id.ZoomToDownload_max_label);
		UpdateLabels(label_min, seekBar_min.getProgress() + 1, label_max,
				seekBar_max.getProgress() + 1);
		seekBar_min
		.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser) {
				// When min is dragged past max, max is pushed up one step so the range stays
				// ordered as the bar moves.
				if (progress > seekBar_max.getProgress())
					seekBar_max.incrementProgressBy(1);
				UpdateLabels(label_min, seekBar_min.getProgress() + 1,
						label_max, seekBar_max.getProgress() + 1);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		

		seekBar_max
		.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser) {
				// Mirror of the min bar: max dragged below min pushes min down one step.
				if (progress < seekBar_min.getProgress())
					seekBar_min.incrementProgressBy(-1);
				UpdateLabels(label_min, seekBar_min.getProgress() + 1,
						label_max, seekBar_max.getProgress() + 1);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		this.setButton(ctx().getString(R.string.delete),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Checked flags are read from the spinner at press time, which is why
						// onItemsSelected has nothing to do.
						run(seekBar_min.getProgress() + 1,
								seekBar_max.getProgress() + 1,
								spinner.getChecked());
					}
				});
		this.setButton2(ctx().getString(R.string.CANCEL_BTN),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		setView(view);
	}

	/**
	 * Strings, resources and the progress dialog all use the activity from
	 * MainActivity.getActivity, not the context given to the constructor.
	 */
	public Context ctx()
	{
		return MainActivity.getActivity();
	}
	public void openDialog()
	{
		show();
	}
	private void UpdateLabels(TextView minLabel,int valueMin,TextView maxLabel,int valueMax)
	{
		String minText=ctx().getString(R.string.from_min_zoom)+" "+String.valueOf(valueMin);
		String maxText=ctx().getString(R.string.to_max_zoom)+" "+String.valueOf(valueMax);
		minLabel.setText(minText);
		maxLabel.setText(maxText);
	}
	private void checkCancel() {
		cancel = true;
	}

	public void run(final int zoomstart, final int zoomend, final boolean[] SelectedMaps) {
		// Reset so an earlier abort does not stop this run.
		cancel = false;

		final ProgressDialog progressDlg = new ProgressDialog(ctx());
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		progressDlg.setMessage(ctx().getString(R.string.deleting_tiles));
		progressDlg.setCancelable(true);
		progressDlg.setCanceledOnTouchOutside(false);
		progressDlg.setButton(
				ctx().getResources().getString(
						R.string.mnu_DnldTiles_abortButton),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						checkCancel();
					}
				});
		progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				checkCancel();
			}
		});

		Runnable r = new Runnable() {
			public void run() {
				try {
					String[] values = ctx().getResources().getStringArray(
							R.array.MapTypesDirNames);
					// m indexes both the checked flags and MapTypesDirNames; both loops stop at
					// their next check once cancel is set.
					for (int m = 0; m < SelectedMaps.length && !cancel; m++) {
						if (SelectedMaps[m]) {
							for (int z = zoomstart; z <= zoomend && !cancel; z++) {
								// Each map type and zoom level is its own directory, removed
								// whole.
								String dirFname = Storage.getPath(values[m], z);

								File dir = new File(dirFname);

								deleteDir(dir);
							}
						}
					}
				} catch (Exception e) {

				}
				// Reached whether the loops finished, were cancelled or threw, so the progress
				// dialog always closes.
				progressDlg.dismiss(); 
			}
		};

		new Thread(r, "Deleting tiles").start();

		progressDlg.show();
	}

	public void onItemsSelected(boolean[] selected) {
	}

	// Deletes dir together with all files and subdirectories under it.
	public static boolean deleteDir(File dir) {
		// Depth first: children go before their parent, and the first failure stops the walk with
		// false and leaves the rest in place; a plain file skips the loop and is deleted directly.
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// The directory is now empty so delete it
		return dir.delete();
	}

}
