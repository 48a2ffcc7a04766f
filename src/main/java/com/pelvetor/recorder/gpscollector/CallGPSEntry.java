package com.pelvetor.recorder.gpscollector;

import com.pelvetor.recorder.model.Record;

import java.util.ArrayList;
import java.util.Date;

/**
 * One incoming/outgoing call attributes and location data collected during the call.
 */
class CallGPSEntry {
    public ArrayList<Record.GPSLocation> locations = new ArrayList<>();
    public Date start;
    public Date end;
    public String number;
    public Record.Source direction;
}
