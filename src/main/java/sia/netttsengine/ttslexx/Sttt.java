/*
 * Settings screen whose switches save straight into the app's shared preferences and mirror three
 * options into static fields of Main. The notification switch shows the saved choice only while
 * the system allows the app's notifications. Turning it on while they are denied opens the app's
 * system details page, and onResume re-reads the permission on return. suppressListeners brackets
 * that programmatic refresh so it neither saves nor reopens settings.
 */
package sia.netttsengine.ttslexx;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import java.util.Locale;

public class Sttt extends Activity
{
private NotificationManager notificationManager;
private boolean notificationsAllowed;
private boolean suppressListeners;
private Switch showSwitch;
/**
 * Effective switch state from the last refresh, b_Show AND notificationsAllowed; onResume compares
 * against it to detect a change.
 */
private boolean lastShowState;

private SharedPreferences prefs;
private void closeScreen(View _v) {finish();}

/**
 * The preference stores the raw wish, so b_Show can stay true while the switch shows off because
 * notifications are denied.
 */
private void onShowChanged(CompoundButton _bv, boolean _b)
	{
	// do not save value on check box programmatically changing
	if(!suppressListeners) prefs.edit().putBoolean("b_Show", _b).apply();
	// follow system notifications settings denial
	if(_b && !suppressListeners && !notificationsAllowed)
		{
		Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.setData(Uri.parse("package:sia.netttsengine.ttslexx"));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(i);
		}
	}

private void onNetworkChanged(CompoundButton _bv, boolean _b)
	{
	Main.netEnabled = _b;
	// Disabling network voices also clears useNetwork, and both flags are saved in one edit, so a
	// stored b_Network true never sits beside b_EnableNet false.
	if(!_b) Main.useNetwork = false;
	prefs.edit().putBoolean("b_EnableNet", Main.netEnabled)
			.putBoolean("b_Network", Main.useNetwork).apply();
	}
private void onDotChanged(CompoundButton _bv, boolean _b)
	{Main.showDots = _b; prefs.edit().putBoolean("b_Dot", Main.showDots).apply();}
private void onEeChanged(CompoundButton _bv, boolean _b)
	{Main.speakEe = _b; prefs.edit().putBoolean("b_Ee", Main.speakEe).apply();}

@Override protected void onCreate(Bundle _b)
	{
	super.onCreate(_b);
	// The Russian locale is matched by its three-letter codes; any other locale gets the English
	// labels.
	final boolean isRU = Main.locale.equals(new Locale("rus", "RUS", ""));
	notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	prefs = getSharedPreferences("sia.netttsengine.ttslexx_preferences", MODE_PRIVATE);
	setContentView(R.layout.sttt);
	findViewById(R.id.iv_StttBack).setOnClickListener(_v -> closeScreen(_v));

	showSwitch = findViewById(R.id.sw_Show);
	showSwitch.setText(isRU ? "Уведомление" : "Notification");
	notificationsAllowed = true;
	// Below API 24 this query is not made, so notifications count as allowed.
	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		notificationsAllowed = notificationManager.areNotificationsEnabled();
	lastShowState = prefs.getBoolean("b_Show", false) && notificationsAllowed;
	showSwitch.setChecked(lastShowState);
	showSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
			onShowChanged(buttonView, isChecked));

	final Switch NetSwitch = findViewById(R.id.sw_EnableNet);
	NetSwitch.setText(isRU ? "Онлайн голоса" : "Network voices");
	NetSwitch.setChecked(Main.netEnabled);
	NetSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
			onNetworkChanged(buttonView, isChecked));

	final Switch DotSwitch = findViewById(R.id.sw_Dot);
	DotSwitch.setText(isRU ? "Удаление точек в конце предложений" : "Removing periods at the end of sentences");
	DotSwitch.setChecked(Main.showDots);
	DotSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
			onDotChanged(buttonView, isChecked));

	final Switch EeSwitch = findViewById(R.id.sw_Ee);
	// The Ee option is hidden outside the Russian locale but is still initialized and wired to its
	// listener.
	EeSwitch.setVisibility(isRU ? View.VISIBLE : View.GONE);
	EeSwitch.setChecked(Main.speakEe);
	EeSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
			onEeChanged(buttonView, isChecked));
	}

@Override protected void onResume()
	{
	super.onResume();
	// do not save value on check box programmatically changing
	suppressListeners = true;
	// Example: b_Show saved true and the user denied notifications in system settings, so last is
	// true, the new state false, and Upd gets flipped.
	boolean last = lastShowState;
	notificationsAllowed = true;
	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		notificationsAllowed = notificationManager.areNotificationsEnabled();
	lastShowState = prefs.getBoolean("b_Show", false) && notificationsAllowed;
	showSwitch.setChecked(lastShowState);
	// Upd is inverted rather than set, so every write is guaranteed to differ from the stored
	// value.
	if(last != lastShowState) // toggle the Upd flag so that preference listeners see a change
		prefs.edit().putBoolean("Upd", !prefs.getBoolean("Upd", false)).apply();
	suppressListeners = false;
	}

/**
 * Opens PP in a new task kept out of recents; public with a View parameter, so it can serve as a
 * layout click handler.
 */
public void viewPP(View _v) {startActivity(new Intent(this, PP.class)
																			.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
																									| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));}
}
