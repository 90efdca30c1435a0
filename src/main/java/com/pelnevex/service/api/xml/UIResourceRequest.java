/*
 * Mirrors the configuration request for the English UI resource XML. On construction it finds the
 * cached copy's version, or seeds the cache from the bundled resource first, and compares that
 * version with the one passed in. Only when the passed version is greater does openConnection
 * defer to the superclass. execute replaces the cached file with the fetched content.
 */
package com.pelnevex.service.api.xml;

import android.util.Log;

import com.pelnevex.DTBaseApplication;
import com.pelnevex.service.api.AbstractDTClient;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.util.CommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class UIResourceRequest extends AbstractDTRequest<Void> {
	public static final String XML = "UIResources.enUS.xml";
	private final boolean outdated;
	
	public UIResourceRequest(RequestInitializer ri, String version) {
		super(ri, "xmldata", DTBaseApplication.APP_NAME, XML);
		
		String cacheVersion=null; 
		// A missing cache file or a cached copy whose Version tags are absent both throw here, and
		// either case rewrites the cache from the resource.
		try {
			String s = CommonUtil.readFile(context, XML);
			cacheVersion = getVersion(s);
			Log.d("dt", "cache detected "+cacheVersion);
		} catch (Exception e) {
			// no cached copy yet: seed the cache from the bundled resource
			String s = CommonUtil.readRes(context, DTBaseApplication.uiresources);
			CommonUtil.writeFile(context, XML, s);
			cacheVersion = getVersion(s);
			Log.d("dt", "copied from resource "+cacheVersion);
		}
		
		// Numeric comparison per dot-separated part: "1.10" counts as newer than "1.9".
		outdated =  (CommonUtil.compareVersions(version, cacheVersion) > 0);
	}
	
	@Override
	protected int getRequestCode() {
		return 0;
	}
	
	@Override
	protected HttpURLConnection openConnection(AbstractDTClient client, AbstractDTRequest request) throws IOException {
		// When the cache is current, this override returns null instead of opening a connection.
		return (outdated) ? super.openConnection(client, request) : null;
	}

	@Override
	public void execute(InputStream in) throws Exception {
		CommonUtil.writeFile(context, XML, CommonUtil.read(in));
		Log.d("dt", "updated to "+XML);
	}

	private String getVersion(String s) {
		int b = s.indexOf("<Version>");
		int e = s.indexOf("</Version>");
		// The start index skips the 9 characters of "<Version>". For "<Version>3.0</Version>" this
		// gives substring(9, 12), which is "3.0".
		return s.substring(b+9, e);
	}
}
