/*
 * Holds process-wide session values in the Application object: clinic, user and doctor keys,
 * device credentials, the last selection and photo arrays. The clinic-id and user-key getters
 * start the error screen when the value is empty but still return it. Device key and secret are
 * regenerated on each read until setDeviceCredentials runs or a user key is set, after which the
 * last value stays. On start, the locale wrapper is applied to the base context and the
 * permanent-menu-key flag is cleared.
 */
package com.melleza.library;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewConfiguration;

import com.melleza.GlobalStateError;

import app.data.AppUtils;

import java.lang.reflect.Field;

import locale.LocaleWrapper;

public class GlobalState extends Application
{
	private String clinicId = "";
	private String userKey = "";
	private String doctorKey = "";
	private String deviceKey = AppUtils.generateKey();
	private String deviceSecret = AppUtils.generateKey();
	private boolean deviceCredentialsSet = false;

	private String[] photoPaths;
	private String[] photoNames;
	private String lastSelection = "";

	private void launchErrorActivity(){
		System.out.println("==================================>sss222");
		Intent activity = new Intent(getApplicationContext(), GlobalStateError.class);
		activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(activity);
	}

	public String getLastSelection()
	{
		// Concatenation turns a null selection into the string "null" instead of returning null.
		return ""+lastSelection;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		LocaleWrapper.apply(this);
	}

	/**
	 * While no user key and no device credentials are set, every call returns a newly generated
	 * secret, so two calls give different values.
	 */
	public String getDeviceSecret()
	{
		// Example: before login, two calls give two different secrets; after setUserKey("u") the
		// secret from the latest call stays fixed.
		if (!deviceCredentialsSet && (userKey == null || userKey.isEmpty()))
		{
			deviceSecret = AppUtils.generateKey();
		}
		return deviceSecret;
	}


	public String getClinicId()
	{
		if (clinicId == null || clinicId.isEmpty())
		{
			// The caller still receives the empty value; the error screen needs a new task because
			// it is started from the Application context.
			launchErrorActivity();
		}
		return clinicId;
	}


	public String getUserKey()
	{
		if (userKey == null || userKey.isEmpty())
		{
			launchErrorActivity();
		}
		return userKey;
	}


	public String getDoctorKey()
	{
		return doctorKey;
	}


	/**
	 * Same rule as the secret: without a user key or set device credentials the device key is
	 * regenerated on each call.
	 */
	public String getDeviceKey()
	{
		if (!deviceCredentialsSet && (userKey == null || userKey.isEmpty()))
		{
			deviceKey = AppUtils.generateKey();
		}
		return deviceKey;
	}


	public void setLastSelection(String lastSelection)
	{
		this.lastSelection = lastSelection;
	}


	public void setClinicId(String clinicId)
	{
		this.clinicId = clinicId;
	}


	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}


	public void setDoctorKey(String doctorKey)
	{
		this.doctorKey = doctorKey;
	}


	public void setDeviceCredentials(String deviceKey, String deviceSecret)
	{
		this.deviceKey = deviceKey;
		this.deviceSecret = deviceSecret;
		this.deviceCredentialsSet = true;
	}


	public void setPhotoNames(String[] photoNames)
	{
		this.photoNames = photoNames;
	}


	public void setPhotoPaths(String[] photoPaths)
	{
		this.photoPaths = photoPaths;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		disableMenuKeyOverride();
	}

	private void disableMenuKeyOverride() {
		try {

			// Clears ViewConfiguration's non-public sHasPermanentMenuKey flag
			// through reflection so the overflow menu is always shown.

			ViewConfiguration localViewConfiguration = ViewConfiguration.get(this);
			// getDeclaredField throws instead of returning null when the field is absent, and the
			// catch below absorbs that.
			Field sHasPermanentMenuKey = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

			if (sHasPermanentMenuKey != null) {
				sHasPermanentMenuKey.setAccessible(true);
				sHasPermanentMenuKey.setBoolean(localViewConfiguration,false);
			}
		}
		catch (Exception ex) {
			// Ignore NOSUCHFIELD, IllegalACCESS etc
		}
	}
}
