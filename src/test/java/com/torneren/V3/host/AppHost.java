package com.torneren.V3.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNTool;
import com.torneren.V3.AppConfig;
import com.torneren.V3.FirmwareVersionChecker;
import com.torneren.V3.animation.ArrowAnimator;
import com.torneren.V3.http.UrlConnectionRequest;
import com.torneren.V3.media.download.MediaDownloadManager;
import com.torneren.V3.media.loader.MediaFileLoader;
import com.torneren.V3.network.AdasDbDownloader;
import com.torneren.V3.network.AdasUploader;
import com.torneren.V3.provider.TornerenSQliteOpenHelper;
import com.torneren.V3.recorder.RecorderShowFragment;
import com.torneren.V3.recorder.wifi.WifiHelper;
import com.torneren.V3.setting.SettingPreferences;
import com.torneren.V3.setting.SettingRecorderFragment;
import com.torneren.V3.setting.WifiPasswordFragment;
import com.torneren.V3.social.service.FileDownManager;
import com.torneren.V3.social.widget.dialog.SocialClassifyWindow;
import com.torneren.V3.social.widget.gpuimage.filter.FilterManager;
import com.torneren.V3.widget.TopToast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part under Robolectric: what a phone's launcher and activity manager do for the app. It launches the
 * launcher activity, runs the main looper through the app's own delays, starts each activity the app asks for
 * (delivering results back), and shows each new screen: its class, its visible texts and a PNG under target/screens/.
 */
public class AppHost {

	/**
	 * Relative to the working directory the tests run in.
	 */
	public static final File SCREENS = new File("target/screens");

	/**
	 * stack and requestCodes are parallel: index i holds an activity and the request code it was
	 * started with, or -1 for none.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	/**
	 * Activities covered by a newer one, paused once and waiting to resume; a controller is in
	 * here at most once.
	 */
	private final List<ActivityController<? extends Activity>> paused = new ArrayList<>();
	/**
	 * Numbers the screenshots in the order taken.
	 */
	private int shots;
	/** What the host does on each step besides the app's looper, e.g. the phone's Wi-Fi following the app. */
	public Runnable eachStep;

