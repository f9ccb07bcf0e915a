/*
 * Turns each backoffice call into a form POST through call, then has get copy the JSON reply onto
 * a new result object by reflection, with value recursing through nested objects and arrays.
 * BackofficeAppId and the aicn.svcbaseurl property are read on every request, so setting either
 * retargets later calls. WebImgCache keeps a per-name private file, so an image can still be shown
 * when its download fails.
 */
package com.Ixtadex.Aicn.WebService;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the backoffice web service. Each call is one HTTP POST to GetSvcBaseUrl() plus the
 * method's name, with AppId and the call's arguments as form fields. The answer is a JSON object
 * whose names are the public fields of the classes below. A call that fails returns null.
 */
public class WebService
{
	/**
	 * Defaults to 0 until set; call puts it first in every request body as AppId.
	 */
	public static int BackofficeAppId;
	public static String FacebookLink = "";
	public static String FacebookImage = "";
	/**
	 * Milliseconds, applied by open as both the connect and the read timeout, so a silent server
	 * fails a call after about 15 s in either phase.
	 */
	private static final int TIMEOUT = 15000;

	public static class AppLangs
	{
		public AppLangDetails[] Languages;
		public String HeaderImage;
		public String BackgroundColour;
		public String TextColour;
		public String ButtonBackgroundColour;
		public String ButtonTextColour;
		public String AppName;
		public boolean showPlanButton;
		public boolean showPlanSearch;
	}

	public static class AppLangDetails
	{
		public int LanguageId;
		public String LanguageName;
		public String WelcomeText;
		public String WelcomeBanner;
	}

	public static class AppButtons
	{
		public String GoToFacilities;
		public String BackToWelcome;
		public String BackToFacilitiesFromFacility;
		public String BackToFacilitiesFromRecreation;
		public String Prev7Days;
		public String Next7Days;
	}

	public static class AppSettings
	{
		public String WelcomeTextHTML;
		public String BannerText;
		public String HeaderImage;
		public String BodyImage;
		public int FacilitiesListType;
		public AppFacilityHeader[] Facilities;
	}

	/**
	 * Type 1 is a facility, 2 a recreation, 3 an order facility.
	 */
	public static class AppFacilityHeader
	{
		public int Id;
		public int Type;
		public String Name;
		public String ListImage;
		public String ListImageUrl;
	}

	public static class AppFacility
	{
		public String Name;
		public String TextHTML;
		public String BannerText;
		public String Image1;
		public String Image2;
		public AppSlideshowImage[] SlideshowImages;
	}

	public static class AppSlideshowImage
	{
		public int Id;
		public String ImageUrl;
	}

	public static class AppRecreation
	{
		public String Name;
		public String BannerText;
		public String PeriodFrom;
		public String PeriodTo;
		public AppRecreationDate[] RecreationDates;
	}

	public static class AppRecreationDate
	{
		public String Date;
		public AppRecreationDateTime[] RecreationDateTimes;
	}

	public static class AppRecreationDateTime
	{
		public int id;
		public String start;
		public String end;
		public String Time;
		public String Text;
		public boolean TakesReservations;
	}

	/**
	 * OrderDays and the order times hold seven entries, Sunday first; times are hhmm numbers.
	 */
	public static class AppOrderFacility
	{
		public String BannerText;
		public String StartText;
		public AppOrderFacilityArticle[] Articles;
		public boolean[] OrderDays;
		public int[] OrderTimesFrom;
		public int[] OrderTimesTo;
		public int MinimalMinutesBefore;
		public boolean CanDeliver;
		public boolean CanPickup;
	}

	public static class AppOrderFacilityArticle
	{
		public int Id;
		public String Name;
		public String Description;
		public String Unit;
		public double Price;
		public String IconUrl;
		public String ImageUrl;
	}

	public class AppOrderLine
	{
		public int ArticleId;
		public int Count;
		public double Price;
	}

