/*
 * Immutable view of one scan event, built from an intent. The constructor copies the text,
 * symbology and scanner extras into fields once and maps the intent's action to a status code.
 * getImage instead reads the image extra from the kept intent on every call.
 */
package com.fenrozo.epx.scanning.internal;

import android.content.Intent;
import android.graphics.Bitmap;

import com.fenrozo.epx.scanning.api.ScanStatus;
import com.fenrozo.epx.scanning.api.ScannerInfo;
import com.fenrozo.epx.scanning.api.Symbology;

/**
 * Scan status built from a scan result intent; the status is derived
 * from the intent's action.
 */
public class ScanStatusImpl
	implements ScanStatus
{
	private String symbologyName;
	private String prefix;
	private String suffix;
	private String barcode;
	private Symbology symbology;
	private ScannerInfo scannerInfo;
	private int status;
	private Intent intent;

	/**
	 * The intent must not be null, since its methods are called at once. Any extra it lacks leaves
	 * the matching field null.
	 */
	public ScanStatusImpl(Intent intent)
	{
		this.intent = intent;
		
		symbologyName = intent.getStringExtra("com.fenrozo.epx.scanning.intent.extra.SYMBOLOGY_NAME");
		barcode = intent.getStringExtra("com.fenrozo.epx.scanning.intent.extra.BARCODE");
		prefix = intent.getStringExtra("com.fenrozo.epx.scanning.intent.extra.PREFIX");
		suffix = intent.getStringExtra("com.fenrozo.epx.scanning.intent.extra.SUFFIX");
		// A missing extra gives null, while an extra of another type makes the cast throw
		// ClassCastException.
		symbology = (Symbology) intent.getSerializableExtra("com.fenrozo.epx.scanning.intent.extra.SYMBOLOGY_OBJECT");
		scannerInfo = (ScannerInfo) intent.getSerializableExtra("com.fenrozo.epx.scanning.intent.extra.SCANNER_INFO");

		String action = intent.getAction();
		
		// Only these five actions are accepted; any other action makes the constructor throw, so
		// no object exists with an unset status.
		if(Utilities.eq(action, "com.fenrozo.epx.scanning.intent.action.BARCODE_SCANNED"))
		{
			status = STATUS_SUCCEEDED;
		}
		else
			if(Utilities.eq(action, "com.fenrozo.epx.scanning.intent.action.SCAN_FAILED"))
			{
				status = STATUS_FAILED;
			}
			else
				if(Utilities.eq(action, "com.fenrozo.epx.scanning.intent.action.SCAN_STOPPED"))
				{
					status = STATUS_STOPPED;
				}
				else
					if(Utilities.eq(action, "com.fenrozo.epx.scanning.intent.action.PREVIEW_IMAGE"))
					{
						status = STATUS_PREVIEW_IMAGE;
					}
					else
						if(Utilities.eq(action, "com.fenrozo.epx.scanning.intent.action.IMAGE_SCANNED"))
						{
							status = STATUS_IMAGE_SCANNED;
						}
						else
							throw new RuntimeException("Unknown action " + action);
						
	}
	
	@Override
	public String getSymbologyName()
	{
		return symbologyName;
	}

	@Override
	public String getPrefix()
	{
		return prefix;
	}
	
	@Override
	public String getSuffix()
	{
		return suffix;
	}

	@Override
	public String getBarcode()
	{
		return barcode;
	}

	@Override
	public Symbology getSymbology()
	{
		return symbology;
	}
	
	@Override
	public ScannerInfo getScannerInfo()
	{
		return scannerInfo;
	}


	@Override
	public int getStatus()
	{
		return status;
	}

	public Intent getIntent()
	{
		return intent;
	}

	@Override
	public Bitmap getImage()
	{
		// Nothing is cached here, so each call reads the extra again and returns null if the
		// intent carries no image.
		return intent.getParcelableExtra("com.fenrozo.epx.scanning.intent.extra.IMAGE");
	}
}
