/*
 * Builds a Record for import from an audio file's media duration, its name and its path. extract
 * measures the duration first and returns null when that fails or gives zero. Otherwise it reads a
 * phone number, a date and time, and a call direction from the name and path, falling back to the
 * file's modification time and to a source guessed from the phone. It then resolves the phone to a
 * contact for the title and finally lets the GPS collector add location data.
 */
package com.pelvetor.recorder.importing;

import android.content.Context;
import android.media.MediaPlayer;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.gpscollector.GPSCollectorStorage;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.RecordUtility;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.OS;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class MetaExtractor
{
	private final static Pattern sPhoneRegexp = Pattern.compile("\\d{11}");
	private final static Pattern sDateRegexp = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})");
	private final static Pattern sReverseDateRegexp = Pattern.compile("(\\d{2})-(\\d{2})-(\\d{4})");
	/**
	 * A time needs a non-digit before it and two-digit fields separated by "-", "." or "~".
	 */
	private final static Pattern sTimeRegexp = Pattern.compile("\\D(\\d{2})[-\\.~](\\d{2})[-\\.~](\\d{2})");

	/**
	 * Takes the first run of 11 digits and prefixes "+", so "In 12345678901.mp3" gives
	 * "+12345678901". Returns null when no such run exists.
	 */
	private static String extractPhone(String filename)
	{
		Matcher match = sPhoneRegexp.matcher(filename);
		return !match.find() ? null : ("+" + match.group());
	}

	private static java.util.Date extractDate(String filename)
	{
		java.util.Date result = null;

		try
		{
			boolean reverse_date = false;
			Matcher date_matcher = sDateRegexp.matcher(filename);
			// Year-month-day order is tried first. Only if that fails is day-month-year tried,
			// with reverse_date swapping which group is read as the year and which as the day.
			if (!date_matcher.find())
			{
				date_matcher = sReverseDateRegexp.matcher(filename);
				if (!date_matcher.find())
				{
					return null;
				}
				else
				{
					reverse_date = true;
				}
			}

			if (3 == date_matcher.groupCount())
			{
				Matcher time_matcher = sTimeRegexp.matcher(filename);
				// The time is looked for after the date, so the date's own digits are never read
				// as a time.
				if (time_matcher.find(date_matcher.end()) && 3 == time_matcher.groupCount())
				{
					int year = Integer.parseInt(date_matcher.group(reverse_date ? 3 : 1));
					int month = Integer.parseInt(date_matcher.group(2));
					int day = Integer.parseInt(date_matcher.group(reverse_date ? 1 : 3));

					// For a name containing " 10.22.33" after the date, the space satisfies \D and
					// the result is 10, 22 and 33.
					int hours = Integer.parseInt(time_matcher.group(1));
					int minutes = Integer.parseInt(time_matcher.group(2));
					int seconds = Integer.parseInt(time_matcher.group(3));

					Calendar cal = GregorianCalendar.getInstance();
					// With strict checking, an out-of-range field such as month 13 makes getTime
					// throw IllegalArgumentException. The result then stays null, and extract
					// falls back to the file's modification time.
					cal.setLenient(false);
					// Calendar months count from zero, so a parsed 05 becomes 4.
					cal.set(year, month - 1, day, hours, minutes, seconds);
					result = cal.getTime();
				}
			}
		}
		catch (IllegalArgumentException e)
		{
			// Covers both unparsable numbers and out-of-range date fields
			e.printStackTrace();
		}

		return result;
	}

	@SuppressWarnings("resource")
	private static long extractDuration(File file)
	{
		long result;
		// The player is released in finally on both paths. Only IOException is turned into the -1
		// result.
		MediaPlayer mp = new MediaPlayer();

		try
		{
			mp.setDataSource(file.toString());
			mp.prepare();

			result = mp.getDuration();
		}
		catch (IOException e)
		{
			Logger.e("MetaExtractor.extractDuration failed " + file.getName() + ", reason: " + e.toString());
			result = -1;
		}
		finally
		{
			mp.release();
		}

		return result;
	}

	private static Record.Source extractSource(File file)
	{
		// Try the parent directories first, then the file name itself
		Record.Source source;

		String path = file.getPath();
		// Directories named incoming or outgoing anywhere in the path take precedence. After them
		// the name is checked in this order: "In ", "Out ", "_I.", "_O.". If none match, the
		// result is null.
		if (path.contains(File.separatorChar + "incoming" + File.separatorChar))
		{
			source = Record.Source.CallIncoming;
		}
		else if (path.contains(File.separatorChar + "outgoing" + File.separatorChar))
		{
			source = Record.Source.CallOutgoing;
		}
		else
		{
			String name = file.getName();
			source = name.startsWith("In ") ? Record.Source.CallIncoming : (name.startsWith("Out ") ? Record.Source.CallOutgoing : (name.contains("_I.") ? Record.Source.CallIncoming : (name
					.contains("_O.") ? Record.Source.CallOutgoing : null)));
		}

		return source;
	}

	public static Record extract(Context ctx, File file)
	{
		// Duration is mandatory
		Record rec = null;
		long duration = extractDuration(file);
		// Both a failed reading (-1) and a zero length reject the file, so no Record is built.
		if (-1 != duration && 0 != duration)
		{
			String name = file.getName();
			String phone = extractPhone(name);
			
			Date date = extractDate(name);
			if (null == date)
			{
				date = new Date(file.lastModified());
			}

			// Duration is in milliseconds, so 90000 puts the end 90 s after the start.
			Date enddate = new java.util.Date(date.getTime() + duration);
			Record.Source src = extractSource(file);
			// When there is no path or name marker, a phone number in the name makes the record an
			// incoming call; otherwise it is a note.
			if (null == src)
			{
				if (null != phone)
				{
					src = Record.Source.CallIncoming;
				}
				else
				{
					src = Record.Source.Note;
				}
			}

			// Fill record
			rec = new Record();
			rec.setDate(date);
			rec.setEndDate(enddate);
			rec.setImportSource(file.getAbsolutePath());
			rec.setSource(src);
			rec.setLength(duration);

			// Create person if file is a valid call record
			if (null != phone)
			{
				Record.Person interlocutor = RecordUtility.resolvePerson(ctx, phone);
				rec.setInterlocutor(interlocutor);
				// The title comes from the contact name, then the phone number, and finally the
				// file name without its extension.
				if (null != interlocutor.Name)
				{
					rec.setTitle(interlocutor.Name);
				}
				else
				{
					rec.setTitle(phone);
				}
			}

			// Ensure title is set
			if (null == rec.getTitle())
			{
				rec.setTitle(OS.getFileNameNoExtension(file));
			}

            // Add GPS coordinates to imported records
            // This should be done after all core data will be filled.
            GPSCollectorStorage gpsCollector = App.get().getGPSCollector();
            gpsCollector.fill(rec);
		}

		return rec;
	}
}
