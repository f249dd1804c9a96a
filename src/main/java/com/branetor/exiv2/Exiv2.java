/*
 * Opens the JPEG at path with ExifInterface and sets the position tags only when hasGeo is true.
 * Date, make and model are always set, then the tags are saved. Any IOException is printed and
 * turns into false.
 */
package com.branetor.exiv2;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Writes the EXIF tags of a saved JPEG: date, make and model, and the position when there is one.
 */
public final class Exiv2
{
	public static boolean writeGeoDataIntoImage(String path, boolean hasGeo, double lat, double lon,
			String dateTime, String make, String model)
	{
		try
		{
			ExifInterface exif = new ExifInterface(path);
			if (hasGeo)
			{
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, Rational(lat));
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat < 0 ? "S" : "N");
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, Rational(lon));
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lon < 0 ? "W" : "E");
			}
			exif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
			exif.setAttribute(ExifInterface.TAG_MAKE, make);
			exif.setAttribute(ExifInterface.TAG_MODEL, model);
			exif.saveAttributes();
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/** Degrees as EXIF writes them: degrees, minutes and seconds, each a fraction. */
	private static String Rational(double degrees)
	{
		// The angle is rounded to thousandths of an arc second, so 12.345 becomes 44442000 and
		// then 12/1,20/1,42000/1000. The sign is dropped here and lives in the N/S or E/W tag
		// instead.
		long seconds = Math.round(Math.abs(degrees) * 3600000);
		return seconds / 3600000 + "/1," + seconds / 60000 % 60 + "/1," + seconds % 60000 + "/1000";
	}
}
