// Stand-in for AndPermission's Permission (com.yanzhenjie.permission): permission groups and their readable names.
package com.yanzhenjie.permission;

import android.Manifest;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Permission {
	public static final class Group {
		public static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE };
	}

	/** One readable name per permission group, e.g. "Storage". */
	public static List<String> transformText(Context context, List<String> permissions) {
		List<String> names = new ArrayList<>();
		for (String p : permissions) {
			String name;
			if (p.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || p.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				name = "Storage";
			} else {
				String s = p.substring(p.lastIndexOf('.') + 1).replace('_', ' ').toLowerCase(Locale.ROOT);
				name = Character.toUpperCase(s.charAt(0)) + s.substring(1);
			}
			if (!names.contains(name)) names.add(name);
		}
		return names;
	}
}
