/*
 * Ten correction modes, each holding a code from 0 to 9; EnhanceImage range-checks that code and
 * passes it to native code.
 */
package com.elsadex.instaxshare.i2fdia;

public enum EnhanceMode
{
	MODE_NORMAL_SP1(0),		// NORMAL(SP-1)
	MODE_NORMAL_SP2(1),		// NORMAL(SP-2)
	MODE_SOFT_FOCUS(2),		// SOFT FOCUS
	MODE_4(3),
	MODE_5(4),
	MODE_6(5),
	MODE_7(6),
	MODE_8(7),
	MODE_9(8),
	MODE_10(9);

	private int code;

	EnhanceMode(int value)
	{
		this.code = value;
	}

	public int getCode()
	{
		return code;
	}

	public int getValue()
	{
		return code;
	}

}
