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
		for (String step : System.getProperty("steps", "").split("[, ]+")) {
			if (step.isEmpty()) continue;
			if (step.startsWith("page")) {
				android.widget.ViewFlipper flipper = (android.widget.ViewFlipper) activity.findViewById(R.id.viewFlipperMain);
				int page = Integer.parseInt(step.substring(4));
				int previous = flipper.getDisplayedChild();
				flipper.setDisplayedChild(page);
				activity.dotViewChange(page, previous);
				continue;
			}
			int id = R.id.class.getField(step).getInt(null);
			if (activity.findViewById(id) != null) activity.findViewById(id).performClick();
			else app.menu(id);
			Thread.sleep(300);
			app.idle();
			System.out.println("> " + step + ": " + app.status());
		}
		Thread.sleep(300);
		app.idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("=== " + activity.getTitle());
		print(root, "");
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
		app.stop();
	}

	/** One line per visible text, check box and bar, in screen order. */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			if (group instanceof android.widget.ViewFlipper) {
				print(((android.widget.ViewFlipper) group).getCurrentView(), indent);
				return;
			}
			StringBuilder line = new StringBuilder();
			for (int n = 0; n < group.getChildCount(); n++) {
				View child = group.getChildAt(n);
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
		if (view instanceof CheckBox) return ((CheckBox) view).isChecked() ? "[x]" : "[ ]";
		if (view instanceof RCEditText) return "[" + ((TextView) view).getText() + "]";
		if (view instanceof TextView) return ((TextView) view).getText().toString() + (view.isSelected() ? "(on)" : "");
		if (view instanceof ProgressBar) return "|" + ((ProgressBar) view).getProgress() + "|";
		return "";
	}
}
