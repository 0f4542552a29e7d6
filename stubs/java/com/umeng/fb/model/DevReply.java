// Stand-in for the Umeng feedback SDK: a reply from the developer (none ever arrive).
package com.umeng.fb.model;

public class DevReply {
}
