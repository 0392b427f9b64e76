/*
 * Builds a two-page settings screen on a ViewFlipper. The first page lists options read from the
 * Settings singleton. The second page is refilled with a single-choice list when some multi-option
 * rows are tapped. Check rows write each toggle straight back to Settings. Multi-option rows are
 * routed by their string-resource tag, either to a builder that fills the second list through
 * updateList2 and slides it in with goTo2, or to a dialog for brightness, device IDs, Bluetooth,
 * tile deletion or a daily data-usage graph. Picking a value stores it, updates the row subtitle
 * and slides back with goTo1. A language or device-ID change can end the process.
 */
package lanvorix.taxi.app.fragments;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import bluetooth.BluetoothChat;

import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphView.LegendAlign;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewSeries.GraphViewSeriesStyle;
import com.jjoe64.graphview.GraphViewStyle;
import com.jjoe64.graphview.LineGraphView;

import lanvorix.taxi.app.DataUsage;
import lanvorix.taxi.app.DeviceCredentials;
import lanvorix.taxi.app.LongComparator;
import lanvorix.taxi.app.MainActivity;
import lanvorix.taxi.app.R;
import lanvorix.taxi.app.UsageComparator;

import gr.lanvorix.map.DeleteTilesDialog;
import gr.lanvorix.map.Preferences;
import gr.lanvorix.map.Storage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

import objects.Settings;
import objects.TrafficStatistics;

import routing.ExternalGPSRouteProviders;

import sectioned.list.CheckEntryItem;
import sectioned.list.EntryAdapter;
import sectioned.list.Item;
import sectioned.list.MultiSelEntryItem;
import sectioned.list.PlainTextEntryItem;
import sectioned.list.SectionItem;

/**
 * Keeps the flipper and both list views for the life of the created view; every helper below that
 * touches them assumes onCreateView has already run.
 */
public class ListSettingsFragment extends Fragment {

	private CheckBox romanianFlagCheckBox;
	private CheckBox greekFlagCheckBox;
	private CheckBox britishFlagCheckBox;
	/**
	 * Language code captured when the view is built; the language listener compares each new
	 * choice with it to decide whether to ask for a restart, so switching away and back to this
	 * code asks for nothing.
	 */
	private String initialLanguage;

	/**
	 * goTo2 shows child 1 right after the second list is filled, and goTo1 returns to child 0.
	 */
	private ViewFlipper flipper;
	/**
	 * These codes are both the values passed to Settings.setCurrent_language and the tags of the
	 * rows in the language list.
	 */
	private final static String ENGLISH_LANGUAGE_CODE = "en";
	private final static String GREEK_LANGUAGE_CODE = "el";
	private final static String ROMANIAN_LANGUAGE_CODE = "ro";
	/**
	 * Self reference so the OK button's anonymous listener can pass this fragment to
	 * dismissFragment, because this inside that listener means the listener.
	 */
	private ListSettingsFragment fragment;
	private ListView simple_list_view1;
	private ListView simple_list_view2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = inflater.inflate(R.layout.list_settings, container, false);

		fragment = this;

		flipper = (ViewFlipper) view.findViewById(R.id.settingsListFlipper);

		simple_list_view1 = (ListView) view.findViewById(R.id.simple_listView1);
		simple_list_view2 = (ListView) view.findViewById(R.id.simple_listView2);

