// Stand-in for the Umeng feedback SDK: the feedback user's profile.
package com.umeng.fb.model;

public class UserInfo {
}
