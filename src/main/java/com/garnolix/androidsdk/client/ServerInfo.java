package com.garnolix.androidsdk.client;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One realtime socket server from the "serverList" array of GET /server-list:
 * {"hostname": ..., "ip": ... (optional), "port": ..., "isSecure": ...}.
 */
public class ServerInfo
{
	public String hostname;
	/**
	 * Null when the entry names no address; a plain socket then connects to the hostname.
	 */
	public String ip;
	public int port;
	public boolean isSecure;

	public ServerInfo(String hostname, String ip, int port, boolean isSecure)
	{
		this.hostname = hostname;
		this.ip = ip;
		this.port = port;
		this.isSecure = isSecure;
	}

	public static List<ServerInfo> parseList(JSONArray array) throws JSONException
	{
		List<ServerInfo> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject entry = array.getJSONObject(i);
			list.add(new ServerInfo(entry.getString("hostname"), entry.isNull("ip") ? null : entry.getString("ip"), entry.getInt("port"), entry.optBoolean("isSecure")));
		}
		return list;
	}

	@Override
	public String toString()
	{
		return hostname + (ip != null ? " (" + ip + ")" : "") + ":" + port + (isSecure ? " secure" : "");
	}
}