	public static class AppCreateOrderResult
	{
		public boolean Success;
		public String OrderNr;
	}

	/**
	 * The system property aicn.svcbaseurl, where set, points the app at another backoffice. The
	 * URL ends in "/".
	 */
	public static String GetSvcBaseUrl()
	{
		return System.getProperty("aicn.svcbaseurl", "http://backoffice.naturetrust.example/aicn/");
	}

	public AppLangs GetLanguages(Context ctx)
	{
		return get(AppLangs.class, "GetLanguages");
	}

	public AppButtons GetButtons(int languageid)
	{
		// For example, languageid 2 posts "AppId=<id>&LanguageId=2" to the base URL plus
		// "GetButtons".
		return get(AppButtons.class, "GetButtons", "LanguageId", languageid);
	}

	public AppSettings GetSettings(int languageid)
	{
		return get(AppSettings.class, "GetSettings", "LanguageId", languageid);
	}

	public AppFacility GetFacility(int id, int languageid)
	{
		return get(AppFacility.class, "GetFacility", "Id", id, "LanguageId", languageid);
	}

	public AppRecreation GetRecreation(int id, int daysOffset, int nextDays, int languageid)
	{
		return get(AppRecreation.class, "GetRecreation", "Id", id, "DaysOffset", daysOffset, "NextDays", nextDays, "LanguageId", languageid);
	}

	public AppOrderFacility GetOrderFacility(int id, int languageid)
	{
		return get(AppOrderFacility.class, "GetOrderFacility", "Id", id, "LanguageId", languageid);
	}

	public AppCreateOrderResult CreateOrder(int id, String name, String location, String phone, String email, String datetime, int method, AppOrderLine[] orderLines, int languageid)
	{
		// The order lines travel as one form field: String.valueOf renders this array as JSON
		// text, which call then URL-encodes, so one line with ArticleId 71, Count 2 and Price 1.5
		// goes out as an OrderLines value like [{"ArticleId":71,"Count":2,"Price":1.5}].
		JSONArray lines = new JSONArray();
		try
		{
			// orderLines must not be null, since only JSONException is caught around this loop; an
			// empty array sends "[]".
			for (AppOrderLine line : orderLines)
				lines.put(new JSONObject().put("ArticleId", line.ArticleId).put("Count", line.Count).put("Price", line.Price));
		}
		catch (JSONException e)
		{
			// JSONObject.put throws for a non-finite double such as a NaN Price, which stops the
			// whole order before any request is made.
			return null;
		}
		return get(AppCreateOrderResult.class, "CreateOrder", "Id", id, "Name", name, "Location", location, "Phone", phone,
				"Email", email, "DateTime", datetime, "Method", method, "OrderLines", lines, "LanguageId", languageid);
	}

	/**
	 * The plan file's path below GetSvcBaseUrl() for a pitch number, or for "default"; "" where
	 * there is none.
	 */
	public static String getPlanFilePart(String reference)
	{
		JSONObject json = call("getPlanFilePart", "Reference", reference);
		return json == null ? "" : json.optString("FilePart");
	}

	public static boolean registerGCMAndroidDevice(String regid)
	{
		JSONObject json = call("registerGCMAndroidDevice", "RegId", regid);
		// A missing Success counts as false, as does a failed call.
		return json != null && json.optBoolean("Success");
	}

	public static boolean submitRegistration(int id, String start, String end, String firstname, String lastname, String reference, int age, String uuid, String tel)
	{
		// age goes out as decimal text and every other value as given, URL-encoded; a null String
		// is sent as the text null.
		JSONObject json = call("submitRegistration", "Id", id, "Start", start, "End", end, "FirstName", firstname,
				"LastName", lastname, "Reference", reference, "Age", age, "Uuid", uuid, "Tel", tel);
		return json != null && json.optBoolean("Success");
	}

