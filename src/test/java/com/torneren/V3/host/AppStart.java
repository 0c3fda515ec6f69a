package com.torneren.V3.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * README's start command: runs the app the way a phone's launcher would, with the stand-in server, for
 * start.millis of app time (default 10 s).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() {
		StandInServer.start();
		AppHost host = new AppHost();
		host.launch();
		host.run(Long.getLong("start.millis", 10000L));
	}
}
