/*
 * Stand-in for the native game engine, which is not rebuilt here: it logs what the game is told,
 * each raised event with its data and the purchase table's rows, under the tag "GSEngine".
 */
package com.welbelia.engine;

import android.util.Log;

import java.util.Arrays;

public class GSEngine
{
	public static final String TAG = "GSEngine";

	public static void raiseEvent(String name, String[] data, int count)
	{
		Log.i(TAG, data == null ? name : name + " " + Arrays.toString(data));
	}

	public static void updatePurchaseTable(String[][] rows)
	{
		for (String[] row : rows)
			Log.i(TAG, "row " + Arrays.toString(row));
	}
}
