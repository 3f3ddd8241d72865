/*
 * Supplies the two client messages of an NTLM handshake for HttpClient. First comes a Type 1
 * negotiate message; after the server answers with a Type 2 challenge, a Type 3 message carries
 * the response computed from the password. Both are JCIFS message objects turned into bytes and
 * base64 encoded. The class keeps no state between the two calls, because everything the second
 * call needs arrives in the challenge.
 */
package com.quadaza.mowbly.android.http;

import java.io.IOException;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

/**
 * NTLM messages for HttpClient's NTLMScheme, built by JCIFS.
 */
public class JCIFSEngine implements NTLMEngine {
	/**
	 * Offers 56- and 128-bit keys, NTLM2 session security and always-sign, and asks the server to
	 * return its target name.
	 */
	private static final int TYPE_1_FLAGS = NtlmFlags.NTLMSSP_NEGOTIATE_56 | NtlmFlags.NTLMSSP_NEGOTIATE_128
			| NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2 | NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN
			| NtlmFlags.NTLMSSP_REQUEST_TARGET;

	@Override
	public String generateType1Msg(String domain, String workstation) throws NTLMEngineException {
		return Base64.encode(new Type1Message(TYPE_1_FLAGS, domain, workstation).toByteArray());
	}

	/** Answers the server's base64 Type 2 challenge, keeping its flags except the target type. */
	@Override
	public String generateType3Msg(String username, String password, String domain, String workstation,
			String challenge) throws NTLMEngineException {
		Type2Message type2;
		try {
			type2 = new Type2Message(Base64.decode(challenge));
		} catch (IOException e) {
			// A malformed challenge surfaces as NTLMEngineException, the checked exception the
			// interface allows, with the decode error as its cause.
			throw new NTLMEngineException("Invalid NTLM type 2 message", e);
		}
		int flags = type2.getFlags() & ~(NtlmFlags.NTLMSSP_TARGET_TYPE_DOMAIN | NtlmFlags.NTLMSSP_TARGET_TYPE_SERVER);
		return Base64.encode(new Type3Message(type2, password, domain, username, workstation, flags).toByteArray());
	}
}
