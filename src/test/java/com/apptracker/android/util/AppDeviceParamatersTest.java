/*
 * Tests AppDeviceParamaters under Robolectric: package lookup against the shadow package manager,
 * tablet detection from the screen-size qualifier, and the per-tag error counters and their
 * resets.
 */
package com.apptracker.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDeviceParamatersTest
{
	Application app=RuntimeEnvironment.getApplication();

	@Test
	public void isPackageInstalledOnlyForAnInstalledPackage()
	{
		PackageInfo info=new PackageInfo();
		info.packageName="com.other.app";
		// Registers the package with the shadow package manager, so lookups see it as installed.
		shadowOf(app.getPackageManager()).installPackage(info);
		assertTrue(AppDeviceParamaters.isPackageInstalled(app, "com.other.app"));
		assertFalse(AppDeviceParamaters.isPackageInstalled(app, "com.missing.app"));
		// An empty package name counts as not installed.
		assertFalse(AppDeviceParamaters.isPackageInstalled(app, ""));
	}

	@Test
	public void isTabletFromLargeScreensOn()
	{
		// The default qualifiers do not give a large screen.
		assertFalse(AppDeviceParamaters.isTablet(app));
		RuntimeEnvironment.setQualifiers("large");
		assertTrue(AppDeviceParamaters.isTablet(app));
	}

	@Test
	public void resetErrorCountZeroesDataAndNetworkErrorsOnly()
	{
		// Three rounds bring each of the three counters for tag t to 3.
		for(int ix=0;ix<3;ix++)
		{
			AppDeviceParamaters.increaseDataError("t");
			AppDeviceParamaters.increaseNetworkError("t");
			AppDeviceParamaters.increaseDecryptionError("t");
		}
		assertEquals(3, (int)AppDeviceParamaters.networkErrorCount.get("t"));
		// resetErrorCount zeroes the data and network counts but leaves decryption at 3; only
		// resetDecryptionCount clears that one.
		AppDeviceParamaters.resetErrorCount("t");
		assertEquals(0, (int)AppDeviceParamaters.dataErrorCount.get("t"));
		assertEquals(0, (int)AppDeviceParamaters.networkErrorCount.get("t"));
		assertEquals(3, (int)AppDeviceParamaters.decryptionErrorCount.get("t"));
		AppDeviceParamaters.resetDecryptionCount("t");
		assertEquals(0, (int)AppDeviceParamaters.decryptionErrorCount.get("t"));
	}
}
