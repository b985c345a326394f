/*
 * Keeps a list of view controllers as a stack. initWithRootViewController seeds it and the root,
 * push and pop change its end, and every change of the visible controller goes through
 * changeVisible, so the setViewVisible hook runs each time. A modal controller is held apart from
 * the stack; dismissing it shows the top of the stack again. The back key pops while more than the
 * root is stacked, and otherwise goes back as a plain Activity does.
 */
package evriLia;

import android.app.Activity;
import android.os.Bundle;
import android.os.StrictMode;

import java.util.ArrayList;

/**
 * Activity that keeps a stack of view controllers, the first one being the root.
 */
public class pooelNavigationViewController extends Activity {

	public static pooelDubugUtility dub = new pooelDubugUtility();

	public ArrayList<Object> viewControllers = new ArrayList<Object>();
	public Object visibleViewController = null;
	public Object rootViewController = null;
	public Object modalViewController = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requests are sent on the UI thread, as pooelDownloadUtility does on its own thread.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from a stopped state runs the viewDidAppear hook, which subclasses can fill
		// in.
		viewDidAppear();
	}

	public void init() {
		viewControllers = new ArrayList<Object>();
		visibleViewController = null;
		rootViewController = null;
		modalViewController = null;
	}

	public void initWithRootViewController(Object viewController) {
		viewControllers.clear();
		viewControllers.add(viewController);
		rootViewController = viewController;
		changeVisible(viewController);
	}

	public void viewDidLoad() {}

	public void viewDidAppear() {}

	/** Hook run after every change of the visible controller. */
	public void setViewVisible() {}

	private void changeVisible(Object viewController) {
		visibleViewController = viewController;
		setViewVisible();
	}

	public void pushViewController(Object viewController, boolean animated) {
		viewControllers.add(viewController);
		changeVisible(viewController);
	}

	/** A controller that comes back to the top is told that it will appear. */
	public void popViewControllerAnimated(boolean animated) {
		// The root is never removed. With only the root left, the root is shown again and still
		// told that it will appear.
		if (viewControllers.size() > 1) {
			viewControllers.remove(viewControllers.size() - 1);
		}
		changeVisible(viewControllers.get(viewControllers.size() - 1));
		((pooelWebViewKit) visibleViewController).viewWillAppear(animated);
	}

	public void popToRootViewControllerAnimated(boolean animated) {
		while (viewControllers.size() > 1) {
			viewControllers.remove(viewControllers.size() - 1);
		}
		changeVisible(rootViewController);
		((pooelWebViewKit) visibleViewController).viewWillAppear(animated);
	}

	public void presentModalViewController(Object viewController, boolean animated) {
		modalViewController = viewController;
		changeVisible(viewController);
	}

	public void dismissModalViewControllerAnimated(boolean animated) {
		// With no modal shown this does nothing, and the visible controller stays as it is.
		if (modalViewController != null) {
			modalViewController = null;
			changeVisible(viewControllers.get(viewControllers.size() - 1));
		}
	}

	@Override
	public void onBackPressed() {
		if (viewControllers.size() > 1) {
			popViewControllerAnimated(true);
		} else {
			super.onBackPressed();
		}
	}

}
