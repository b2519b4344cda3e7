/*
 * Checked exception with an integer error code: -1 from the no-argument constructor, otherwise the
 * caller's code.
 */
package com.elsadex.instaxshare.i2fdia;

public class I2FDIA_Exception extends Exception
{
	int	error_cd = 0;

	public I2FDIA_Exception()
	{
		error_cd = -1;
	}

	public I2FDIA_Exception(int error, String str)
	{
		super(str);
		error_cd = error;
	}

	public int get_error_cd()
	{
		return error_cd;
	}

}