	/** Like Android at process start, creates the content providers (and bound services) the manifest declares. */
	@SuppressWarnings("unchecked")
	public AppHost() {
		// Reset before any provider or service is created, so they start from a new process's
		// state.
		freshProcess();
		try {
			PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(),
					PackageManager.GET_PROVIDERS | PackageManager.GET_SERVICES);
			// providers and services are null when the manifest declares none.
			for (ProviderInfo provider : info.providers == null ? new ProviderInfo[0] : info.providers) {
				Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name),
						provider.authority);
			}
			// A bound service: Android creates it and hands its binder to the caller.
			for (ServiceInfo service : info.services == null ? new ServiceInfo[0] : info.services) {
				Class<Service> type = (Class<Service>) Class.forName(service.name);
				// A bindService to that component gets this binder; the service is created once
				// here, not on each bind.
				shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), type),
						Robolectric.setupService(type).onBind(new Intent(app(), type)));
			}
		} catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Each host is a new process: the app's per-process state (its singletons, static flags and the recorder it
	 * talks to) starts as a newly started app has it, as it would on a phone.
	 */
	private static void freshProcess() {
		// Any static field typed as its own class counts as the singleton instance and is cleared.
		Class<?>[] singletons = { FirmwareVersionChecker.class, TornerenSQliteOpenHelper.class, FileDownManager.class,
				FilterManager.class, AdasDbDownloader.class, AdasUploader.class, MediaDownloadManager.class,
				MediaFileLoader.class, WifiHelper.class, TopToast.class };
		for (Class<?> type : singletons) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
					ReflectionHelpers.setStaticField(field, null);
				}
			}
		}
		// Statics survive between tests that share a class loader, so each flag is set back to its
		// starting value.
		ReflectionHelpers.setStaticField(TopToast.class, "shown", false);
		ReflectionHelpers.setStaticField(SettingPreferences.class, "sharedPrefs", null);
		ReflectionHelpers.setStaticField(UrlConnectionRequest.class, "token", null);
		ReflectionHelpers.setStaticField(UrlConnectionRequest.class, "hardware", null);
		ReflectionHelpers.setStaticField(SocialClassifyWindow.class, "sortIndex", 0);
		ReflectionHelpers.setStaticField(SocialClassifyWindow.class, "scopeIndex", 0);
		ReflectionHelpers.setStaticField(ArrowAnimator.class, "runningSet", null);
		CCGlobal.isOffLineMode = true;
		CCGlobal.isInitDevice = false;
		CCGlobal.device = null;
		AppConfig.x1Files = null;
		WifiPasswordFragment.wifiSettingPending = false;
		SettingRecorderFragment.resetting = false;
		RecorderShowFragment.streaming = false;
		RecorderShowFragment.portrait = true;
		RecorderShowFragment.recording = false;
		UNTool.reset();
	}

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the activity the manifest names as MAIN/LAUNCHER, as a phone's launcher does. */
	public Activity launch() {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(intent, -1);
	}

	@SuppressWarnings("unchecked")
	public Activity start(Intent intent, int requestCode) {
		Class<? extends Activity> type;
		try {
			type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// The caller is paused only if it is not already, so no controller is paused twice.
		if (!stack.isEmpty() && !paused.contains(current())) {
			current().pause();
			paused.add(current());
		}
		// Android hands an activity a parcelled copy of the intent, never the caller's extras themselves.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		intent = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// Lets Parcelable extras of the app's own classes be read back.
		intent.setExtrasClassLoader(type.getClassLoader());
		// setup() takes the activity through create, start and resume and makes it visible.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		stack.add(controller);
		requestCodes.add(requestCode);
		// Runs what onCreate and onResume posted before the screen is captured.
		shadowOf(Looper.getMainLooper()).idle();
		show(controller.get());
		return controller.get();
	}

	public ActivityController<? extends Activity> current() {
		return stack.get(stack.size() - 1);
	}

	public Activity activity() {
		return stack.isEmpty() ? null : current().get();
	}

	/** Runs the main looper for the given app time, following every activity the app starts or finishes. */
	public Activity run(long millis) {
		// Steps of 100 ms, so the time rounds up: 250 gives 3 steps (300 ms), and 0 or less runs
		// nothing.
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (eachStep != null) {
				eachStep.run();
			}
			follow();
			// 20 ms of real time per step: run(5000) takes 50 steps and at least 1 s of wall time.
			pauseRealTime(20);
		}
		return activity();
	}

	/** Gives the app's background threads (network, downloads) real time to work. */
	public static void pauseRealTime(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Keeps the interrupt visible to the caller.
			Thread.currentThread().interrupt();
		}
	}

	/** Starts what the app asked for and removes what it finished; returns whether anything changed. */
	public boolean follow() {
		boolean changed = false;
		Intent next;
		while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
			// An implicit intent no activity resolves (a browser, say) is logged and dropped.
			if (next.getComponent() == null && next.resolveActivity(app().getPackageManager()) == null) {
				System.out.println("[host] left the app: " + next);
				continue;
			}
			if (next.getComponent() == null) {
				next.setComponent(next.resolveActivity(app().getPackageManager()));
			}
			int requestCode = -1;
			if (!stack.isEmpty()) {
				ShadowActivity.IntentForResult forResult = shadowOf(activity()).peekNextStartedActivityForResult();
				// The result queue is popped only when its head is this same Intent object;
				// otherwise the start is a plain one.
				if (forResult != null && forResult.intent == next) {
					requestCode = shadowOf(activity()).getNextStartedActivityForResult().requestCode;
				}
			}
			start(next, requestCode);
			changed = true;
		}
		// Walks from the top down, so removing index i leaves the lower indexes still to visit in
		// place.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			if (!controller.get().isFinishing()) {
				continue;
			}
			ShadowActivity finished = shadowOf(controller.get());
			// An activity already paused goes straight to stop; otherwise it is paused first,
			// keeping pause, stop, destroy in order.
			if (!paused.remove(controller)) {
				controller.pause();
			}
			controller.stop().destroy();
			stack.remove(i);
			int requestCode = requestCodes.remove(i);
			// Only the top activity has a caller to return to: with 3 activities, removing index 2
			// leaves size 2, so the caller is index 1.
			if (i > 0 && i == stack.size()) {
				Activity caller = stack.get(i - 1).get();
				// A request code of -1 means a plain start, with no result to deliver.
				if (requestCode >= 0) {
					Intent request = new Intent().setComponent(controller.get().getComponentName());
					shadowOf(caller).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
				}
				// A caller that is finishing itself is not resumed; the next loop pass, at i - 1,
				// removes it.
				if (!caller.isFinishing() && paused.remove(stack.get(i - 1))) {
					// The caller is taken back through stop and restart before resume, as a
					// covered activity returns on a phone.
					stack.get(i - 1).stop().restart().resume();
					show(caller);
				}
			}
			changed = true;
		}
		return changed;
	}

	/** Prints the screen's class and visible texts and writes its PNG; returns the texts. */
	public List<String> show(Activity activity) {
		List<String> texts = new ArrayList<>();
		View root = activity.getWindow().getDecorView();
		collectTexts(root, texts);
		// Only the latest dialog counts, and only while it is showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
			collectTexts(dialog.getWindow().getDecorView(), texts);
		}
		// For example, the third screen of V3MainActivity is "03-V3MainActivity"; from 100 on the
		// number has three digits.
		String name = String.format("%02d-%s", ++shots, activity.getClass().getSimpleName());
		System.out.println("[screen] " + activity.getClass().getName() + " " + texts);
		screenshot(root, name);
		return texts;
	}

	public File screenshot(View root, String name) {
		SCREENS.mkdirs();
		File file = new File(SCREENS, name + ".png");
		// A view not yet laid out has size 0, which createBitmap rejects; 1×1 is the least.
		int width = Math.max(root.getWidth(), 1);
		int height = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return file;
	}

	/** The text of the app's top banner (TopToast) last shown, or null when none was shown. */
	public static String topToast() {
		// Null until a TopToast has been built after the reset in freshProcess.
		Object toast = ReflectionHelpers.getStaticField(TopToast.class, "instance");
		return toast == null ? null : ((TextView) ReflectionHelpers.getField(toast, "messageView")).getText().toString();
	}

	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		collectTexts(root, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		// A view that is not VISIBLE is skipped with all its children, even if a child is visible.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Texts are trimmed, and blank ones are left out.
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
