/*
 * Replaces LetterWords' native game hooks with methods that append one string per call to a static
 * list. Each string is the hook's name, followed by any argument after a space. Tests clear this
 * list and poll it.
 */
package org.cocos2dx.letterwords;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the calls that LetterWords makes into the game's native library. */
@Implements(LetterWords.class)
public class ShadowLetterWords extends ShadowActivity {
	/**
	 * Copy-on-write, so socket threads can add while a test reads. Being static, it outlives each
	 * activity and has to be cleared before every test.
	 */
	public static final List<String> calls = new CopyOnWriteArrayList<String>();

	@Implementation
	protected void didOpen() {
		calls.add("didOpen");
	}

	@Implementation
	protected void didRecvMessage(String message) {
		calls.add("didRecvMessage " + message);
	}

	@Implementation
	protected void didClose() {
		calls.add("didClose");
	}

	@Implementation
	protected void applicationDidEnterBackground() {
		calls.add("applicationDidEnterBackground");
	}

	@Implementation
	protected void applicationDidEnterForground() {
		calls.add("applicationDidEnterForground");
	}

	@Implementation
	protected void alertViewDidDismiss(String protocol) {
		calls.add("alertViewDidDismiss " + protocol);
	}
}
