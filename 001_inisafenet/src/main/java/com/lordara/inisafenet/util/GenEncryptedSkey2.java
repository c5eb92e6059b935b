/*
 * Wraps a 16-byte IV and a 16-byte session key under a password, writes them to a file, then reads
 * and unwraps them to check the round trip. main derives a key from a console password with PKCS#5
 * and a random 8-byte salt. EncryptKey stretches that key with repeated SHA1 into a SEED key and
 * IV, encrypts the 32-byte IV-plus-session-key block, and hands the salt plus ciphertext to
 * filewrite. The read path mirrors this: fileread, split off the salt, re-derive with
 * getDerivedKey, then DecryptKey, which repeats the same hash chain.
 */
package com.lordara.inisafenet.util;

import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.crypto.INISecureRandom;
import com.lordara.core.exception.INICoreException;
import com.lordara.core.util.LogUtil;
import com.lordara.core.wrapper.pkcs.pkcs5.PKCS5Manager;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.inibase.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class GenEncryptedSkey2 {

	
	/**
	 * Transformation string passed to INICipher for both encryption and decryption, so files
	 * written under one value can only be read back under the same value.
	 */
	public static String algName = "SEED/CBC/PKCS5Padding";
	
	private Logger logger = Logger.getLogger(this.getClass());
	
	/**
	 * Fixed SHA1 digest of 20 bytes; on failure it logs and returns null instead of throwing.
	 */
	public byte[] hash( byte[] msg )
	{
		try{
			logger.debug("hashmsg length: "+(msg == null ? 0 : msg.length));
			return new INIMessageDigest().doDigest( msg, "SHA1");
		}catch(Exception e){
			logger.error("hashmsg length: "+(msg == null ? 0 : msg.length));
			logger.error("hashAlg: "+"SHA1");
			LogUtil.writeStackTrace(logger, e);
			return null;		
		}
	}
	
	/**
	 * Same as the one-argument form, but the algorithm name chosen by the caller is passed
	 * straight to INIMessageDigest.
	 */
	public byte[] hash( byte[] msg, String hashAlg )
	{
		try{
			logger.debug("hashmsg length: "+(msg == null ? 0 : msg.length));
			logger.debug("hashAlg: "+hashAlg);
			return new INIMessageDigest().doDigest( msg, hashAlg );
		}catch (Exception e) {
			logger.error("hashmsg length: "+(msg == null ? 0 : msg.length));
			logger.error("hashAlg: "+hashAlg);
			LogUtil.writeStackTrace(logger, e);
			return null;
		}	
	}
	
	/**
	 * Rebuilds the key and IV from the password with the same chain as EncryptKey and decrypts
	 * enc; the plaintext is the 32-byte block of IV followed by session key.
	 */
	public byte[] DecryptKey( byte[] password, byte[] enc) throws Exception
	{
		logger.debug("password length: "+(password == null ? 0 : password.length));
		logger.debug("enc: "+Hex.dumpHex(enc));
		
		byte[] md =  new byte[20];
		byte[]  iv =  new byte[16];
		byte[]  key = new byte[16];
		
		md = hash(password);

		// iterated SHA1 over the password; the 10th round digest is the IV, the last one the key
		for( int i=1; i<20; i++ )
		{
			// At i == 10, md holds the 10th digest: one from the hash before the loop plus nine
			// from rounds i=1..9. The IV is that whole 20-byte digest, not a 16-byte slice.
			if( i == 10 )	
				iv   = md;
			
			key  = hash( md ) ;
			md = key;
		} 
		
		System.out.println("dec md : "+Hex.dumpHex(key));
		return new INICipher().Symmetric_decrypt(key, iv, algName, "SEED", enc);		
		
	}
	
	/**
	 * Reads the whole file into memory in 1024-byte chunks; if opening fails, the exception
	 * propagates and nothing is returned.
	 */
	public byte[] fileread(String filepath) 
		throws IOException{
		
		logger.debug("filePath: "+filepath);
		
         
        File file = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
     
        int read_i = 0;
        byte[] buf = new byte[1024];
         
        file = new File(filepath);

		try {
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			baos = new ByteArrayOutputStream();
			 
			while ((read_i = bis.read(buf,0,1024))!= -1) {
			    baos.write(buf,0,read_i);
			    baos.flush();
			}
		} finally {
			// Each close sits in its own try, so a failure closing one stream still lets the
			// others close.
			try {
				if (bis != null)
					bis.close();
			} catch (Exception e) {}
			try {
				if (fis != null)
					fis.close();
			} catch (Exception e) {}
			try {
				if (baos != null)
					baos.close();
			} catch (Exception e) {}
		}
        
		return 	baos.toByteArray();
	}
	
	/**
	 * Writes enc to filepath, replacing any existing content; returns true on success and rethrows
	 * any failure after logging it.
	 */
	public boolean filewrite(String filepath, byte[] enc) throws IOException {

		logger.debug("filepath: "+filepath);
		logger.debug("enc: "+Hex.dumpHex(enc));
		File file = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        ByteArrayInputStream bais = null;
     
        int read_i = 0;
         
        file = new File(filepath);
         
        
			try {
				fos = new FileOutputStream( file );
				bos = new BufferedOutputStream( fos );
					
				bais = new ByteArrayInputStream( enc );
								 
				// The read uses enc itself as the buffer, and the stream copies from enc at the
				// same offsets, so one pass writes the array unchanged.
				while((read_i =bais.read(enc))!= -1) {
				    bos.write(enc,0,read_i);
				}
				bos.flush();
				 
				bais.close();
			} catch (Exception e){
				logger.error("filePaht: "+filepath);
				logger.error("enc: "+Hex.dumpHex(enc));
				LogUtil.writeStackTrace(logger, e);
				throw e;
			} finally {
				try {
				if(bos != null) 
					 bos.close();
				} catch (Exception e) {}
				try {
				if(fos != null) 
					 fos.close();
				} catch (Exception e) {}
				try {
				if(bais != null) 
					 bais.close();
				} catch (Exception e) {}				
			}
	
		return true;
		
		
	}
	
	/**
	 * Builds the block p_iv followed by the first 16 bytes of sessionkey, encrypts it under a key
	 * and IV stretched from password, and writes the salt followed by the ciphertext to filepath.
	 * A sessionkey shorter than 16 bytes makes the arraycopy throw.
	 */
	public boolean EncryptKey(byte[] p_iv, byte[] sessionkey, byte[] password, byte[] salt, String filepath)
		throws Exception
	{
		logger.debug("p_iv"+ Hex.dumpHex(p_iv));
		logger.debug("sessionkey length: "+(sessionkey == null ? 0 : sessionkey.length));
		logger.debug("password length: "+(password == null ? 0 : password.length));
		logger.debug("filepaht: "+filepath);
		
		byte[]  md       =  new byte[20],
		        iv       =  new byte[16],
				key      = new byte[16],
				MasterKey = new byte[32];
		byte[] 	encKeyInfo =  null;
		byte[] result = null; 
		
		md           = hash(password);

		// Any IV that is not exactly 16 bytes, including an empty console line, is replaced by a
		// fixed 16-byte ASCII constant.
		if( p_iv.length != 16 )
			p_iv   = ("INISAFE NETWORK.").getBytes();
				
		// iterated SHA1 over the password; the 10th round digest is the IV, the last one the key
		for( int i=1; i<20; i++ )					
		{
			if( i == 10 )	iv   = md;
			
			key  = hash( md ) ;
			
			md = key;
		}
		
		System.out.println("enc md : "+ Hex.dumpHex(key));
		
		System.arraycopy(p_iv,0,MasterKey,0,16);
	  	System.arraycopy(sessionkey,0,MasterKey,16,16);

	    INICipher iniCihper = new INICipher();
	    
		// SEED has a 16-byte block, so PKCS5 padding adds a full block to the 32-byte input: 32
		// bytes in, 48 bytes out.
		encKeyInfo = iniCihper.Symmetric_encrypt( key, iv, algName, "SEED", MasterKey);
		
	    // Example: an 8-byte salt and a 48-byte ciphertext give a 56-byte file; main relies on the
	    // salt being exactly 8 bytes when it splits the file.
	    result = new byte[salt.length + encKeyInfo.length];
	    
	    System.arraycopy(salt,0,result,0,salt.length);
	    System.out.println("-->1 : "+ Hex.dumpHex( result));
	    
	    System.arraycopy(encKeyInfo,0,result,salt.length,encKeyInfo.length);
	    System.out.println("-->2 : "+ Hex.dumpHex( result));
	    
	    
	    return filewrite(filepath, result);
	}
	
	/**
	 * PKCS#5 derivation with HMAC-SHA1 and 5139 iterations. The same salt and password give the
	 * same key, which is how main reproduces sk for decryption. Returns null if derivation fails.
	 */
	public byte[] getDerivedKey(byte[] salt, String pwd)
	{
		byte[] pkcs5key = null;
		byte[]	dKey = null;
		PKCS5Manager pkcs5 = new PKCS5Manager();
		
		try {
	         pkcs5key = pkcs5.createDerivedKey2(
	                 salt,
	                 pwd,
	                 "HMACwithSHA1",
	                 5139);
	         
	        } catch (INICoreException e) {
	                e.printStackTrace();
	        } catch (Exception e) {
	                e.printStackTrace();
	        }
	    
		return pkcs5key;
	}
	
	
	public static void main(String[] args) throws Exception {
		GenEncryptedSkey2 gs = new GenEncryptedSkey2();
		
		BufferedReader bw1;
		
		// 1 while waiting for a valid session key, 2 once a line of exactly 16 characters has been
		// read.
		int state=1;
		
		String input_iv ="";
		String input_skey="";
		String input_keyforpw="";
		String input_check_pw="";
		
		
		byte[] salt = null;
		
		System.out.println("< iv > Input the 16 chracter of the number,\n"+
								  "       If your value is wrong, default value will be default values. \n");
		System.out.print("Enter New iv :");
		bw1 = new BufferedReader(new InputStreamReader(System.in));
		input_iv = bw1.readLine();
		
		
		System.out.println("\n< skey > Input the 16 chracter of the number,\n"+
								  "         If your value is wrong, default value will be random values.\n");
		
		while( state ==1 ){
			
			System.out.print("Enter New skey :");
			input_skey = bw1.readLine();
			
			// length() counts chars, while getBytes() later may give more than 16 bytes for
			// non-ASCII input; only the first 16 bytes go into the block.
			if( input_skey == null || input_skey.equals("") || input_skey.length() != 16 )
				System.out.print("please input 16 byte skey !!\n");
			else 
				state = 2;
		}
		

		System.out.print("Enter key for password :");
		String key = bw1.readLine();
		
		byte[] sk = null;
		
		if (key == null)
			throw new Exception("key is null");
		
		if(key != null || !key.equals("")){
			INISecureRandom inisr = new INISecureRandom();
			// A fresh 8-byte salt is made on each run and stored at the front of the file, so the
			// read path can re-derive the same key.
			salt = inisr.doSecureRandom(8);
			
			sk = gs.getDerivedKey(salt, key);
			System.out.println("===> enc sk : " +Hex.dumpHex(sk));
		}
		
		gs.EncryptKey(input_iv.getBytes(), 
					  input_skey.getBytes(), 
					  sk, 
					  salt, "EncryptKey.der");
		
		// file layout: 8 byte salt followed by the encrypted iv + session key
		byte[] file_content = gs.fileread("EncryptKey.der");
		byte[] decKey = null;
		byte[] decSalt = null;
		
		// Everything after the first 8 bytes is ciphertext; a file shorter than 8 bytes makes this
		// size negative and throws.
		decKey = new byte[file_content.length - 8];
		decSalt = new byte[8];
		
		 System.arraycopy(file_content,0,decSalt,0,8);
		 System.out.println("-->3 : "+ Hex.dumpHex( decSalt));
		 
		 System.arraycopy(file_content,8,decKey,0,decKey.length);
		 System.out.println("-->4 : "+ Hex.dumpHex( decKey));
		
		sk = gs.getDerivedKey(decSalt, key);
		System.out.println("===> dec sk : " +Hex.dumpHex(sk));
		 
		 
		byte[] decrypted = gs.DecryptKey(sk, decKey);		
		
		byte[] getiv = new byte[16];
		// Splits the decrypted block back into the 16-byte IV and the remaining bytes as the
		// session key, matching the MasterKey layout built in EncryptKey.
		byte[] getskey = new byte[decrypted.length -16];
		
		System.arraycopy(decrypted,0,getiv,0,16);
		System.arraycopy(decrypted,16,getskey,0,decrypted.length -16);
		
		System.out.println("iv     : "+new String(getiv));
		System.out.println("skey   : "+new String(getskey));
		System.out.println("success ok ~~");
	}
}
