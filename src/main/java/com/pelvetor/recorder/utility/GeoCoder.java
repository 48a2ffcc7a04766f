/*
 * Converts a record's GPS location into a postal address with the platform Geocoder and flattens
 * that address into one comma-separated line.
 */
package com.pelvetor.recorder.utility;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.pelvetor.recorder.model.Record;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("unused")
public abstract class GeoCoder {

	public static Address resolve(Context context, Record.GPSLocation location) {
		// Returns null when no geocoder is present, the lookup throws, or nothing is found. Only
		// one result is requested.
		if (Geocoder.isPresent()) {
			try {
				final Geocoder gcd = new Geocoder(context);
	            final List<Address> addresses = gcd.getFromLocation(location.Latitude, location.Longitude, 1);
	            return null == addresses || addresses.isEmpty() ? null : addresses.get(0);
	        } catch (IOException | IllegalArgumentException e) {
	        	Logger.log("GeoCoder", e);
	        }
		}
		return null;
	}
	
	public static String resolveFormat(Context context, Record.GPSLocation location) {
		final Address address = resolve(context, location);

		return null == address ? null : format(address);
	}
	
	public static String format(Address address) {
		final StringBuilder addresBuilder = new StringBuilder();
		// The bound is inclusive. An address with no lines has index -1, so the loop does not run
		// and the result is empty; null lines are skipped, so separators fall only between real
		// lines.
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			final String addressLine = address.getAddressLine(i);
			
			if (null != addressLine) {
				if (addresBuilder.length() > 0) {
					addresBuilder.append(", ");
				}
				addresBuilder.append(addressLine);
			}
		}
		return addresBuilder.toString();
	}
	
}
