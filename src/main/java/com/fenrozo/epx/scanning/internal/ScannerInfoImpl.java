/*
 * Serializable record of a scanner's name, id and flag bits, plus public device-detail fields that
 * callers assign directly and whose getters return them unchanged. toString turns the flag bits
 * into readable tags.
 */
package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.ScannerInfo;

import java.io.Serializable;

public class ScannerInfoImpl
	implements ScannerInfo, Serializable
{
	private static final long serialVersionUID = 1L;

	private long scannerId;
	private String name;
	private int flags;

	/**
	 * Leaves flags at 0, so toString prints only the name.
	 */
	public ScannerInfoImpl(String name, long scannerId)
	{
		this.name = name;
		this.scannerId = scannerId;
	}

	public ScannerInfoImpl(String name, long scannerId, int flags)
	{
		this.name = name;
		this.scannerId = scannerId;
		this.flags = flags;
	}
	
	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public long getId()
	{
		return this.scannerId;
	}

	@Override
	public int getFlags()
	{
		return this.flags;
	}

	@Override
	public String toString()
	{
		String ret = name;

		// With both FLAG_USES_CAMERA and FLAG_USB set, ret becomes "name [CAMERA USB " and trim
		// removes the trailing space before "]" is added. Nonzero flags with neither bit give
		// "name []".
		if(flags != 0)
		{
			ret += " [";
			if((flags & FLAG_USES_CAMERA) != 0)
				ret += "CAMERA ";

			if((flags & FLAG_USB) != 0)
				ret += "USB ";
			
			ret = ret.trim() + "]" ;
		}
		
		return ret;
	}
	
    // Non-interface fields
    public String manufacturer;
    public String product;
    public String serial;
	public String model;
    public int idVendor;
    public int idProduct;

    @Override
	public String getManufacturerName() {
		return manufacturer;
	}

	@Override
	public String getProductName() {
		return product;
	}

	@Override
	public String getSerialNumber() {
		return serial;
	}

	@Override
	public String getModelNumber()
	{
		return model;
	}
	
	@Override
	public int getVendorId() {
		return idVendor;
	}

	@Override
	public int getProductId() {
		return idProduct;
	}
}
