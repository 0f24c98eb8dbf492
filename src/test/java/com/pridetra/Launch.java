package com.pridetra;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.pridetra.ext.InvokeHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches AppMainUI as the Android host would, with the launcher intent (its data
 * from -Dlaunch.data), posts the lines of -Dlaunch.messages (code|msg1|msg2) as the game's JS
 * would, and prints the app's log. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void launch() throws Exception
	{
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		String data = System.getProperty("launch.data");
		if (data != null)
		{
			intent.setData(Uri.parse(data));
		}
		Robolectric.buildActivity(AppMainUI.class, intent).setup();
		// Runs everything queued, including the SDK's posted init answer.
		shadowOf(Looper.getMainLooper()).idle();

		String messages = System.getProperty("launch.messages");
		if (messages != null)
		{
			for (String line : Files.readAllLines(Paths.get(messages)))
			{
				if (line.trim().isEmpty())
				{
					continue;
				}
				// A limit of 3 keeps any later "|" in msg2; for example, "2500|a|b|c" gives msg2
				// "b|c". Missing parts become "".
				String[] parts = line.split("\\|", 3);
				// A code that is not a number throws and fails the run.
				InvokeHandler.postMessage(Integer.parseInt(parts[0].trim()),
						parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
		}

		boolean started = false;
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (ShadowLog.LogItem item : logs)
		{
			// Printing starts at "Start Application", so earlier framework logs are skipped; if
			// that line is never logged, nothing prints.
			started |= "Start Application".equals(item.msg);
			if (started)
			{
				System.out.println(item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
			}
		}
	}
}
