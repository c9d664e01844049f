package net.lanlero.andmultiwiiconf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void startsAndConnects() throws Exception {
		AppRule app = new AppRule();
		app.board();
		AndMultiWiiConf a = app.start();
		System.out.println("STATUS " + app.status());
		a.getPreferences(0);
		app.menu(R.id.findMAC);
	}
}
