// Stand-in for the Umeng social SDK: the entity a share result refers to.
package com.umeng.socialize.bean;

public class SocializeEntity {

	private final String descriptor;

	public SocializeEntity(String descriptor) {
		this.descriptor = descriptor;
	}

	@Override
	public String toString() {
		return "SocializeEntity[" + descriptor + "]";
	}
}
