// Stand-in for the Umeng social SDK: hands out one shared share/sign-in service per descriptor.
package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;

public class UMServiceFactory {

	private static final Map<String, UMSocialService> services = new HashMap<String, UMSocialService>();

	public static UMSocialService getUMSocialService(String descriptor, com.umeng.socialize.bean.RequestType type) {
		return service(descriptor);
	}

	public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
		return service(descriptor);
	}

	private static synchronized UMSocialService service(String descriptor) {
		UMSocialService service = services.get(descriptor);
		if (service == null) {
			service = new UMSocialService(descriptor);
			services.put(descriptor, service);
		}
		return service;
	}
}
