// Stand-in for the Umeng social SDK: the older package's request type passed to UMServiceFactory.
package com.umeng.socialize.controller;

public enum RequestType {
	SOCIAL
}
