package com.cs.software.engine.util.key;

import com.cs.software.api.StringEncryptionIntf;

/**
 * This class is used to encrypt the param and write the value to standard out so
 * it can be stored as the password in the config file.
 * 
 *
 */
public class EncryptDBPassword {
	private EncryptDBPassword(String[] args)
	{
		
	}
	
	public static void main(String[] args) {
		String encPwd = null;
		
		try {
			StringEncryptionIntf encryptionClass = new DatabasePWDEncryption();
			
			// No argument causes ArrayIndexOutOfBoundsException, which the catch below prints and
			// then exits normally.
			encPwd = encryptionClass.encryptString(args[0]);
			System.out.println("Encrypted Password --->" + encPwd + "<---");
			// Decrypts the result again so the printed pair confirms the value round-trips.
			System.out.println("Reverse Encrypted " + encPwd + " to " + encryptionClass.decryptString(encPwd) );
			System.out.println("Completed Encryption.");
		}
		catch(Exception ex) {
			System.out.println(ex.getMessage());
		}
		
		// Exits with status 0 even after a failure.
		System.exit(0);
	}
}
