package com.welbelia.common;

import android.content.Context;
import android.util.Log;

import com.welbelia.engine.GSEngine;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The game's purchase table: a row an item, holding its id, name, price, state and whether it is
 * consumable. The rows ship in res/raw/purchase_table.txt, a line each: the item id and true or
 * false for consumable. A state is one of the literals "unpurchased", "pending" and "purchased",
 * so callers compare it with ==. The setters change nothing for a row outside the table.
 */
public class GSPurchaseTable
{
	private static final int ID = 0, NAME = 1, PRICE = 2, STATE = 3, CONSUMABLE = 4;
	private static List<String[]> _rows = new ArrayList<String[]>();

	public static synchronized void Load(Context context)
	{
		_rows.clear();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.purchase_table))))
		{
			for (String line; (line = reader.readLine()) != null; )
			{
				String[] fields = line.split(" ");
				_rows.add(new String[] { fields[0], "", "", "unpurchased", fields[1] });
			}
		}
		catch (Exception e)
		{
			Log.e("GSPurchaseTable", "Unable to load the purchase table " + e);
		}
	}

	/** Returns -1 for null or an id that the table does not hold. */
	public static synchronized int GetRowForItemId(String itemId)
	{
		for (int row = 0; row < _rows.size(); row++)
		{
			if (_rows.get(row)[ID].equals(itemId))
				return row;
		}
		return -1;
	}

	public static synchronized String GetItemState(int row)
	{
		return _rows.get(row)[STATE];
	}

	public static synchronized boolean IsConsumable(int row)
	{
		return Boolean.parseBoolean(_rows.get(row)[CONSUMABLE]);
	}

	public static void SetItemName(int row, String name)
	{
		set(row, NAME, name);
	}

	public static void SetItemPrice(int row, String price)
	{
		set(row, PRICE, price);
	}

	public static void SetItemState(int row, String state)
	{
		set(row, STATE, state);
	}

	/** Tells the game that the table has changed. */
	public static synchronized void UpdatePurchaseTable()
	{
		GSEngine.updatePurchaseTable(_rows.toArray(new String[0][]));
	}

	private static synchronized void set(int row, int field, String value)
	{
		if (row >= 0 && row < _rows.size())
			_rows.get(row)[field] = value;
	}
}
