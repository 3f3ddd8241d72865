/*
 * Encrypts text with the user-based crypto utilities before the parent file service writes it, and
 * decrypts text after the parent reads it. Callers keep passing plain strings, while the files on
 * disk hold only the encrypted form.
 */
package com.quadaza.mowbly.android.service;

import android.content.Context;

import com.quadaza.mowbly.android.EnterpriseMowbly;

import java.io.IOException;

public class CryptoEnterpriseFileService extends EnterpriseFileService{
	
	public CryptoEnterpriseFileService(Context context) {
		super(context);
	}
	
	public boolean write(String path, String data, boolean append) throws IOException{
		String fileContent = EnterpriseMowbly.getCryptoUtils().userBasedEncrypt(data);
		return super.write(path, fileContent, append);
	}

	public boolean writeData(String path, String data, boolean append) throws IOException{
		String fileContent = EnterpriseMowbly.getCryptoUtils().userBasedEncrypt(data);
		return super.writeData(path, fileContent, append);
	}
	
	/**
	 * Content written by other means than this class's write methods is still passed to
	 * userBasedDecrypt.
	 */
	public String readData(String path) throws IOException{
		String fileContentData = super.readData(path);
		return EnterpriseMowbly.getCryptoUtils().userBasedDecrypt(fileContentData);
	}
	
	public String read(String path) throws IOException{
		String fileContentData = super.read(path);
		return EnterpriseMowbly.getCryptoUtils().userBasedDecrypt(fileContentData);
	}
	
}
