package com.fenrozo.epx.scanning.now;

import android.content.Context;
import android.util.Log;

import com.fenrozo.epx.scanning.api.Constants;
import com.fenrozo.epx.scanning.api.Symbology;
import com.fenrozo.epx.scanning.internal.Debug;
import com.fenrozo.epx.scanning.internal.Utilities;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class BarcodeList
{
	public class Barcode
	{
		String barcode;
		Symbology symbology;
		long time;

		public Barcode(String barcode, Symbology symbology)
		{
			this.barcode = barcode;
			this.symbology = symbology;
			this.time = System.currentTimeMillis();
		}

		public Barcode(String barcode, Symbology symbology, long time)
		{
			this.barcode = barcode;
			this.symbology = symbology;
			this.time = time;
		}
	}
	
	private static final String TAG = ScanNow.class.getSimpleName();

	private static String FILENAME = "barcodes";

	private Context context;
	private ArrayList<Barcode> list = new ArrayList<Barcode>();

	public BarcodeList(Context context)
	{
		Debug.debug(TAG, "BarcodeList()");
		this.context = context;
		try {
			// Records are read until any exception, end of file included, so a truncated record is
			// dropped along with all that follow it. A missing file leaves the list empty. Nothing
			// is saved while the file is being read.
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(FILENAME));
			try {
				for (;;)
					list.add(new Barcode(in.readUTF(), Utilities.getSymbology(in.readLong()), in.readLong()));
			} catch (Exception e) {
				// End of file
				in.close();
			}
		} catch (Exception e) {
			// No file yet.
		}
	}

	public int add(String barcode, Symbology symbology)
	{
		Debug.debug(TAG, "BarcodeList.add(" + barcode + ", " + symbology + ")");
		// New scans go to index 0, so the list runs newest first; loading appends, keeping the
		// saved order.
		list.add(0, new Barcode(barcode, symbology));
		save();
		return 0;
	}

	public int add(String barcode, Symbology symbology, long time)
	{
		Debug.debug(TAG, "BarcodeList.add(" + barcode + ", " + symbology + ", " + time + ")");
		list.add(0, new Barcode(barcode, symbology, time));
		save();
		return 0;
	}

	public int addToEnd(String barcode, Symbology symbology, long time)
	{
		Debug.debug(TAG, 
			"BarcodeList.addToEnd(" + barcode + ", " + symbology + ", " + time + ")");
		list.add(new Barcode(barcode, symbology, time));
		save();
		return 0;
	}

	public void remove(int i)
	{
		Debug.debug(TAG, "BarcodeList.remove(" + i + ")");
		list.remove(i);
		save();
	}
	
	private void save()
	{
		Debug.debug(TAG, "BarcodeList.save()");
		try {
			// The whole file is rewritten on every change. A failure is logged; the list in memory
			// can then differ from disk.
			ObjectOutputStream out = new ObjectOutputStream(
				context.openFileOutput(FILENAME, Context.MODE_PRIVATE));
			for (Barcode barcode : list) {
				try {
					out.writeUTF(barcode.barcode);
					// A null symbology is stored as unknown, so that entry and all later ones are
					// written whole.
					out.writeLong((barcode.symbology != null ? barcode.symbology
							: Constants.Symbologies.SYMBOLOGY_UNKNOWN).getId());
					out.writeLong(barcode.time);
				} catch (Exception e) {
					break;
				}
			}
			out.close();
		} catch (Exception e) {
			Log.e(TAG, "save() failed:", e);
		}
	}

	public Barcode get(int i)
	{
		return list.get(i);
	}
	
	public String getBarcode(int i)
	{
		return list.get(i).barcode;
	}
	
	public Symbology getSymbology(int i)
	{
		return list.get(i).symbology;
	}

	public long getTime(int i)
	{
		return list.get(i).time;
	}
	
	public int size()
	{
		return list.size();
	}

	public void clear()
	{
		list.clear();
		save();
	}

	public ArrayList<Barcode> getList()
	{
		// Returns the backing list itself. Changes made through it bypass save() and are not
		// written to disk.
		return list;
	}
}
