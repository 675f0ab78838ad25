/*
 * Application-wide helpers for the paid edition: opening its store page and checking whether it is
 * installed.
 */
package org.cocos2dx.letterwords;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.Toast;

import java.util.List;

public class LWApp extends Application {
	public void toPaidMarket(Activity activity) {
		try {
		// With no app to handle the market: link, startActivity throws and a toast is shown
		// instead.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse("market://details?id=org.cocos2dx.letterwords.paid")));
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.no_market), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * Scans the installed packages and stops at the first one named like the paid edition.
	 */
	public boolean isPaid() {
		List<PackageInfo> packs = getPackageManager()
				.getInstalledPackages(0);
		boolean rt = false;
		for (PackageInfo p : packs) {
			if (p.packageName.equals("org.cocos2dx.letterwords.paid")) {
				rt = true;
				break;
			}
		}

		return rt;
	}
}