		// Read before any language row can be changed, so it holds the language that was active
		// when this view was built.
		initialLanguage = Settings.get_instance().getCurrent_language();
		// Shows the manual in a WebView inside a dialog that back cannot dismiss; the page path
		// includes the current language code, so the manual follows the chosen language, and only
		// OK closes it.
		view.findViewById(R.id.applicationManual).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder b = new AlertDialog.Builder(
								getActivity());
						b.setTitle(R.string.app_name);
						WebView wb = new WebView(getActivity());
						wb.loadUrl("http://www.manuals.example/Manuals/Driver/"
								+ Settings.get_instance().getCurrent_language()
								+ "/index.htm");
						b.setCancelable(false);
						b.setView(wb);
						b.setPositiveButton(android.R.string.ok, null);
						b.create().show();
					}
				});

		// Row order here is display order. Each multi-option row carries a string resource ID as
		// its tag, and the click handler picks the action by that tag rather than by position.
		ArrayList<Item> items = new ArrayList<Item>();
		items.add(new SectionItem(getString(R.string.general)));
		// Check rows get their initial state and a listener that writes each toggle to Settings at
		// once; there is no separate save step for them.
		items.add(new CheckEntryItem(getString(R.string.autoroute_text),
				Settings.get_instance().isAutorouteIncoming(),
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Settings.get_instance().setAutorouteIncoming(
								isChecked);
					}
				}));
		items.add(new MultiSelEntryItem(getString(R.string.navigation_source),
				navigationSourceName(Settings.get_instance()
						.getNavigation_source()), R.string.navigation_source));
		items.add(new MultiSelEntryItem(getString(R.string.map_type),
				getMapTypeName(Settings.get_instance().getMap_type()),
				R.string.map_type));
		items.add(new MultiSelEntryItem(getString(R.string.distance_units),
				distanceUnit(Settings.get_instance().getDistance_units()),
				R.string.distance_units));
		// Company name and device ID come from the activity's current credentials. The company row
		// is plain text, and the plain branch below reacts only to the Bluetooth tag, so tapping
		// it does nothing.
		items.add(new PlainTextEntryItem(getString(R.string.company_name), MainActivity.getActivity().deviceCredentials.getServerName(), 
				R.string.company_name));
		items.add(new MultiSelEntryItem(getString(R.string.active_device_id), 
				String.valueOf(MainActivity.getActivity().deviceCredentials.getTaxino()), R.string.active_device_id));
		// Subtitle shows the approximate cache size in megabytes; showDeleteTilesDialog recomputes
		// it when its dialog is dismissed.
		items.add(new MultiSelEntryItem(getString(R.string.delete_map_tiles),
				updateCacheSizeLabel(), R.string.delete_map_tiles));
		items.add(new MultiSelEntryItem(getString(R.string.location_icon),
				locationIcon(Settings.get_instance().getLocation_icon()),
				R.string.location_icon));
		items.add(new MultiSelEntryItem(getString(R.string.data_usage),
				getString(R.string.data_usage_explain), R.string.data_usage));
		items.add(new MultiSelEntryItem(getString(R.string.brightness),
				formatBrightness(Settings.get_instance().getBrightness()),
				R.string.brightness));
		items.add(new MultiSelEntryItem(getString(R.string.countdown_sounds),
				currentCountDownSound(Settings.get_instance()
						.getCountDownSound()), R.string.countdown_sounds));
		// Switching auto-brightness off reapplies the stored manual brightness at once; switching
		// it on only stores the flag and toggles AutomaticBrightness.
		items.add(new CheckEntryItem(getString(R.string.autoBrightness),
				Settings.get_instance().isAutoBrightness(),
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Settings.get_instance().setAutoBrightness(isChecked);
						AutomaticBrightness.toggleState(isChecked);
						if (!isChecked) {
							MainActivity.setDeviceBrightness(Settings
									.get_instance().getBrightness());
						}
					}
				}));
		// Besides storing the flag, asks the activity to refresh its promo text so the change
		// shows without reopening anything.
		items.add(new CheckEntryItem(getString(R.string.promo_text), Settings
				.get_instance().isPromoTextEnabled(),
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Settings.get_instance().setPromoTextEnabled(isChecked);
						MainActivity.getActivity().updatePromoText();
					}
				}));
		items.add(new CheckEntryItem(getString(R.string.bring_to_front_when_close), Settings
				.get_instance().isAutoBringToFront(),
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Settings.get_instance().setAutoBringToFront(isChecked);
					}
				}));
		items.add(new CheckEntryItem(getString(R.string.raw_gps_data),
				Settings.get_instance().isRaw_gps(),
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Settings.get_instance().setRaw_gps(isChecked);
					}
				}));
		// Subtitle is the stored device name when BluetoothChat reports that device connected;
		// otherwise it is the insecure-connect label.
		items.add(new PlainTextEntryItem(
				getString(R.string.bluetooth_device),
				BluetoothChat.deviceIsConnected(Settings.get_instance().getBluetoothDevice()) ? 
						Settings.get_instance().getBluetoothDeviceName() : getString(R.string.insecure_connect), 
				R.string.bluetooth_device));
		items.add(new SectionItem(getString(R.string.language_help,
				getString(R.string.language))));
		// The box shows manual mode, stored inverted in auto_language: checked means auto_language
		// is false, and only then does the language row below open its list.
		items.add(new CheckEntryItem(getString(R.string.manual_language), !Settings
				.get_instance().isAuto_language(),
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Settings.get_instance().setAuto_language(!isChecked);
					}
				}));
		// Title and tag differ here; the click handler matches the tag R.string.language, not the
		// title text.
		items.add(new MultiSelEntryItem(getString(R.string.language_help,
				getString(R.string.language)), codeToLiteralLanguage(Settings
				.get_instance().getCurrent_language()), R.string.language));

		EntryAdapter adapter = new EntryAdapter(MainActivity.getActivity(),
				items);

		simple_list_view1.setAdapter(adapter);

		// Dispatches by item type. Check rows flip their box, multi rows are routed by tag, and
		// plain rows react only to the Bluetooth tag. A null item or a section header is ignored.
		simple_list_view1.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Item i = (Item) parent.getAdapter()
						.getItem(position);
				if (i != null && !i.isSection()) {

					if (i.itemType().equals(
							EntryAdapter.ItemTypes.CHECK)) {
						CheckEntryItem ei = (CheckEntryItem) i;
						// The new state is the inverse of the item's stored flag, not of the view;
						// the row's own check box is passed so the visible box follows.
						ei.setChecked((CheckBox) v
								.findViewById(R.id.list_item_entry_radio),
								!ei.isChecked);
					} else if (i.itemType().equals(
							EntryAdapter.ItemTypes.MULTI)) {
						MultiSelEntryItem ei = (MultiSelEntryItem) i;
						// The language and brightness rows respond only while their automatic mode
						// is off; in automatic mode the tap falls through every branch and nothing
						// opens.
						if (ei.tag == R.string.distance_units) {
							showDistanceUnitsList2(ei);
						} else if (ei.tag == R.string.language
								&& !Settings.get_instance()
										.isAuto_language()) {
							showLanguageList2(ei);
						} else if (ei.tag == R.string.server_ip
								|| ei.tag == R.string.server_port
								|| ei.tag == R.string.ip
								|| ei.tag == R.string.port) {
							// Server and GPS-emulator address tags open a free-text editor that
							// stores the typed value under the matching setting.
							showAlertText(ei.title, ei.subtitle, ei.tag,
									ei);
						} else if (ei.tag == R.string.map_type) {
							showMapTypeList2(ei);
						} else if (ei.tag == R.string.navigation_source) {
							showNavigationSourceList2(ei);
						} else if (ei.tag == R.string.delete_map_tiles) {
							showDeleteTilesDialog(ei);
						} else if (ei.tag == R.string.location_icon) {
							showLocationIconList2(ei);
						} else if (ei.tag == R.string.countdown_sounds) {
							showCountDownList2(ei);
						} else if (ei.tag == R.string.data_usage) {
							showDataUsage();
						} else if (ei.tag == R.string.active_device_id) {
							showDeviceIDDialog(ei);
						} else if (ei.tag == R.string.brightness
								&& !Settings.get_instance()
										.isAutoBrightness()) {
							showBrightnessSlider(Settings.get_instance()
									.getBrightness(), ei);
						}

					} else if (i.itemType().equals(
							EntryAdapter.ItemTypes.PLAIN)) {
						PlainTextEntryItem ei = (PlainTextEntryItem) i;
						if(ei.tag == R.string.bluetooth_device){
							showBluetoothOptions();
						}
					}
				}
			}

			// The secure connect button appears only when a device address is stored; the insecure
			// button is always present. Either button starts BluetoothChat with Init when no
			// instance exists yet. Otherwise the secure one connects to the stored address and the
			// insecure one requests a new connection.
			private void showBluetoothOptions() {
				Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.bluetooth_device);
				builder.setNegativeButton(android.R.string.cancel, null);
				final String dev = Settings.get_instance().getBluetoothDevice();
				String name = Settings.get_instance().getBluetoothDeviceName();
				if(dev != null){
					//secure connect
					builder.setNeutralButton(getString(R.string.connect_to, name), new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(BluetoothChat.get_instance() == null){
								BluetoothChat.Init(MainActivity.getActivity());
							}else{
								BluetoothChat.connectTo(BluetoothChat.get_instance(), dev);
							}
						}
					});
				}
				//insecure connect
				builder.setPositiveButton(R.string.insecure_connect, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(BluetoothChat.get_instance() == null){
							BluetoothChat.Init(MainActivity.getActivity());
						}else{
							BluetoothChat.requestConnect();
						}
					}
				});
				builder.create().show();
			}

			// Previews brightness live. Every slider move sets the device brightness and the row
			// subtitle, but only OK writes Settings. The slider range is 0 to 100, and a value of
			// 40 shows as "40%".
			private void showBrightnessSlider(int brightness,final MultiSelEntryItem ei){
				Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.adjust_brightness)+" - "+
						formatBrightness(brightness));
				
				LinearLayout rl = new LinearLayout(getActivity());
				rl.setOrientation(LinearLayout.VERTICAL);

				final SeekBar bright = new SeekBar(getActivity());
				bright.setMax(100);
				// Progress is set before any change listener is attached, so opening the dialog
				// does not apply or overwrite a brightness value.
				bright.setProgress(brightness);
				rl.addView(bright);
				builder.setView(rl);
				builder.setPositiveButton(R.string.OK, new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Settings.get_instance().setBrightness(
								bright.getProgress());
						dialog.dismiss();
					}
				});
				final AlertDialog alert = builder.create();
				// Leaving without OK puts back the brightness that is saved.
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						MainActivity.setDeviceBrightness(Settings.get_instance().getBrightness());
						ei.setSubtitle(null, formatBrightness(Settings.get_instance().getBrightness()));
					}
				});
				alert.show();
				// Attached only after show. Each move retitles the dialog, applies the level to
				// the device and updates the subtitle; dragging to 65 shows "65%" and sets the
				// device to 65 without saving it.
				bright
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(
									SeekBar seekBar, int brightness,
									boolean fromUser) {
								alert
										.setTitle(getString(R.string.adjust_brightness)
												+ " - "
												+ formatBrightness(brightness));
								MainActivity.setDeviceBrightness(brightness);
								ei.setSubtitle(
										null,
										formatBrightness(brightness));
							}

							@Override
							public void onStartTrackingTouch(
									SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(
									SeekBar seekBar) {
							}
						});
			}
			// The change button is offered only when more than one credential exists, so with a
			// single ID only add and cancel appear. Both action buttons dismiss this dialog before
			// opening the next screen.
			private void showDeviceIDDialog(final MultiSelEntryItem ei) {
				final ArrayList<DeviceCredentials> dcrs = MainActivity.getDeviceCredentials(false);
				Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.device_id_action);
				if(dcrs.size() > 1){
					builder.setPositiveButton(R.string.change_id, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							showDeviceList2(ei, dcrs);
						}
					});
				}
				builder.setNeutralButton(R.string.add_id, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showAddIdDialog(ei);
					}
				});
				builder.setNegativeButton(R.string.CANCEL_BTN, null);
				final AlertDialog alert = builder.create();
				alert.show();
			}

			// Lays SetDeviceFragment over the activity's fragment container. When it calls back,
			// the fragment is removed and the device list is rebuilt from freshly read
			// credentials, so a newly added ID appears.
			private void showAddIdDialog(final MultiSelEntryItem ei) {
				final SetDeviceFragment setDeviceFragment = new SetDeviceFragment();
				setDeviceFragment.setOriginated_from_main(false);
				setDeviceFragment.setCallback(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MainActivity.getActivity().dismissFragment(setDeviceFragment);
						final ArrayList<DeviceCredentials> dcrs = MainActivity.getDeviceCredentials(false);
						showDeviceList2(ei, dcrs);
					}
				});
				// The container is looked up again and made clickable with a translucent
				// background, so a tap on it is consumed there instead of reaching the views
				// behind it.
				MainActivity.getActivity().fragmentsContainer = (RelativeLayout) MainActivity
						.getActivity().findViewById(R.id.fragmentsContainer);
				FragmentManager fragmentManager = MainActivity.getActivity()
						.getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				fragmentTransaction.add(R.id.fragmentsContainer,
						setDeviceFragment);
				MainActivity.getActivity().fragmentsContainer
						.setClickable(true);
				MainActivity.getActivity().fragmentsContainer
						.setBackgroundColor(getResources().getColor(
								R.color.black_transparent));
				// commitAllowingStateLoss lets the transaction run even after the activity has
				// saved its state, at the cost of the change not being restored with that state.
				fragmentTransaction.commitAllowingStateLoss();
			}

			// The graph is drawn into a padded vertical layout before the dialog is created; with
			// no usage data drawGraph adds nothing and the dialog shows only its title and OK.
			private void showDataUsage() {
				Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.data_usage);
				builder.setPositiveButton(R.string.OK, null);
				LinearLayout ll = new LinearLayout(getActivity());
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setPadding(10, 10, 10, 10);
				drawGraph(ll);
				builder.setView(ll);
				AlertDialog alert = builder.create();
				alert.show();
			}

			// Each credential becomes a check row tagged with its index in dcrs, so the listener
			// can parse the tag and fetch the same DeviceCredentials back.
			private void showDeviceList2(final MultiSelEntryItem ei, final ArrayList<DeviceCredentials> dcrs) {
				ArrayList<Item> items = new ArrayList<Item>();

				OnCheckedChangeListener listener = new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						String tag = (String) buttonView.getTag();
						int tg = Integer.valueOf(tag);
						final DeviceCredentials cr = dcrs.get(tg);
						// Both checking and unchecking are saved to the database; only checking
						// logs out and asks for a restart.
						cr.setActive(isChecked);
						MainActivity.getActivity().getDb_helper().updateDeviceCredentials(cr);
						if(isChecked){
							// Logs out before the prompt. The prompt cannot be cancelled and its
							// only button kills the process, so the newly active ID is used from
							// the next start.
							MainActivity.getActivity().logInOut(null);
							Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(R.string.restart_required_ttl);
							builder.setMessage(R.string.restart_required_device_id);
							builder.setCancelable(false);
							builder.setPositiveButton(R.string.restart_now, new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Process.killProcess(Process.myPid());
								}
							});
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					}
				};

				items.add(new SectionItem(ei.title));
				for (DeviceCredentials cr : dcrs) {
					items.add(new CheckEntryItem(String.valueOf(cr.getTaxino()),
							cr.isActive(),
							listener, String.valueOf(dcrs.indexOf(cr))));
				}
				updateList2(items, simpleRadioGroupListener());
			}

			// Two fixed choices, 0 for the arrow and 1 for the taxi. The chosen index is stored,
			// shown in the subtitle and passed to the map view so the position icon changes at
			// once.
			private void showLocationIconList2(final MultiSelEntryItem ei) {
				ArrayList<Item> items = new ArrayList<Item>();

				OnCheckedChangeListener listener = new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						String tag = (String) buttonView.getTag();
						if (isChecked) {
							int tg = Integer.valueOf(tag);
							Settings.get_instance().setLocation_icon(tg);

							ei.setSubtitle(null, locationIcon(tg));
							// Only 0 selects the position icon; any other value, including 1,
							// selects the taxi icon.
							MainActivity.getActivity()._mapview
									.bMapCurChangeIcon(tg == 0 ? R.drawable.position_icon
											: R.drawable.taxi_icon);

						}
					}
				};
				items.add(new SectionItem(ei.title));
				items.add(new CheckEntryItem(getString(R.string.arrow),
						Settings.get_instance().getLocation_icon() == 0,
						listener, String.valueOf(0)));
				items.add(new CheckEntryItem(getString(R.string.taxi),
						Settings.get_instance().getLocation_icon() == 1,
						listener, String.valueOf(1)));
				updateList2(items, simpleRadioGroupListener());
			}

			// The subtitle refresh runs on dismiss, so the size shown reflects whatever the dialog
			// deleted.
			private void showDeleteTilesDialog(final MultiSelEntryItem ei) {
				DeleteTilesDialog dtd = new DeleteTilesDialog(
						MainActivity.getActivity());
				dtd.show();
				dtd.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						ei.setSubtitle(null, updateCacheSizeLabel());
					}
				});
			}

			// One row per provider enum value, tagged with its numeric id; the listener maps the
			// id back with providerByID before storing the provider.
			private void showNavigationSourceList2(
					final MultiSelEntryItem ei) {
				ArrayList<Item> items = new ArrayList<Item>();

				OnCheckedChangeListener listener = new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						String tag = (String) buttonView.getTag();
						if (isChecked) {
							ExternalGPSRouteProviders provider = ExternalGPSRouteProviders
									.providerByID(Integer.valueOf(tag));
							Settings.get_instance().setNavigation_source(
									provider);
							ei.setSubtitle(null,
									navigationSourceName(provider));
						}
					}
				};

				items.add(new SectionItem(ei.title));
				for (ExternalGPSRouteProviders i : ExternalGPSRouteProviders
						.values()) {
					items.add(new CheckEntryItem(
							navigationSourceName(i),
							Settings.get_instance().getNavigation_source()
									.equals(i), listener, String.valueOf(i
									.getId())));
				}
				updateList2(items, simpleRadioGroupListener());
			}

			// A map type is a position in the MapTypesNames array. Row i is tagged i, and that
			// index is written both to Settings and to the map Preferences, so choosing the third
			// name stores 2.
			private void showMapTypeList2(final MultiSelEntryItem ei) {
				ArrayList<Item> items = new ArrayList<Item>();

				OnCheckedChangeListener listener = new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						String tag = (String) buttonView.getTag();
						if (isChecked) {

							Settings.get_instance().setMap_type(Integer.valueOf(tag));
							Preferences.setMapType(Integer.valueOf(tag));
							MainActivity.getActivity().toggleNoMapCustomerImage();
							ei.setSubtitle(null, getMapTypeName(Integer.valueOf(tag)));

						}
					}
				};
				items.add(new SectionItem(ei.title));

				String[] names = getActivity().getResources().getStringArray(
						R.array.MapTypesNames);

				for (int i = 0; i < names.length; i++) {
					items.add(new CheckEntryItem(names[i], Settings
							.get_instance().getMap_type() == i, listener,
							String.valueOf(i)));
				}

				updateList2(items, simpleRadioGroupListener());
			}

			// Rows are tagged with the language codes. A choice is stored only while manual mode
			// is on. The restart prompt appears only when the new code differs from
			// initialLanguage, and Cancel keeps the new code stored without restarting.
			private void showLanguageList2(final MultiSelEntryItem ei) {
				ArrayList<Item> items = new ArrayList<Item>();

				OnCheckedChangeListener listener = new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean checked) {
						String tag = (String) buttonView.getTag();
						if (checked
								&& !Settings.get_instance()
										.isAuto_language()) {
							Settings.get_instance()
									.setCurrent_language(tag);
							if (!initialLanguage.equals(tag)) {

								Builder builder = new AlertDialog.Builder(
										getActivity());
								builder
										.setTitle(R.string.restart_required_ttl);
								builder
										.setMessage(getString(
												R.string.restart_required_msg,
												getString(R.string.restart_now),
												getString(R.string.CANCEL_BTN)));
								builder.setPositiveButton(
										R.string.restart_now,
										new OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												Process
														.killProcess(Process
																.myPid());
											}
										});
								builder
										.setNegativeButton(
												R.string.CANCEL_BTN,
												new OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												});
								AlertDialog dialog = builder.create();
								dialog.show();
							}
						}
						// Also runs when a box is unchecked, so the subtitle mirrors the stored
						// language after any change event.
						ei
								.setSubtitle(null, codeToLiteralLanguage(Settings
										.get_instance()
										.getCurrent_language()));
					}
				};

				items.add(new SectionItem(ei.title));
				items.add(new CheckEntryItem(getString(R.string.english),
						Settings.get_instance()
								.getCurrent_language().equals(ENGLISH_LANGUAGE_CODE),
						listener, ENGLISH_LANGUAGE_CODE));
				items.add(new CheckEntryItem(getString(R.string.greek),
						Settings.get_instance()
								.getCurrent_language().equals(GREEK_LANGUAGE_CODE),
						listener, GREEK_LANGUAGE_CODE));
				items.add(new CheckEntryItem(getString(R.string.romanian),
						Settings.get_instance()
								.getCurrent_language().equals(ROMANIAN_LANGUAGE_CODE),
						listener, ROMANIAN_LANGUAGE_CODE));
				updateList2(items, simpleRadioGroupListener());
			}

			// The tags are the literal strings metric and imperial, the same values Settings
			// stores and distanceUnit compares against.
			private void showDistanceUnitsList2(final MultiSelEntryItem ei) {
				ArrayList<Item> items = new ArrayList<Item>();

				OnCheckedChangeListener listener = new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean checked) {
						String tag = (String) buttonView.getTag();
						if (checked) {
							Settings.get_instance().setDistance_units(
									tag);
						}
						ei
								.setSubtitle(null, distanceUnit(Settings.get_instance()
										.getDistance_units()));
					}
				};

				items.add(new SectionItem(ei.title));
				items.add(new CheckEntryItem(getString(R.string.metric),
						Settings.get_instance().getDistance_units()
								.equals("metric"), listener,
						"metric"));
				items.add(new CheckEntryItem(getString(R.string.imperial),
						Settings.get_instance().getDistance_units()
								.equals("imperial"),
						listener, "imperial"));
				updateList2(items, simpleRadioGroupListener());
			}

			// Values 0, 1 and 2 match the three cases of currentCountDownSound, which turns the
			// stored choice into the subtitle.
			protected void showCountDownList2(final MultiSelEntryItem ei) {
				ArrayList<Item> items = new ArrayList<Item>();

				OnCheckedChangeListener listener = new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						String tag = (String) buttonView.getTag();
						if (isChecked) {
							int tg = Integer.valueOf(tag);
							Settings.get_instance()
									.setCountDownSound(tg);
							ei.setSubtitle(null, currentCountDownSound(tg));
						}
					}
				};
				items.add(new SectionItem(ei.title));
				int selection = Settings.get_instance()
						.getCountDownSound();
				items.add(new CheckEntryItem(getString(R.string.no_countdown_s),
						selection == 0, listener, String.valueOf(0)));
				items.add(new CheckEntryItem(getString(R.string.countdown_s_begin),
						selection == 1, listener, String.valueOf(1)));
				items.add(new CheckEntryItem(getString(R.string.countdown_s_full),
						selection == 2, listener, String.valueOf(2)));

				updateList2(items, simpleRadioGroupListener());
			}

			// Makes the sub-list act like a radio group. A tap unchecks every check row, checks
			// the tapped one and slides back to the main list. Section headers and null items are
			// ignored, so tapping the title stays on the sub-list.
			private AdapterView.OnItemClickListener simpleRadioGroupListener() {
				return new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						Item i = (Item) parent.getAdapter()
								.getItem(position);
						if (i != null && !i.isSection()) {
							deselectAllOther(parent.getAdapter(),
									position);
							((CheckEntryItem) i).setChecked(null,
									true);
							goTo1();
						}
					}
				};
			}
		});

		// OK only removes the fragment; the values were already written by each listener when they
		// changed.
		RelativeLayout ok = (RelativeLayout) view
				.findViewById(R.id.settingsFrgOkButton);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity())
						.dismissFragment(fragment);

			}
		});

		return view;
	}


	/**
	 * Maps 0, 1 and 2 to their labels; any other value leaves str null, and null is returned.
	 */
	private String currentCountDownSound(Integer countDownSound) {
		String str = null;
		switch(countDownSound){
		case 0:
			str = getActivity().getString(R.string.no_countdown_s);
			break;
		case 1:
			str = getActivity().getString(R.string.countdown_s_begin);
			break;
		case 2:
			str = getActivity().getString(R.string.countdown_s_full);
			break;
		}
		return str;
	}

	/**
	 * Appends a percent sign, so 75 becomes "75%".
	 */
	private String formatBrightness(Integer integer) {
		return String.format("%d%%", integer);
	}

	/**
	 * Measures the SD cache folder through Storage.dirSize and formats it in megabytes with the
	 * approx_size string. The disk is read again on every call.
	 */
	public String updateCacheSizeLabel() {
		return getString(R.string.approx_size, toMegabytes(Storage.dirSize(Storage._StorageSDCacheRootFolder)));
	}

	/**
	 * Any value other than 0 is labelled taxi.
	 */
	private String locationIcon(int location_icon) {
		return location_icon == 0 ? getString(R.string.arrow)
				: getString(R.string.taxi);
	}

	private String navigationSourceName(
			ExternalGPSRouteProviders navigation_source) {
		return navigation_source.getScreenName();
	}

	/**
	 * The map type is used directly as an array index, so it must lie within the bounds of
	 * MapTypesNames.
	 */
	private String getMapTypeName(int map_type) {
		String[] names = getActivity().getResources().getStringArray(
				R.array.MapTypesNames);
		return names[map_type];
	}

	/**
	 * Edits one text value. Server IP and GPS emulator IP are stored as typed, while ports are
	 * parsed as integers. A port that does not parse, such as "80a", is silently skipped, leaving
	 * the setting and the subtitle unchanged. Cancel also changes nothing, and back cannot dismiss
	 * the dialog.
	 */
	protected void showAlertText(String title, String subtitle, final int tag,
			final MultiSelEntryItem ei) {
		Builder builder = new AlertDialog.Builder(getActivity());
		final EditText txtv = new EditText(getActivity());
		txtv.setText(subtitle);
		builder.setView(txtv);
		builder.setTitle(title);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.CANCEL_BTN, null);
		builder.setPositiveButton(R.string.SAVE, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (tag == R.string.server_ip) {
					Settings.get_instance().setServer_ip(
							txtv.getText().toString());
					ei.setSubtitle(null, Settings.get_instance().getServer_ip());
				} else if (tag == R.string.server_port) {
					try {
						int port = Integer.parseInt(txtv.getText().toString());
						Settings.get_instance().setServer_port(port);

						ei.setSubtitle(null, String.valueOf(Settings.get_instance()
								.getServer_port()));
					} catch (NumberFormatException ex) {
					}
				} else if (tag == R.string.ip) {
					Settings.get_instance().setGps_emulator_ip(
							txtv.getText().toString());
					ei.setSubtitle(null, Settings.get_instance().getGps_emulator_ip());
				} else if (tag == R.string.port) {
					try {
						int port = Integer.parseInt(txtv.getText().toString());
						Settings.get_instance().setGps_emulator_port(port);

						ei.setSubtitle(null, String.valueOf(Settings.get_instance()
								.getGps_emulator_port()));
					} catch (NumberFormatException ex) {
					}
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Any code other than en or el falls through to Romanian, so "de" would be shown as Romanian.
	 */
	private String codeToLiteralLanguage(String code) {
		return code.equals(ENGLISH_LANGUAGE_CODE) ? getString(R.string.english)
				: code.equals(GREEK_LANGUAGE_CODE) ? getString(R.string.greek)
						: getString(R.string.romanian);
	}

	/**
	 * Unchecks every check row in the adapter, the one at pos included; the caller checks the
	 * tapped row right after, so exactly one row ends up selected.
	 */
	private void deselectAllOther(Adapter adapter, final int pos) {
		for (int i = 0; i < adapter.getCount(); i++) {
			Item itm = (Item) adapter.getItem(i);
			if (itm.itemType().equals(EntryAdapter.ItemTypes.CHECK))
				((CheckEntryItem) itm).setChecked(null, false);
		}
	}

	/**
	 * Replaces the second list's adapter and click listener on every call, so the sub-list never
	 * keeps rows or behaviour from an earlier choice, then slides it into view.
	 */
	protected void updateList2(ArrayList<Item> items,
			AdapterView.OnItemClickListener listener) {
		
		EntryAdapter adapter2 = new EntryAdapter(MainActivity.getActivity(),
				items); 
				simple_list_view2.setAdapter(adapter2);
		simple_list_view2.setOnItemClickListener(listener);
		goTo2();
	}

	/**
	 * The label comes from the stored setting; any stored value other than metric is labelled
	 * imperial.
	 */
	private String distanceUnit(String distance_units) {
		return Settings.get_instance().getDistance_units()
				.equals("metric") ? getString(R.string.metric)
				: getString(R.string.imperial);
	}

	/**
	 * Slides a view in from one parent width to the left over 500 ms; goTo1 pairs it with
	 * outToRightAnimation.
	 */
	public static Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(500);
		return inFromLeft;
	}

	/**
	 * Mirror of inFromLeftAnimation, starting one parent width to the right; goTo2 uses it for the
	 * incoming page.
	 */
	public static Animation inFromRightAnimation() {
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(500);
		return inFromRight;
	}

	/**
	 * Moves the outgoing view from its place to one parent width left over 500 ms; goTo2 uses it.
	 */
	public static Animation outToLeftAnimation() {
		Animation outToLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outToLeft.setDuration(500);
		return outToLeft;
	}

	/**
	 * Moves the outgoing view one parent width right over 500 ms; goTo1 uses it.
	 */
	public static Animation outToRightAnimation() {
		Animation outToRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outToRight.setDuration(500);
		return outToRight;
	}

	/**
	 * The animations are set before setDisplayedChild, so the switch to child 1 slides right to
	 * left instead of jumping.
	 */
	protected void goTo2() {
		flipper.setInAnimation(inFromRightAnimation());
		flipper.setOutAnimation(outToLeftAnimation());
		flipper.setDisplayedChild(1);
	}

	/**
	 * Returns to child 0 sliding left to right, the reverse of goTo2.
	 */
	protected void goTo1() {
		flipper.setInAnimation(inFromLeftAnimation());
		flipper.setOutAnimation(outToRightAnimation());
		flipper.setDisplayedChild(0);
	}

	private void toggleLanguageCheckBoxes(boolean enabled) {
		britishFlagCheckBox.setEnabled(enabled);
		greekFlagCheckBox.setEnabled(enabled);
		romanianFlagCheckBox.setEnabled(enabled);
	}

	/**
	 * Returns the tag of the first checked box, checking English, then Greek, then Romanian;
	 * returns en when none is checked.
	 */
	protected String getCheckedLang() {
		CheckBox[] boxes = new CheckBox[] {britishFlagCheckBox,
				greekFlagCheckBox, romanianFlagCheckBox };
		for (CheckBox bx : boxes) {
			if (bx.isChecked()) {
				return (String) bx.getTag();
			}
		}
		return "en";
	}

	
	/**
	 * Calls TrafficStatistics.insertUsage before reading usage, then plots it as three lines,
	 * total, incoming and outgoing, against entry position, with one date label per entry. A
	 * summary line and the graph are added to the given layout. When usage is null or empty
	 * nothing is added.
	 */
	void drawGraph(LinearLayout layout) {
		TrafficStatistics.insertUsage();
			ArrayList<DataUsage> usage = MainActivity.getDataUsage();
			if (usage != null && usage.size() > 0) {
				Collections.sort(usage,new UsageComparator());
				// All three series use counter as their x value, so point k of each series belongs
				// to the same usage entry.
				GraphViewData[] data = new GraphViewData[usage.size()];
				GraphViewData[] incoming_data = new GraphViewData[usage.size()];
				GraphViewData[] outgoing_data = new GraphViewData[usage.size()];
				int counter = 0;
				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
				String[] hor_labels = new String[usage.size()];
				ArrayList<Long> ttl_dt = new ArrayList<Long>();
				for (DataUsage du : usage) {
					data[counter] = new GraphViewData(counter,
							(du.getIncoming_bytes() + du.getOutgoing_bytes()));
					incoming_data[counter] = new GraphViewData(counter,
							du.getIncoming_bytes());
					outgoing_data[counter] = new GraphViewData(counter,
							du.getOutgoing_bytes());
					hor_labels[counter] = df.format(du.getDate());
					// Totals are collected separately so they can be sorted for the vertical
					// labels without reordering the plotted series.
					ttl_dt.add(du.getIncoming_bytes()+ du.getOutgoing_bytes());
					counter++;
				}
				// daily totals in descending order serve as vertical axis labels, drawn from the top
				Collections.sort(ttl_dt,new LongComparator());
				String[] ver_labels = new String[usage.size()];
				counter = 0;
				for(Long l:ttl_dt){
					// Bytes become megabytes with one decimal, so 1,572,864 bytes is labelled "1.5
					// MB".
					float megabytes = toMegabytes(l);
					ver_labels[counter] = String.format("%.1f MB", megabytes);
					counter++;
				}
				GraphViewSeriesStyle st1 = new GraphViewSeriesStyle();
				st1.color = Color.BLUE;
				GraphViewSeries total_data = new GraphViewSeries(
						getString(R.string.total_data), st1,data);
				

				GraphViewSeriesStyle st2 = new GraphViewSeriesStyle();
				st2.color = Color.RED;
				GraphViewSeries in_data = new GraphViewSeries(
						getString(R.string.in_data),st2, incoming_data);
				

				GraphViewSeriesStyle st3 = new GraphViewSeriesStyle();
				st3.color = Color.GREEN;
				GraphViewSeries out_data = new GraphViewSeries(
						getString(R.string.out_data), st3, outgoing_data);
				

				LineGraphView graphView = new LineGraphView(getActivity(),
						getString(R.string.daily_data_usage));
				
				GraphViewStyle style = new GraphViewStyle();
				style.setHorizontalLabelsColor(Color.BLACK);
				style.setVerticalLabelsColor(Color.BLACK);
				
				graphView.setGraphViewStyle(style);
				
				graphView.setHorizontalGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL);
				graphView.setHorizontalLabels(hor_labels);
				graphView.setVerticalLabels(ver_labels);
				graphView.setDrawBackground(true);
				graphView.addSeries(total_data);
				graphView.addSeries(in_data);
				graphView.addSeries(out_data);
				graphView.setShowLegend(true);
				graphView.setLegendAlign(LegendAlign.BOTTOM);
				graphView.setLegendWidth(200);

				TextView dataStatistics = new TextView(getActivity());
				dataStatistics.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL);
				dataStatistics.setTypeface(Typeface.DEFAULT_BOLD);
				// The summary uses the total of both directions over all entries, in megabytes,
				// and the dates of the first and last entries in the sorted list as the range.
				dataStatistics.setText(String.format(getString(R.string.total_data_consumed_between),
						toMegabytes(sum(usage,0)),df.format(usage.get(0).getDate()),df.format(usage.get(usage.size()-1).getDate())));
				
				layout.addView(dataStatistics);
				layout.addView(graphView);
			
		}

	}
	
	
	// type: 0 = incoming and outgoing, 1 = incoming only, 2 = outgoing only
	private long sum(ArrayList<DataUsage> usage,int type){
		// Type 0 adds both directions. Entries of 100 in and 50 out plus 200 in and 0 out give
		// 350; type 1 gives 300 and type 2 gives 50. Any other type returns 0.
		long ttl = 0L;
		for(DataUsage u:usage){
			if(type==0||type==1)
				ttl += u.getIncoming_bytes();
			if(type==0||type==2)
				ttl += u.getOutgoing_bytes();
		}
		return ttl;
	}

	/**
	 * Divides by 1024 × 1024, so 5,242,880 bytes gives 5.0.
	 */
	private float toMegabytes(long l) {
		return (l / (1024F * 1024F));
	}
	
	/**
	 * Recursively adds the lengths of all files under the directory, descending into each
	 * subdirectory; directories themselves add nothing of their own.
	 */
	public static long folderSize(File directory) {
	    long length = 0;
	    for (File file : directory.listFiles()) {
	        if (file.isFile())
	            length += file.length();
	        else
	            length += folderSize(file);
	    }
	    return length;
	}
}
