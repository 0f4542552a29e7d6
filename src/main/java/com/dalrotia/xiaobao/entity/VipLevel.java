/*
 * Defines the six VIP point bands and maps a point count to a band index, name or icon resource.
 * The static block fills VipLevels in ascending order, and getVipIcon and getNoneVipIcon use the
 * index from getVipLevelPosition to pick from two icon arrays whose entries must line up with that
 * list.
 */
package com.dalrotia.xiaobao.entity;

import com.dalrotia.xiaobao.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * VIP等级信息
 * 
 */
public class VipLevel extends BaseEntity implements Serializable {
	private static int[] vipLevels = new int[] { R.drawable.icon_vip1_1, R.drawable.icon_vip2_1,
			R.drawable.icon_vip3_1, R.drawable.icon_vip4_1, R.drawable.icon_vip5_1, R.drawable.icon_vip6_1

	};

	private static int[] noneVipLevels = new int[] { R.drawable.icon_vip1_0, R.drawable.icon_vip2_0,
			R.drawable.icon_vip3_0, R.drawable.icon_vip4_0, R.drawable.icon_vip5_0, R.drawable.icon_vip6_0 };

	public static List<VipLevel> VipLevels = new ArrayList<VipLevel>();

	static {
		VipLevels.add(new VipLevel(0, 600, "VIP1"));
		VipLevels.add(new VipLevel(601, 1800, "VIP2"));
		VipLevels.add(new VipLevel(1801, 3600, "VIP3"));
		VipLevels.add(new VipLevel(3601, 6000, "VIP4"));
		VipLevels.add(new VipLevel(6001, 10000, "VIP5"));
		// The top band ends at Integer.MAX_VALUE, so every non-negative point count matches
		// exactly one band; for example 601 gives index 1, VIP2, and this band's toString prints
		// "10001+(VIP6)".
		VipLevels.add(new VipLevel(10001, Integer.MAX_VALUE, "VIP6"));
	}

	public VipLevel(int min, int max, String name) {
		this.Min = min;
		this.Max = max;
		this.Name = name;
	}

	public Integer Min;
	public Integer Max;
	public String Name;

	public static int getVipIcon(int vipPoint) {
		return vipLevels[getVipLevelPosition(vipPoint)];
	}

	public static int getNoneVipIcon(int vipPoint) {
		return noneVipLevels[getVipLevelPosition(vipPoint)];
	}

	@Override
	public String toString() {
		String result = Min + (Max >= Integer.MAX_VALUE ? "+" : "-" + Max) + "(" + Name + ")";
		return result;
	}

	public static int getVipLevelPosition(int vipPoint) {
		for (int i=0;i<VipLevels.size();i++) {
			VipLevel vl = VipLevels.get(i);
			if (vipPoint >= vl.Min && vipPoint <= vl.Max) {
				return i;
			}
		}
		// Negative points match no band and fall back to index 0, while getVipLevelName returns
		// null for the same input.
		return 0;
	}

	public static String getVipLevelName(int vipPoint) {
		for (int i=0;i<VipLevels.size();i++) {
			VipLevel vl = VipLevels.get(i);
			if (vipPoint >= vl.Min && vipPoint <= vl.Max) {
				return vl.Name;
			}
		}
		return null;
	}
}
