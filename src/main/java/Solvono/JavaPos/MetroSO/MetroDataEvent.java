/*
 * A JavaPOS DataEvent with a public Data byte array, which EventQueue counts and delivers as a
 * data event.
 */
package Solvono.JavaPos.MetroSO;

import jpos.events.DataEvent;

public class MetroDataEvent extends DataEvent {
    public byte[] Data;
	public MetroDataEvent(Object obj, int status) {
		super(obj, status);
	}
}
