/*
 * Holds a server reply's numeric status and description, with one check against the shared
 * request-success code and another against the plain code 200.
 */
package com.qihoo.safetravel.net;

import com.qihoo.safetravel.net.request.VolleyRequest;

import java.io.Serializable;

public class ApiStatus implements Serializable {

	private static final long serialVersionUID = 5468335797443850679L;
	public static final int Success = 100000;

	public int status;
	public String desc;
	
	public boolean isStatusOk()
	{
		return status == VolleyRequest.RequestSuccess;
	}
	
	public boolean isOkForOtherTeamCode()
	{
		return status == 200;
	}
}
