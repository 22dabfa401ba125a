// Stand-in for DCloud's web-app runtime (served by no registry): only what MainActivity calls.
package io.dcloud.common.DHInterface;

public interface ISysEventListener {
	enum SysEventType {
		onActivityResult, onKeyUp, onKeyDown, onKeyLongPress, onCreateOptionMenu
	}
}