	/**
	 * Downloads the image at url into the app's private file localname and returns it decoded.
	 * When the download fails the stored copy is returned; null where there is neither.
	 */
	public static Bitmap WebImgCache(Context ctx, String url, String localname)
	{
		try
		{
			HttpURLConnection con = open(url);
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				byte[] data = readAll(con.getInputStream());
				// The body is read fully before the file is opened, so a download that breaks
				// partway leaves the old copy untouched; MODE_PRIVATE then overwrites the file
				// whole.
				FileOutputStream fos = ctx.openFileOutput(localname, Context.MODE_PRIVATE);
				fos.write(data);
				fos.close();
			}
		}
		catch (Exception e)
		{
			// No download: the stored copy, if any, is used.
		}
		try
		{
			FileInputStream fis = ctx.openFileInput(localname);
			// decodeStream yields null for bytes it cannot decode, and that null is returned; a
			// missing file throws and also gives null.
			Bitmap bmp = BitmapFactory.decodeStream(fis);
			fis.close();
			return bmp;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static <T> T get(Class<T> type, String method, Object... args)
	{
		try
		{
			JSONObject json = call(method, args);
			// A null reply skips fill; any reflection or cast failure inside fill is caught below,
			// so callers see either a fully filled object or null.
			return json == null ? null : fill(type, json);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * args holds name and value pairs.
	 */
	private static JSONObject call(String method, Object... args)
	{
		try
		{
			StringBuilder body = new StringBuilder("AppId=" + BackofficeAppId);
			// args must come in name, value pairs: names are appended raw and only values are
			// URL-encoded, so a value "A B&C" goes out as A+B%26C.
			for (int i = 0; i < args.length; i += 2)
			{
				body.append('&').append(args[i]).append('=').append(URLEncoder.encode(String.valueOf(args[i + 1]), "UTF-8"));
			}
			HttpURLConnection con = open(GetSvcBaseUrl() + method);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = con.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			// The reply must be a JSON object; an array or plain text makes the constructor throw,
			// and the call yields null.
			return new JSONObject(new String(readAll(con.getInputStream()), "UTF-8"));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static HttpURLConnection open(String url) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		return con;
	}

	private static byte[] readAll(InputStream is) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// read blocks until at least one byte arrives or returns -1 at the end, so the loop ends
		// at the end of the stream or on a timeout exception.
		int n;
		while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
		is.close();
		return bos.toByteArray();
	}

	/**
	 * Sets each public field of a new type from the JSON value of the same name.
	 */
	private static <T> T fill(Class<T> type, JSONObject json) throws Exception
	{
		T obj = type.newInstance();
		// getFields lists only public fields, so each JSON name must match a public field name
		// exactly, case included; extra JSON names are ignored.
		for (Field f : type.getFields())
		{
			// isNull is true both for a missing name and for an explicit JSON null, so those
			// fields keep their defaults: null, 0 or false.
			if (!json.isNull(f.getName())) f.set(obj, value(f.getType(), json.get(f.getName())));
		}
		return obj;
	}

	private static Object value(Class<?> type, Object json) throws Exception
	{
		if (type.isArray())
		{
			JSONArray a = (JSONArray) json;
			Object array = Array.newInstance(type.getComponentType(), a.length());
			// Each element is converted with the component type, so AppRecreation.RecreationDates
			// fills an AppRecreationDate[] whose entries hold their own AppRecreationDateTime[].
			for (int i = 0; i < a.length(); i++) Array.set(array, i, value(type.getComponentType(), a.get(i)));
			return array;
		}
		// intValue truncates, so a JSON 2.9 becomes 2; a value that is not a Number throws
		// ClassCastException and fails the whole call.
		if (type == int.class) return ((Number) json).intValue();
		if (type == double.class) return ((Number) json).doubleValue();
		if (type == String.class) return json.toString();
		if (type == boolean.class) return json;
		// Any other type is treated as a nested object and filled recursively; a JSON array or
		// scalar here throws.
		return fill(type, (JSONObject) json);
	}
}
