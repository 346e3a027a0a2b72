package com.baidu.mobstat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Baidu's analytics StatService (no registry serves it): onEvent records each event
 * as {id, label, count} in events instead of sending it.
 */
public class StatService {
	public static final List<String[]> events = new ArrayList<String[]>();

	public static void onEvent(Context context, String id, String label, int count) {
		events.add(new String[] { id, label, Integer.toString(count) });
	}
}
