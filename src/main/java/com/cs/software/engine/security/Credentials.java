/*
 * Reads a user name and password from a Basic-style authorization value, and issues and checks
 * encrypted tokens. getToken builds a Base64 header, payload and per-user key, joins them with
 * dots and encrypts the result. validateToken reverses those steps, checks the key through the
 * password class and checks the token's age. A token that passes is cached in activeToken, so
 * later getToken calls return it.
 */
package com.cs.software.engine.security;

import com.cs.software.api.GenPasswordIntf;
import com.cs.software.api.Variables;
import com.cs.software.engine.util.Base64;
import com.cs.software.engine.util.DateUtil;
import com.cs.software.engine.util.key.StringEncryption;

import java.io.Serializable;
import java.util.Date;

public class Credentials implements Serializable
{
	/** serialVersionUID. */
	private static final long serialVersionUID = -879476788490289728L;
	/** Token lifetime in seconds */
	private static int CREDS_TIMEOUT    = 28800;
	private  String         userName;
	private  String         password;
	private  String         activeToken;
	
	public Credentials()
	{
		super();
	}
	
	public String getUserName()
	{
		return userName;
	}
		
	public void setUserName(String anUserName)
	{
		userName = anUserName;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	public void setPassword(String aPassword)
	{
		password = aPassword;
	}
	
	public void setToken(String aToken)
	{
		Base64 b64 = new Base64();
		String decodedAuth = "";
		// The value must hold at least two whitespace-separated parts, and the decoded text must
		// contain a colon, or an index exception escapes; for decoded "bob:a:b" the user is "bob"
		// and the password "a:b".
		String[] authParts = aToken.split("\\s+");
		String authInfo = authParts[1];
		byte[] bytes = b64.decode(authInfo);
		decodedAuth = new String(bytes);
		// Only the first colon separates the user name from the password
		String[] fields = decodedAuth.split(":", 2);
		this.userName = fields[0];
		this.password = fields[1];
	}
	
	public String getToken()
	{
		GenPasswordIntf genPass;
		String key;
		String signature;
		
		// Once validateToken has accepted a token, that token is returned as is instead of
		// building a new one.
		if (this.activeToken != null)
		{
			return activeToken;
		}
		
		Base64 b64 = new Base64();

		String header = "{\"typ\" : \"JWT\", \"alg\" : \"HS256\"}";
		String payload = "{ \"iss\" : \"" + this.getUserName() + "\", \"iat\" : " + System.currentTimeMillis() + "}";
		genPass = Variables.getPasswordClass();
		key     = genPass.getTokenHashKey(this.getUserName()); 

		String token = b64.encode(header.getBytes()) + "." + b64.encode(payload.getBytes()) + "." + b64.encode(key.getBytes());
		signature = StringEncryption.getCipherTextDisplay(token);
		
		return signature;
	}
	
	public boolean validateToken(String aToken)
	{
		boolean valid = false;
		GenPasswordIntf genPass;
		
		try
		{
			String[] authParts = aToken.split("\\s+");
			String authInfo = authParts[1];
			genPass = Variables.getPasswordClass();
			String text = StringEncryption.getTextDisplay(authInfo);
			String[] jwt = text.split("\\.");
			Base64 b64 = new Base64();
			String payLoad = new String(b64.decode(jwt[1]));
			String[] fields = payLoad.split(",");
			// For fields[0] { "iss" : "bob", the second piece is "bob" with quotes and spaces,
			// which are stripped next.
			String[] userField = fields[0].split(":");
			String[] iatField = fields[1].split(":");
			this.userName  = userField[1];
			this.userName = this.userName.replaceAll("\"", "").trim();
			String pass       = new String(b64.decode(jwt[2]));
			
			if (genPass.compareTokenHashKey(this.userName, pass))
			{
				valid = true;
				String timer = iatField[1].replace("}", "").trim();
				Date timerDate = new Date((new Long(timer)).longValue());
				Long currentTime = System.currentTimeMillis();
				DateUtil dateUtil = new DateUtil();
				Date timeOutDate = dateUtil.addSeconds(timerDate, Credentials.CREDS_TIMEOUT);
				long timeOut = timeOutDate.getTime();
				// A token older than CREDS_TIMEOUT fails even though its key matched, and it is
				// not cached.
				if (currentTime > timeOut)
				{
					valid = false;
				}
				else
				{
					this.activeToken = authInfo;
				}
			}
		}
		catch (Exception e)
		{
			// Any split, decrypt, decode, number parse or key lookup failure makes the token
			// invalid instead of throwing.
			valid = false;
			e.printStackTrace();
		}
		return valid;  
	}
}
