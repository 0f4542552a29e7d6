/*
 * Keeps a fixed, ordered table of point ranges, each with a title, and maps a point total to its
 * index or title by a linear scan over that table.
 */
package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Level extends BaseEntity implements Serializable {
	public static List<Level> Levels = new ArrayList<Level>();
	public Integer Max;
	public Integer Min;
	public String Name;

	public Level(int actMin, int actMax, String name) {
		Min = actMin;
		Max = actMax;
		Name = name;
	}

    static {
        // The ranges run without gaps or overlap from 0 to Integer.MAX_VALUE, so any non-negative
        // total matches exactly one entry.
        Levels.add(new Level(0, 100, "初级笑友"));
        Levels.add(new Level(101, 500, "中级笑友"));
        Levels.add(new Level(501, 1500, "高级笑友"));
        Levels.add(new Level(1501, 3000, "初级笑霸"));
        Levels.add(new Level(3001, 5000, "中级笑霸"));
        Levels.add(new Level(5001, 10000, "高级笑霸"));
        Levels.add(new Level(10001, 50000, "初级笑仙"));
        Levels.add(new Level(50001, 150000, "中级笑仙"));
        Levels.add(new Level(150001, 300000, "高级笑仙"));
        Levels.add(new Level(300001, 1000000, "笑颠"));
        Levels.add(new Level(1000001, Integer.MAX_VALUE, "笑神"));
    }

	@Override
	public String toString() {
		// The last range prints as 1000001+(笑神) because its Max is Integer.MAX_VALUE; the others
		// print like 101-500(中级笑友).
		return ""
				+ Min
				+ ((Max >= 2147483647) ? "+" : ("-" + Max))
				+ "(" + Name + ")";
	}

	// 找不到对应等级时返回0
	public static int getLevelPosition(int paramInt) {
		// Returns the first index where Min <= paramInt <= Max; for 600 that is index 2. A
		// negative total matches nothing and falls back to 0, the same result as a real total of 0
		// to 100.
		int k = Levels.size();

        for (int i = 0; i < k; i++) {
            if (paramInt < Levels.get(i).Min.intValue()) continue;
            if (paramInt > Levels.get(i).Max.intValue()) {
                continue;
            }
            return i;
        }
		return 0;
	}

	/**
	 * Uses the same scan as getLevelPosition but returns the title, or null for a negative total.
	 */
	public static String getLevelName(int paramInt) {
		int k = Levels.size();
        for (int i = 0; i < k; i++) {
            if (paramInt < Levels.get(i).Min.intValue()) continue;
            if (paramInt > Levels.get(i).Max.intValue()) {
                continue;
            }
            return Levels.get(i).Name;
        }
		return null;
	}
}
