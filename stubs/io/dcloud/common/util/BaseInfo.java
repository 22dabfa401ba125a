// Stand-in for DCloud's web-app runtime (served by no registry): only what MainActivity calls.
package io.dcloud.common.util;

public class BaseInfo {
	/** -111111 until the host records the window's status-bar colour. */
	public static int mDeStatusBarBackground = -111111;
}
