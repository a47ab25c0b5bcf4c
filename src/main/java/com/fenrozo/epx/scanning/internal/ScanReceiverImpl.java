/*
 * Scan receiver modelled as a BOOLEAN setting that passes its name twice to SettingImpl, plus a
 * receiver type and flag bits.
 */
package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.ScanReceiver;

public class ScanReceiverImpl
	extends SettingImpl
	implements ScanReceiver
{
	private static final long serialVersionUID = 1L;

	protected int receiverType;
	protected int receiverFlags;

	public ScanReceiverImpl(long id, String name, int type, int flags)
	{
		super(id, name, name, com.fenrozo.epx.scanning.api.Constants.Types.BOOLEAN);
		
		this.receiverType = type;
		this.receiverFlags = flags;
	}

	@Override
	public String toString()
	{
		String ret = "";

		// Each type constant is compared separately, so a type matching none leaves the label
		// empty, as in "name []". For example, TYPE_ACTIVITY with FLAG_KEYBOARD_WEDGE set builds "
		// ACTIVITY KEYBOARD_WEDGE", which trim turns into "name [ACTIVITY KEYBOARD_WEDGE]".
		if(receiverType == TYPE_BROADCAST_RECEIVER)
		{
			ret += " BROADCAST_RECEIVER";
		}

		if(receiverType == TYPE_ACTIVITY)
		{
			ret += " ACTIVITY";
		}

		if(receiverType == TYPE_CALLBACK)
		{
			ret += " CALLBACK";
		}

		if((receiverFlags & FLAG_KEYBOARD_WEDGE) != 0)
			ret += " KEYBOARD_WEDGE";

		ret = ret.trim();
		return String.format("%s [%s]", getName(), ret);
	}

	@Override
	public int getReceiverType()
	{
		return receiverType;
	}

	@Override
	public int getReceiverFlags()
	{
		return receiverFlags;
	}
	
}
