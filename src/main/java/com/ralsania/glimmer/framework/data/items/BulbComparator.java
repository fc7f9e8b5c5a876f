/*
 * Orders BulbItem objects with nulls first, then by folderKey and, on a tie, by nameKey; setPath
 * lowercases both, so letter case is ignored.
 */
package com.ralsania.glimmer.framework.data.items;

import java.util.Comparator;

public class BulbComparator implements Comparator {
	public int compareItems(BulbItem item1, BulbItem item2) {
		if (item1 == null || item2 == null) {
			if (item1 == null && item2 == null)
				return 0;

			if (item1 == null) {
				return -1;
			} else if (item2 == null) {
				return 1;
			}
		}

		int ret = item1.folderKey.compareTo(item2.folderKey);

		if (ret == 0) {
			ret = item1.nameKey.compareTo(item2.nameKey);
		}

		return ret;
	}

	@Override
	public int compare(Object item1, Object item2) {
		return compareItems((BulbItem) item1, (BulbItem) item2);
	}
}
