// Host part (test scope), stands for the device's SDK sandbox service: this device has none, so no
// intent starts a sandboxed activity. Robolectric's package manager cannot answer the sandbox's
// package name, which the framework asks when an activity is launched in process (LocalActivityManager,
// the chat embedded in NewChatActivity). Robolectric applies it to every run (robolectric.properties).
package com.qihoo.magic.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Both arguments are ignored, whereas the framework's check reads the intent.
		return false;
	}
}
