/*
 * Holds one matched place's name, zone id, summary and alternative names so ZoneList can open its
 * add-clock dialog later, when this is posted to the UI thread.
 */
package com.galmelix;

class AddClockRunnable implements Runnable {
	
	final ZoneList zoneList;
	final String name;
	final String zoneId;
	final String summary;
	final String altNames;
	
	AddClockRunnable(ZoneList zoneList, String name, String zoneId, 
			String summary, String altNames) {
		this.zoneList = zoneList;
		this.name = name;
		this.zoneId = zoneId;
		this.summary = summary;
		this.altNames = altNames;
	}
	
	public void run() {
		zoneList.showAddClockDialog (name, zoneId, summary, altNames);
	}
}
