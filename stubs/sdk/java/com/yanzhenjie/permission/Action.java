// Stand-in for AndPermission's Action (com.yanzhenjie.permission): a callback with the granted or denied permissions.
package com.yanzhenjie.permission;

public interface Action<T> {
	void onAction(T data);
}
