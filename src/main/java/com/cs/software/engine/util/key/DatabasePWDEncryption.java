package com.cs.software.engine.util.key;

import com.cs.software.api.GenPasswordIntf;
import com.cs.software.api.StringEncryptionIntf;
import org.mindrot.jbcrypt.BCrypt;

public class DatabasePWDEncryption implements StringEncryptionIntf, GenPasswordIntf{
	private final static int DEF_ERROR_CODE = -9119;
	private final static String TOKEN_KEY = "PutTokenHere";
	
	/*
	 * Code uses the BCrypt library to hash the password.  It uses gensalt to
	 * generate the salt with a log round of 12.  It can be raised to 
	 * make it harder to crack but will take more cpu to hash.
	 */
	public String encyptPassword( String aPassword ) {
		
		// The cost factor 12 means 2^12 rounds; each step up doubles hashing time.
		return BCrypt.hashpw(aPassword, BCrypt.gensalt(12));
	}

	
	/*
	 * Code uses the BCrypt library to compare the password to the stored password to
	 * verify if the password matching.
	 */
	public boolean comparePass(String aNewPass, String aHashPass) {
		if (BCrypt.checkpw(aNewPass, aHashPass))
			return true;
		
		return false;	
	}

	/*
	 * This method is used to create a token predefined in the module that
	 * can be used to be compared with the already saved token and will
	 * be use as an extra security to make sure someone does not generate 
	 * a fake token.
	 */
	public String getTokenHashKey(String aKey) {
		// The fixed TOKEN_KEY suffix is appended before encryption, so compareTokenHashKey must
		// find the same suffix after decryption.
		return StringEncryption.getCipherTextDisplay(aKey+TOKEN_KEY);
		
	}

	/*
	 * Returns the decrypted text of a token.
	 */
	public String getTokenText(String aKey) {
		return StringEncryption.getTextDisplay(aKey);
		
	}


	@Override
	public boolean compareTokenHashKey(String aNewPass, String aHashPass) {
		String passText = StringEncryption.getTextDisplay(aHashPass);
		// The decrypted text must equal the plain value followed by TOKEN_KEY exactly.
		if ( passText.equals( aNewPass+TOKEN_KEY ) )
			return true;
		
		return false;
	}


	/*
	 * This method will call the string encryption method.
	 */
	@Override
	public String encryptString( String aText ) {
		return StringEncryption.getCipherTextDisplay(aText);
	}


	@Override
	public String decryptString(String aText) {
		return StringEncryption.getTextDisplay(aText);
	}

	  public int getDefError()
	  {
	    return DEF_ERROR_CODE;
	  }

}
