/*
 * Feeds build and resource values to DTBaseApplication; on start it opens the database for
 * DTPersistence, writes an empty proxy setting and refreshes configuration.
 */
package com.pelnevex;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.persistence.OpenHelper;
import com.pelnevex.util.CommonUtil;

public class DTApplication extends DTBaseApplication {

	static {
		DEBUG = BuildConfig.DEBUG;
		CONFIG_TAG = BuildConfig.CONFIG_TAG;
		APP_NAME = BuildConfig.APP_NAME;

		configuration = R.raw.configuration;
		uiresources = R.raw.uiresources_enus;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		DTPersistence.init(new OpenHelper(this).getWritableDatabase());
		CommonUtil.writeFile(this, BaseConstant.PROXY_SETTING, "");
		CommonUtil.updateConfiguration(this);
	}

}
