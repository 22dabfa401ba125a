// Stand-in for DCloud's web-app runtime (served by no registry): only what MainActivity calls.
package io.dcloud.common.DHInterface;

/** pType: -1 webview ready (pArgs the IWebview), 0 page started, 3 progress (pArgs the percentage), 1 page finished. */
public interface IWebviewStateListener {
	Object onCallBack(int pType, Object pArgs);
}
