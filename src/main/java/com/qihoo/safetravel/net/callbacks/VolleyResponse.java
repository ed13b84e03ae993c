/*
 * Carries one request's result: body text, tag, url, message, the parameters that were sent, and a
 * NetStatus.
 */
package com.qihoo.safetravel.net.callbacks;

import java.util.Map;

public class VolleyResponse
{
	private String data;
	public String tag;
	public String url;
	public String message;

	public Map<String, Object> dataSent;
	public NetStatus status;

	public void setData(String data)
	{
		this.data = data;
	}

	public String getText()
	{
		return data;
	}

	public void setText(String text)
	{
		this.data = text;
	}

	/**
	 * Counts as replied when status is NetworkSuccess or any body was set, so a body alone passes
	 * even with an error status.
	 */
	public boolean isReplied()
	{
		return this.status == NetStatus.NetworkSuccess || this.data != null;
	}
}
