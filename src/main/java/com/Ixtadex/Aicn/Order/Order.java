/*
 * Keeps one shopping order in the "aicn_global" preferences as flat keys: a line count, line
 * fields numbered from 1, and a set of customer details. Every method reads or commits preferences
 * directly without an in-memory copy, so each call sees the changes earlier calls committed. Lines
 * are keyed by product id: adding an id that is already present changes only its count. Prices are
 * stored as float and read back as double.
 */
package com.Ixtadex.Aicn.Order;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class Order
{
	private static String VarDetailName = "order_detail_name";
	private static String VarDetailLocation = "order_detail_location";
	private static String VarDetailPhone = "order_detail_phone";
	private static String VarDetailEmail = "order_detail_email";
	private static String VarDetailDTMS = "order_detail_dtms";
	private static String VarDetailMethod = "order_detail_method";
	private static String VarSize = "order_size";
	private static String VarLineId = "order_line_%d_id";
	private static String VarLineName = "order_line_%d_name";
	private static String VarLinePrice = "order_line_%d_price";
	private static String VarLineCount = "order_line_%d_count";
	
	private static SharedPreferences getSP(Context ctx)
	{
		return ctx.getSharedPreferences("aicn_global", Context.MODE_PRIVATE);
	}
	
	public static void Clear(Context ctx)
	{
		SharedPreferences sp = getSP(ctx);
		// -1 means no order has ever been stored.
		int i, oldsize = sp.getInt(VarSize, -1);
		SharedPreferences.Editor ed = sp.edit();
		// Of the details, only the date/time is removed. Name, location, phone, email and method
		// stay for the next order.
		ed.remove(VarDetailDTMS);
		if (oldsize > 0)
		{
			for (i = 1; i <= oldsize; i++)
			{
				ed.remove(String.format(VarLineId, i));
				ed.remove(String.format(VarLineName, i));
				ed.remove(String.format(VarLinePrice, i));
				ed.remove(String.format(VarLineCount, i));
			}
		}
		// The size is set to 0 rather than removed, which marks an order that exists but has no
		// lines.
		ed.putInt(VarSize, 0);
		ed.commit();
	}
	
	public static void Add(Context ctx, int id, String name, double price, int count)
	{
		SharedPreferences sp = getSP(ctx);
		int size = sp.getInt(VarSize, -1), idx = -1, i;
		// Linear scan by id. When size is -1 or 0 the loop does not run and idx stays -1.
		for (i = 1; i <= size; i++)
		{
			if (sp.getInt(String.format(VarLineId, i), -1) == id)
			{
				idx = i;
				break;
			}
		}
		SharedPreferences.Editor ed = sp.edit();
		if (idx == -1)
		{
			// A size of -1 becomes 1, and 0 becomes 1 through the increment, so the first line
			// always lands at index 1.
			if (size == -1)
				size = 1;
			else
				size++;
			ed.putInt(String.format(VarLineId, size), id);
			ed.putString(String.format(VarLineName, size), name);
			// Narrowing to float can shift decimal prices, for example 0.1 reads back as about
			// 0.10000000149.
			ed.putFloat(String.format(VarLinePrice, size), (float)price);
			ed.putInt(String.format(VarLineCount, size), count);
			ed.putInt(VarSize, size);
		}
		else
		{
			// For an existing id the count is replaced, not summed; name and price stay as first
			// stored, and a count of 0 keeps the line.
			ed.putInt(String.format(VarLineCount, idx), count);
		}
		ed.commit();
	}
	
	public static Object[] GetEntries(Context ctx)
	{
		SharedPreferences sp = getSP(ctx);
		int size = sp.getInt(VarSize, -1), i;
		// Returns null rather than an empty array when there are no lines; IsEmpty depends on
		// this.
		if (size <= 0) return null;
		ArrayList<OrderLine> entries = new ArrayList<OrderLine>();
		for (i = 1; i <= size; i++)
		{
			int id = sp.getInt(String.format(VarLineId, i), -1);
			String name = sp.getString(String.format(VarLineName, i), "");
			double price = sp.getFloat(String.format(VarLinePrice, i), 0);
			int count = sp.getInt(String.format(VarLineCount, i), 0);
			entries.add(new OrderLine(id, name, price, count));
		}
		// The result is Object[], so callers cast each element to OrderLine.
		return entries.toArray();
	}
	
	public static Object GetEntry(Context ctx, int id)
	{
		OrderLine line = null;
		SharedPreferences sp = getSP(ctx);
		int size = sp.getInt(VarSize, -1), i;
		if (size <= 0) return line;
		for (i = 1; i <= size; i++)
		{
			if (sp.getInt(String.format(VarLineId, i), -1) == id)
			{
				// Returns null when no line has this id.
				line = new OrderLine(id, sp.getString(String.format(VarLineName, i), ""), sp.getFloat(String.format(VarLinePrice, i), 0), sp.getInt(String.format(VarLineCount, i), 0));
				break;
			}
		}
		return line;
	}
	
	public static class OrderLine
	{
		public int Id;
		public String Name;
		public double Price;
		public int Count;
		
		public OrderLine(int id, String name, double price, int count)
		{
			Id = id;
			Name = name;
			Price = price;
			Count = count;
		}
	}
	
	public static double GetTotalPrice(Context ctx)
	{
		SharedPreferences sp = getSP(ctx);
		int size = sp.getInt(VarSize, -1), i;
		if (size <= 0) return 0;
		double t = 0;
		for (i = 1; i <= size; i++)
		{
			double price = sp.getFloat(String.format(VarLinePrice, i), 0);
			int count = sp.getInt(String.format(VarLineCount, i), 0);
			t = t + (count * price);
		}
		return t;
	}
	
	public static void SetDetails(Context ctx, String name, String location, String phone, String email, long dateTimeMS, int method)
	{
		SharedPreferences sp = getSP(ctx);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(VarDetailName, name);
		ed.putString(VarDetailLocation, location);
		ed.putString(VarDetailPhone, phone);
		ed.putString(VarDetailEmail, email);
		ed.putLong(VarDetailDTMS, dateTimeMS);
		ed.putInt(VarDetailMethod, method);
		ed.commit();
	}
	
	public static class OrderDetails
	{
		public String Name;
		public String Location;
		public String Phone;
		public String Email;
		public long DateTimeMS;
		public int Method;
		
		public OrderDetails(String name, String location, String phone, String email, long dateTimeMS, int method)
		{
			Name = name;
			Location = location;
			Phone = phone;
			Email = email;
			DateTimeMS = dateTimeMS;
			Method = method;
		}
	}
	
	public static Object GetDetails(Context ctx)
	{
		SharedPreferences sp = getSP(ctx);
		// Details that were never set read back as empty strings and 0.
		return new OrderDetails(sp.getString(VarDetailName, ""),
				sp.getString(VarDetailLocation, ""),
				sp.getString(VarDetailPhone, ""),
				sp.getString(VarDetailEmail, ""),
				sp.getLong(VarDetailDTMS, 0),
				sp.getInt(VarDetailMethod, 0));
	}
	
	public static boolean IsEmpty(Context ctx)
	{
		Object[] entries = GetEntries(ctx);
		if (entries == null) return true;
		for (int i = 0; i < entries.length; i++)
		{
			OrderLine ol = (OrderLine)entries[i];
			// Lines with a count of 0 or below are ignored, so an order whose lines all have such
			// counts still counts as empty.
			if (ol.Count > 0) return false;
		}
		return true;
	}
}
