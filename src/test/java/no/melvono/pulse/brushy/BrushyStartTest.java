/*
 * Robolectric tests drive BrushyStart through launch, taps, the Menu key and the settings screen,
 * and check what its BrushyView draws and whether the latest wake lock is held. Each test first
 * calls launch, which fills the shared controller, activity and view fields that every helper then
 * uses. frame draws the view once and reduces the canvas history to a label such as "Get ready -
 * 5", "quarter 2, arc 270" or "idle". The tests treat each draw as one second, so a list of labels
 * describes a whole run. The menu helpers press the Menu key and read the items from the newest
 * window that the shadow window manager holds.
 */
package no.melvono.pulse.brushy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class BrushyStartTest {

	/**
	 * Set by launch and only valid after it runs, which is why every test calls launch before
	 * anything else.
	 */
	private ActivityController<BrushyStart> controller;
	private BrushyStart activity;
	private BrushyView view;

	@Test
	public void launchShowsTeethReadsPreferencesAndOffersMenu() {
		Intent launch = launch();

		assertEquals(BrushyStart.class.getName(), launch.getComponent().getClassName());
		assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
		String drawn = draw().getDescription();
		assertTrue(drawn, drawn.contains("drawable/upper") && drawn.contains("drawable/lower"));
		// With no saved preferences, the view starts with 120 brushing seconds, 5 preparation
		// seconds and both touch options on.
		assertEquals(120, view.COUNTERSECONDS);
		assertEquals(5, view.PRECOUNT);
		assertTrue(activity.TOUCHTOSTART && activity.TOUCHTOEND);
		assertEquals(Arrays.asList("Settings", "Help", "Exit"), openMenu());
	}

	@Test
	public void tapRunsGetReadyFourQuartersAndFinished() {
		launch();
		tap();
		assertTrue(view.isRunning());
		assertTrue(wakeLock().isHeld());

		List<String> expected = new ArrayList<>();
		// The preparation countdown shows five frames, from 5 down to 1.
		for (int second = 5; second > 0; second--) {
			expected.add("Get ready - " + second);
		}
		// For example, count 45 gives quarter 45/30+1 = 2 and arc 360-135 = 225, and count 119
		// gives quarter 4 and arc 3.
		for (int count = 0; count < 120; count++) {
			// The arc shrinks by 3 degrees a second over 120 seconds.
			expected.add("quarter " + (count / 30 + 1) + ", arc " + (360 - 3 * count));
		}
		// Five "Finished!" frames follow the brushing, then one idle frame once the run has
		// stopped.
		expected.addAll(Collections.nCopies(5, "Finished!"));
		expected.add("idle");
		List<String> frames = new ArrayList<>();
		// Draws exactly as many frames as expected, so an extra or a missing second shows as a
		// list mismatch.
		while (frames.size() < expected.size()) {
			frames.add(frame());
		}
		assertEquals(expected, frames);
		assertFalse(view.isRunning());
		assertFalse(wakeLock().isHeld());
	}

	@Test
	public void tapDuringRunStopsIt() {
		launch();
		tap();
		// One frame lets the run advance before the second tap stops it.
		frame();
		tap();
		assertFalse(view.isRunning());
		assertFalse(wakeLock().isHeld());
		assertEquals("idle", frame());
	}

	@Test
	public void startingAgainReleasesTheEarlierWakeLock() {
		launch();
		tap();
		PowerManager.WakeLock first = wakeLock();
		// Starting while a run is already active replaces the wake lock, so the earlier one must
		// be released and the newest one held.
		view.startCounter();
		assertFalse(first.isHeld());
		assertTrue(wakeLock().isHeld());
	}

	@Test
	public void leavingTheScreenStopsRun() {
		launch();
		tap();
		// Pausing stands in for leaving the screen.
		controller.pause();
		assertFalse(view.isRunning());
		assertFalse(wakeLock().isHeld());
	}

	@Test
	public void helpShowsDialog() {
		launch();
		menu("Help");
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		assertTrue(shadowOf(help).getMessage().toString().contains("just tap the screen"));
	}

	@Test
	public void exitFinishes() {
		launch();
		menu("Exit");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withTouchOffMenuStartsAndStops() {
		// Committed before launch, so the activity sees both touch options off when it is created.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("touchtostart", false).putBoolean("touchtoend", false).commit();
		launch();
		tap();
		assertFalse(view.isRunning());
		assertEquals(Arrays.asList("Start", "Settings", "Help", "Exit"), openMenu());
		menu("Start");
		assertTrue(view.isRunning());
		assertTrue(wakeLock().isHeld());
		// With touch-to-end off, a tap while running does not stop the run either.
		tap();
		assertTrue(view.isRunning());
		assertEquals(Arrays.asList("Stop", "Settings", "Help", "Exit"), openMenu());
		menu("Stop");
		assertFalse(view.isRunning());
		assertFalse(wakeLock().isHeld());
	}

	@Test
	public void settingsChangeTimesAndTouch() {
		launch();
		menu("Settings");
		// The Settings item starts an activity, and the test checks which class the package
		// manager resolves that intent to.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrushyPreferences.class.getName(),
				activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		// BrushyStart is paused while the settings screen runs and resumed after it, as it would
		// be when another screen covers it.
		controller.pause();
		ActivityController<BrushyPreferences> settingsController =
				Robolectric.buildActivity(BrushyPreferences.class, intent).setup();
		PreferenceActivity settings = settingsController.get();
		ListView list = settings.getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()));
		}
		assertEquals(Arrays.asList("Brushing time", "Preparation time", "Touch to start", "Touch to end"), titles);
		choose(list, 0, 0); // 1 minute
		choose(list, 1, 0); // 3 seconds
		list.performItemClick(null, 2, 2); // touch to start off
		settingsController.pause();
		controller.resume();
		settingsController.stop().destroy();

		tap();
		assertFalse(view.isRunning());
		menu("Start");
		// Counts frames until the run stops, capped at 200 so a run that never ends fails the test
		// instead of looping forever.
		int frames = 0;
		while (view.isRunning() && frames < 200) {
			frame();
			frames++;
		}
		// Expects 3 preparation seconds + 60 brushing seconds + 5 "Finished!" frames + 1 final
		// frame = 69.
		assertEquals(3 + 60 + 5 + 1, frames);
	}

	@Test
	@Config(qualifiers = "land")
	public void counterFitsTheShorterSideInLandscape() {
		launch();
		tap();
		// Five frames pass the preparation countdown, so the next draw shows the arc.
		for (int second = 0; second < 5; second++) {
			frame();
		}
		ShadowCanvas canvas = draw();
		assertTrue(view.getWidth() > view.getHeight());
		// In landscape the height is the shorter side, and the arc's oval should be half of it,
		// within 1 pixel.
		assertEquals(view.getHeight() / 2, canvas.getDrawnArc(0).oval.height(), 1f);
	}

	private Intent launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("no.melvono.pulse.brushy");
		controller = Robolectric.buildActivity(BrushyStart.class, launch).setup();
		activity = controller.get();
		view = activity.findViewById(448388377);
		return launch;
	}

	private void tap() {
		// A down and then an up at the same point make one full tap at (100, 100).
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	private PowerManager.WakeLock wakeLock() {
		return ShadowPowerManager.getLatestWakeLock();
	}

	private void pressMenuKey() {
		// The framework's legacy menu panel drops its item view when it closes and rebuilds it
		// only once invalidated, so each press starts from a fresh panel.
		activity.invalidateOptionsMenu();
		// Both key actions are sent so that the panel toggles open or closed.
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_MENU));
		}
		// Runs the work that the key events posted to the main looper, so the panel exists before
		// anyone reads it.
		idle();
	}

	/** Presses the Menu key and returns the items of the panel that opens. */
	private List<TextView> menuItems() {
		pressMenuKey();
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
		// The newest window is the menu panel, and its first child holds one TextView per item.
		ViewGroup panel = (ViewGroup) ((ViewGroup) windows.get(windows.size() - 1)).getChildAt(0);
		List<TextView> items = new ArrayList<>();
		for (int i = 0; i < panel.getChildCount(); i++) {
			items.add((TextView) panel.getChildAt(i));
		}
		return items;
	}

	private List<String> openMenu() {
		List<String> titles = new ArrayList<>();
		for (TextView item : menuItems()) {
			titles.add(item.getText().toString());
		}
		pressMenuKey(); // closes the panel again
		return titles;
	}

	private void menu(String title) {
		for (TextView item : menuItems()) {
			if (item.getText().toString().equals(title)) {
				item.performClick();
				return;
			}
		}
		// A title with no matching item fails the test at once.
		throw new AssertionError("no menu item " + title);
	}

	/** Taps a list preference, then the given entry of the dialog that it opens. */
	private void choose(ListView list, int preference, int entry) {
		// Position and id are both the index.
		list.performItemClick(null, preference, preference);
		idle();
		// Clicks the entry in the dialog that the preference opened, and idling afterwards lets
		// that click take effect.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, entry, entry);
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowCanvas draw() {
		// A fresh canvas for each draw keeps the shadow history limited to this frame.
		Canvas canvas = new Canvas();
		view.draw(canvas);
		return shadowOf(canvas);
	}

	/** Draws one frame, that is one second, and tells what it showed. */
	private String frame() {
		ShadowCanvas canvas = draw();
		// Countdown and "Finished!" frames draw text, so text is checked before the rectangles.
		if (canvas.getTextHistoryCount() > 0) {
			return canvas.getDrawnTextEvent(0).text;
		}
		// Nothing drawn as text and no rectangles means the view is idle.
		if (canvas.getRectPaintHistoryCount() == 0) {
			return "idle";
		}
		int quarter = 0;
		// The first rectangle with alpha 0 marks the current quarter; for example, alphas nonzero,
		// nonzero, 0 give index 2, reported as "quarter 3".
		while (canvas.getDrawnRect(quarter).paint.getAlpha() != 0) {
			quarter++;
		}
		// The sweep is rounded, so a sweep of 270.0 reads as "arc 270".
		return "quarter " + (quarter + 1) + ", arc " + Math.round(canvas.getDrawnArc(0).sweepAngle);
	}
}
