/*
 * Runs the app for a person to watch rather than asserting anything. start sets up the board
 * through app.board() and launches the main activity. It then plays each step from the steps
 * property by clicking a view or menu item, or by flipping pages, and after each step lets answer
 * reply to any screen opened for a result. Between steps it idles the main looper while the
 * board's thread answers, then prints the status. At the end, print and describe turn the visible
 * view tree into text lines before the screen is drawn to a PNG.
 */
package net.lanlero.andmultiwiiconf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): launches the manifest's launcher activity with the board
 * stand-in paired, does the steps given in -Dsteps (menu item or button ids, and "page<N>"),
 * prints what the screen shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppRule app = new AppRule();
		app.board();
		AndMultiWiiConf activity = app.start();
		// Steps are split on commas and spaces, so -Dsteps="findMAC, page2" gives findMAC and
		// page2; with no property the only item is an empty string, which is skipped below.
		for (String step : System.getProperty("steps", "").split("[, ]+")) {
			if (step.isEmpty()) continue;
			if (step.startsWith("page")) {
				android.widget.ViewFlipper flipper = (android.widget.ViewFlipper) activity.findViewById(R.id.viewFlipperMain);
				// page2 gives 2 from the text after the four letters of page; a non-number throws
				// and ends the run.
				int page = Integer.parseInt(step.substring(4));
				int previous = flipper.getDisplayedChild();
				flipper.setDisplayedChild(page);
				// setDisplayedChild only moves the flipper, so the activity is told the new and
				// previous page itself to follow the change.
				activity.dotViewChange(page, previous);
				continue;
			}
			String[] parts = step.split("=", 2);
			// The part before = names a field of R.id, read by reflection: saveProfile=quad gives
			// R.id.saveProfile, with quad kept for answer; an unknown name throws
			// NoSuchFieldException.
			int id = R.id.class.getField(parts[0]).getInt(null);
			// A view shown on screen is clicked; any other id is taken as a menu item.
			if (activity.findViewById(id) != null) activity.findViewById(id).performClick();
			else app.menu(id);
			// peek leaves the started activity in place for answer to find.
			if (org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivityForResult() != null) answer(app, parts);
			for (int n = 0; n < 3; n++) { // what the step sent, the board's answers, and what they caused
				app.idle();
				// The sleeps give the board's own thread time to read and reply before the next
				// idle.
				Thread.sleep(150);
			}
			app.idle();
			System.out.println("> " + step + ": " + app.status());
		}
		Thread.sleep(300);
		app.idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("=== " + activity.getTitle());
		print(root, "");
		// Exact 480 by 800 specs give the tree a size to draw at, matching the bitmap.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("=== screen saved to " + png.getAbsolutePath());
		System.out.println("=== board: " + app.board);
		app.stop();
	}

	/**
	 * The screens the app opens for a result: the device list picks the first paired device,
	 * mwcVersion=1.9 chooses a version, saveProfile=NAME saves and readProfile=NAME loads a profile.
	 */
	private static void answer(AppRule app, String[] step) {
		// A step without = gets an empty argument.
		String arg = step.length > 1 ? step[1] : "";
		switch (step[0]) {
		case "findMAC":
			app.answer(DeviceListActivity.class, list -> org.robolectric.Shadows.shadowOf(
					(android.widget.ListView) list.findViewById(R.id.paired_devices)).performItemClick(0));
			break;
		case "mwcVersion":
			app.shadowChooseVersion(arg);
			break;
		case "saveProfile":
			app.answer(ProfileListActivity.class, screen -> {
				((TextView) screen.findViewById(R.id.save_profile_name)).setText(arg);
				screen.findViewById(R.id.button_profile_save).performClick();
			});
			break;
		case "readProfile":
			app.answer(ProfileListActivity.class, screen -> {
				android.widget.ListView list = (android.widget.ListView) screen.findViewById(R.id.found_profiles);
				for (int n = 0; n < list.getAdapter().getCount(); n++) {
					System.out.println("  profile: " + list.getAdapter().getItem(n).toString().replace('\n', ' '));
					// Every item whose text starts with the name plus .mwc is clicked, not only
					// the first.
					if (list.getAdapter().getItem(n).toString().startsWith(arg + ".mwc")) org.robolectric.Shadows.shadowOf(list).performItemClick(n);
				}
			});
			break;
		default:
			// Screens opened by any other step get answer with the plain Activity class and no
			// action.
			app.answer(android.app.Activity.class, null);
		}
	}

	/** One line per visible text, check box and bar, in screen order. */
	private static void print(View view, String indent) {
		// An invisible view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			if (group instanceof android.widget.ViewFlipper) {
				// Only the page the flipper shows is printed, at the same indent.
				print(((android.widget.ViewFlipper) group).getCurrentView(), indent);
				return;
			}
			StringBuilder line = new StringBuilder();
			for (int n = 0; n < group.getChildCount(); n++) {
				View child = group.getChildAt(n);
				// A group's leaf children go on one line, in child order; child groups are printed
				// after that line, so output is not strictly in child order when leaves and groups
				// mix.
				if (child instanceof ViewGroup || child.getVisibility() != View.VISIBLE) continue;
				line.append(describe(child)).append("  ");
			}
			if (line.toString().trim().length() > 0) System.out.println(indent + line.toString().trim());
			for (int n = 0; n < group.getChildCount(); n++) {
				if (group.getChildAt(n) instanceof ViewGroup) print(group.getChildAt(n), indent);
			}
		} else if (view.getParent() == null) {
			System.out.println(indent + describe(view));
		}
	}

	private static String describe(View view) {
		// CheckBox is a TextView subclass, so it is tested before the TextView case; RCEditText is
		// also tested first, for its bracketed form.
		if (view instanceof CheckBox) return ((CheckBox) view).isChecked() ? "[x]" : "[ ]";
		if (view instanceof RCEditText) return "[" + ((TextView) view).getText() + "]";
		// (on) marks a selected text, and views of no listed kind give an empty string.
		if (view instanceof TextView) return ((TextView) view).getText().toString() + (view.isSelected() ? "(on)" : "");
		if (view instanceof ProgressBar) return "|" + ((ProgressBar) view).getProgress() + "|";
		return "";
	}
}
